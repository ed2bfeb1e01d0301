/*
 * Shows two tabs of scan results, recent scans and highest Brix, plus a "view all" link. initFacet
 * inflates the layout and wires the link to open BestResultsActivity for result. setData checks
 * the model, looks up the feed's four-value ranges and gives each LastScansFragment its own
 * argument Bundle, then rebuilds the pager adapter and tabs. Results that come back to the
 * activity reach both fragments through onActivityResult, which prefers the instances the
 * FragmentManager restored.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.widgets.WrappableViewPager;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.BestResultsActivity;
import com.jalvotec.consumer.activities.LastScansFragment;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.BestResultsFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

import java.io.Serializable;
import java.util.List;

public class BestResultsFacetView extends BaseFacetView{

    private static final String TAG = "BestResultsFacetView";

    private WrappableViewPager viewPager;
    private TabLayout tabLayout;
    private TextView viewAll;

    private BestResultsFacetModel bestResultsFacetModel;
    private String searchTerm;
    private PagerAdapter adapter;
    /**
     * Fields with initializers, like this one, are assigned after the BaseFacetView constructor
     * returns. Anything set in initFacet must therefore live in fields without initializers, as
     * viewAll and analyticsPrefs do.
     */
    private List<Range> rangeList = null;
    /**
     * These fragments are created fresh with the view. After the activity is recreated, the pager
     * shows restored instances instead, which onActivityResult looks up by tag.
     */
    private LastScansFragment lastScansFragment = new LastScansFragment();
    private LastScansFragment highestBrixFragment = new LastScansFragment();
    private AnalyticsPrefs analyticsPrefs;

    public BestResultsFacetView(BaseActivity context) {
        super(context);
    }

    @Override
    public void initFacet(Context context)
    {
        analyticsPrefs = new AnalyticsPrefs(context);
       
        inflate(getContext(), R.layout.best_resutls_facet, this);

        viewAll = ViewUtils.viewById(this, R.id.viewAll);
        // The click reads the scan model from bestResultsFacetModel, so it relies on setData
        // having run first.
        viewAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsPrefs.setProduceSelectorViewAllClicked(true);
                Intent intent = new Intent(getActivity(), BestResultsActivity.class);
                intent.putExtra("scan.model", bestResultsFacetModel.getScanModel());
                // Uses request code 1015. onActivityResult here forwards every result to both
                // fragments, whatever its code.
                getActivity().startActivityForResult(intent, 1015);
                analyticsPrefs.setProduceSelectorViewAllClicked(true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". These
        // lookups therefore find tabs 0 and 1 when the manager already holds them, for example
        // after a configuration change.
        Fragment restoredLast = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        Fragment restoredHighest = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        if (restoredLast instanceof LastScansFragment)
            lastScansFragment = (LastScansFragment) restoredLast;
        if (restoredHighest instanceof LastScansFragment)
            highestBrixFragment = (LastScansFragment) restoredHighest;
        // When a lookup finds nothing, the fragment already held in the field receives the result.
        lastScansFragment.onActivityResult(requestCode, resultCode, data);
        highestBrixFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isMainFacet()
    {
        return false;
    }

    @Override
    public void setData(FacetModel data)
    {
        // A model whose type is not "BestResults" is rejected with an IllegalAccessError naming
        // the received type, before the cast below can fail.
        if(!data.getType().equals("BestResults"))
            throw new IllegalAccessError("Wrong data model" + data.getType());

        bestResultsFacetModel = (BestResultsFacetModel)data;

        // "view all" is shown only when the model has more results.
        if(!bestResultsFacetModel.isHasMore()){
            viewAll.setVisibility(GONE);
        } else {
            viewAll.setVisibility(VISIBLE);
        }

        FeedStorage feedStorage = StorageManager.getStorage(getContext(), FeedStorage.class);
        // The ranges come from the locally stored feed for the scan model's feed id.
        FeedModel feed = feedStorage.getFeedBasic(bestResultsFacetModel.getScanModel().getFeedId());
        rangeList = AppletConfigurations.getFourValueRanges(getActivity(), feed);

        Bundle b = new Bundle();
        b.putSerializable("ranges", (Serializable) rangeList);
        b.putSerializable("scans", (Serializable)bestResultsFacetModel.getLastScans());
        // Sort 1 marks the last-scans tab; the second Bundle uses sort 2 for highest Brix.
        b.putInt("sort", 1);
        b.putString("theme", getTheme(getContext()));
        // The search term is copied here, so a term passed to onSearchTerm reaches the fragments
        // only on the next setData call.
        b.putString("search", searchTerm);
        // When the fragment already has arguments, the new values are merged into its existing
        // Bundle. setArguments is called only on a fragment that has none.
        if (lastScansFragment.getArguments() != null) {
            lastScansFragment.getArguments().putAll(b);
        } else {
            lastScansFragment.setArguments(b);
        }

        b = new Bundle();
        b.putSerializable("ranges", (Serializable) rangeList);
        b.putSerializable("scans", (Serializable)bestResultsFacetModel.getHighestBrixScans());
        b.putInt("sort", 2);
        b.putString("theme", getTheme(getContext()));
        b.putString("search", searchTerm);
        if (highestBrixFragment.getArguments() != null) {
            highestBrixFragment.getArguments().putAll(b);
        } else {
            highestBrixFragment.setArguments(b);
        }

        viewPager = ViewUtils.viewById(this, R.id.pager);
        tabLayout = ViewUtils.viewById(this, R.id.sliding_tabs);

        // A new adapter is built on every setData call, and both tabs resolve to the two fragment
        // fields.
        adapter = new PagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        ViewUtils.changeTabsFont(getActivity(), tabLayout);
    }

    public class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to recent scans, and any other position maps to highest Brix.
            if(position == 0) {
                return lastScansFragment;
            } else {
                return highestBrixFragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0){
                return getActivity().getString(R.string.best_results_last_scans);
            } else {
                return getActivity().getString(R.string.best_results_highest_brix);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
}
