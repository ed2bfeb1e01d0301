/*
 * Shows two tabs of scans for the current feed: one ordered newest first, the other by highest
 * result with ties broken by newest date. onCreate loads both lists from ScanStorage into a
 * BestResultsFacetModel, looks up the feed whose id matches the intent's scan to derive the
 * ranges, and hands ranges, scans, a sort code and the theme to each tab's fragment as arguments.
 * onActivityResult forwards every result to both fragments and collects scans returned under
 * request code 1016. onBackPressed returns those collected scans to the caller.
 */
package com.jalvotec.consumer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.BestResultsFacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.widgets.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BestResultsActivity extends BaseScioAwareActivity {

    private static final String TAG = "BestResultsActivity";

    private BestResultsFacetModel model;
    private List<Range> rangeList = null;

    /**
     * Both tabs use the same fragment class and differ only by the arguments set in onCreate.
     * After recreation onCreate swaps in the fragments the pager restored, so the adapter and
     * onActivityResult always reach the same two instances.
     */
    private LastScansFragment lastScansFragment = new LastScansFragment();
    private LastScansFragment highestBrixFragment = new LastScansFragment();

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter adapter;
    private ScanModel scanModel;
    /**
     * Edited scans in the order their results arrived; the same scan edited twice appears twice.
     */
    private List<ScanModel> changed = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry a ScanModel, because its feed id is dereferenced in the feed
        // lookup below.
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");

        setContentView(R.layout.best_resutls_activity);

        model = new BestResultsFacetModel();

        final ScanStorage scanDAO = StorageManager.getStorage(this, ScanStorage.class);

        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this,"feed");
        List<ScanModel> lastScans = scanDAO.getScans(this,feedModel.getId(), null, scanDAO.getSortByScanDate() + " desc", -1, new int[]{1});
        // The result-ordered query only runs when the date-ordered one found something; otherwise
        // the model's lists are left unset.
        if(!lastScans.isEmpty()){
            model.setScanModel(scanModel);
            model.setHasMore(false);
            model.setLastScans(lastScans);

            // Sorted by result descending, then by scan date descending, so equal results show the
            // newest scan first.
            List<ScanModel> highestBrix = scanDAO.getScans(this,feedModel.getId(),null,scanDAO.getSortByResult()+ " desc, " + scanDAO.getSortByScanDate() + " desc", -1, new int[]{1});
            model.setHighestBrixScans(highestBrix);
        }


        FeedsModel feedsModel = (FeedsModel) Repository.getInstance().get(this, "feeds");
        FeedModel feed = null;
        // Takes the first feed whose id equals the scan's feed id; if none matches, feed stays
        // null and is passed as is to getFourValueRanges.
        for (FeedModel feedModel1 : feedsModel.getFeeds()) {
            if(feedModel1.getId().equals(scanModel.getFeedId())) {
                feed = feedModel1;
                break;
            }
        }

        rangeList = AppletConfigurations.getFourValueRanges(getActivity(), feed);


        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // These tags follow FragmentPagerAdapter's "android:switcher:<pager id>:<position>"
        // scheme, so after recreation they find the fragments the manager restored.
        Fragment restoredLast = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        Fragment restoredHighest = fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":1");

        Bundle lastScansBundle = new Bundle();
        lastScansBundle.putSerializable("ranges", (Serializable) rangeList);
        lastScansBundle.putSerializable("scans", (Serializable) model.getLastScans());
        lastScansBundle.putInt("sort", 1);
        lastScansBundle.putString("theme", feedModel.getTheme());
        // A restored fragment keeps its saved arguments, so the new bundle is only attached to a
        // fresh, not yet added instance.
        if (restoredLast instanceof LastScansFragment)
            lastScansFragment = (LastScansFragment) restoredLast;
        else
            lastScansFragment.setArguments(lastScansBundle);

        Bundle highestBrixBundle = new Bundle();
        highestBrixBundle.putSerializable("ranges", (Serializable) rangeList);
        highestBrixBundle.putSerializable("scans", (Serializable) model.getHighestBrixScans());
        highestBrixBundle.putInt("sort", 2);
        highestBrixBundle.putString("theme", feedModel.getTheme());
        if (restoredHighest instanceof LastScansFragment)
            highestBrixFragment = (LastScansFragment) restoredHighest;
        else
            highestBrixFragment.setArguments(highestBrixBundle);


        viewPager = (ViewPager) viewById(R.id.pager);
        tabLayout = (TabLayout) viewById(R.id.sliding_tabs);

        // Must come after the fragment fields are settled, because getItem hands out those fields.
        adapter = new PagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        ViewUtils.changeTabsFont(this, tabLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both fragments see every result, whatever its code, before the activity checks it.
        lastScansFragment.onActivityResult(requestCode, resultCode,data);
        highestBrixFragment.onActivityResult(requestCode,resultCode,data);

        // Request code 1016 with RESULT_OK is the only case that adds to changed; everything else
        // goes to the superclass.
        if(requestCode == 1016 && resultCode == Activity.RESULT_OK){
            ScanModel modified = (ScanModel) data.getSerializableExtra("scan.model");
            changed.add(modified);
        } else
            super.onActivityResult(requestCode,resultCode,data);

    }

    @Override
    public void onBackPressed() {
        // With no edits the default back behaviour runs and no result is set here; otherwise the
        // list is returned under "changed" with RESULT_OK.
        if(changed.isEmpty())
            super.onBackPressed();
        else {
            Intent intent = new Intent();
            intent.putExtra("changed", (Serializable) changed);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists under a position's tag, so
     * positions 0 and 1 map to the two fields.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Any position other than 0 yields the highest-result tab; getCount fixes the pager at
            // two.
            if(position == 0) {
                return lastScansFragment;
            } else {
                return highestBrixFragment;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0)
                return getActivity().getString(R.string.best_results_last_scans);
            else
                return getActivity().getString(R.string.best_results_highest_brix);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
