/*
 * Hosts a two-page tab pager where the user attaches a purchase location and a free-text note to a
 * scan, then hands the edited scan back to the caller. The scan arrives as a serializable intent
 * extra, is shared with the fragments through getScanModel, and goes back in the result intent
 * when the activity finishes. Both fragments report changes through one shared listener that
 * reruns updateUI, which picks each tab icon from the scan's "location" and "note" attributes.
 * Going back saves the location fragment first, then the note fragment, and only then closes.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.DisablableViewPager;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.interfaces.IScanModelHolder;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.widgets.ViewUtils;

import java.util.List;

public class ScanMetaDataActivity extends BaseScioAwareActivity implements IScanModelHolder {

    /**
     * The scan being edited. It is read from the "scan.model" extra in onCreate and again in
     * initPager, and is put back under the same key in finish.
     */
    private ScanModel scanModel;

    private BasePopupWindow popup;

    /**
     * Icon views inside the custom tab headers. The suffixes follow updateUI's position codes: 0
     * for the location page and 2 for the note page.
     */
    private ImageView imageTab0, imageTab2;

    private TabLayout tabLayout;

    private DisablableViewPager viewPager;

    private MetaDataPagerAdapter metaDataPagerAdapter;
    /**
     * These fields are replaced in instantiateItem by whichever instances the fragment manager
     * attaches, so the saves in onBackPressed reach the fragments on screen.
     */
    private AddNoteFragment addNoteFragment;
    private WhereBoughtFragment whereBoughtFragment;
    private OnDoneListener onDoneListener;
    private AnalyticsPrefs analyticsPrefs;

    /**
     * The fragments are built here; the pager adapter swaps in any restored instances so that
     * onBackPressed works on the ones on screen. The shared listener refreshes the tab icons whenever a fragment reports
     * it is done.
     */
    public ScanMetaDataActivity() {
        whereBoughtFragment = new WhereBoughtFragment();
        addNoteFragment = new AddNoteFragment();

        // The metaType a fragment reports is passed on unchanged as updateUI's position code.
        onDoneListener = new OnDoneListener() {
            @Override
            public void onDone(ScanModel scanModel, int metaType) {
                updateUI(scanModel, metaType);
            }
        };
    }

    @Override
    public ScanModel getScanModel() {
        return scanModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The listener is wired to the constructor-built fragments here. Any instance the pager
        // attaches later gets the same listener in instantiateItem.
        whereBoughtFragment.setOnDoneListener(onDoneListener);
        addNoteFragment.setOnDoneListener(onDoneListener);

        // updateUI needs this to record in the analytics prefs that a location was set.
        analyticsPrefs = new AnalyticsPrefs(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_meta_data);

        // Must be read before initUI, because updateUI dereferences the scan.
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");
        initTitleBar();
        initUI();


        // meta.type picks the starting tab: 1, which is also the default, selects location and 3
        // selects note. Any other value leaves the tab selection unchanged.
        int metaType = getIntent().getIntExtra("meta.type", 1);
        switch (metaType) {
            case 1:
                tabLayout.getTabAt(0).select();
                break;
            case 3:
                tabLayout.getTabAt(1).select();
                break;
        }
        // Converts meta.type to updateUI's position code, so 1 becomes 0 and 3 becomes 2, the same
        // codes onPageSelected produces. For example, a meta.type of 2 gives 1, which matches
        // neither code, so both empty icons get the unselected tint.
        updateUI(scanModel, (metaType - 1));
    }

    /**
     * position is a code, not a page index: 0 highlights the empty location icon and 2 the empty
     * note icon. A filled attribute always shows its "added" icon with the tint cleared. Wrapping
     * the body in runOnUiThread keeps all view changes on the UI thread whichever thread calls
     * this.
     */
    private void updateUI(ScanModel scanModel, int position) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first "note" attribute is checked. A missing list, an empty list or an
                // empty first value all count as no note.
                List<ScanAttributeModel> list = (List) scanModel.getAttributeModels().get("note");
                if(list != null && !list.isEmpty() && !StringUtils.isEmpty(list.get(0).getValue())) {
                    imageTab2.setImageResource(R.drawable.actions_note_added);
                    DrawableCompat.setTintList(imageTab2.getDrawable(), null);
                } else {
                    imageTab2.setImageResource(R.drawable.actions_add_note);
                    // A separately loaded drawable is tinted and then set, replacing the resource
                    // assigned just above. The hex constant is the fixed ARGB colour for the
                    // unselected state.
                    Drawable drawable = getResources().getDrawable(R.drawable.actions_add_note);
                    if(position != 2)
                        DrawableCompat.setTint(drawable, 0xFFA19D97);
                    else
                        DrawableCompat.setTint(drawable, getResources().getColor(R.color.blue));
                    imageTab2.setImageDrawable(drawable);
                }

                list = (List) scanModel.getAttributeModels().get("location");
                if(list != null && !list.isEmpty() && !StringUtils.isEmpty(list.get(0).getValue())) {
                    // Runs on every refresh while the location attribute is filled, so the flag is
                    // set again each time.
                    analyticsPrefs.setProduceSelectorLocation(true);
                    imageTab0.setImageResource(R.drawable.actions_store_added);
                    DrawableCompat.setTintList(imageTab0.getDrawable(), null);
                } else {
                    imageTab0.setImageResource(R.drawable.actions_add_store);
                    Drawable drawable = getResources().getDrawable(R.drawable.actions_add_store);
                    if(position != 0)
                        DrawableCompat.setTint(drawable, 0xFFA19D97);
                    else
                        DrawableCompat.setTint(drawable, getResources().getColor(R.color.blue));
                    imageTab0.setImageDrawable(drawable);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning child activity clears the working flag and the loading indicator, whatever
        // the request or result code.
        setWorking(false);
        showLoading(false);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The popup is dismissed when the activity pauses. The field is cleared only when the
        // popup was actually showing.
        dismissPopup();
    }

    @Override
    public void setupContextualSettings() {

    }

    @Override
    public void clickHandler(View v) {
        // The close button goes through onBackPressed so that both fragments save before closing.
        // The base handler still receives the click afterwards.
        if(v.getId() == R.id.close){
            onBackPressed();
        }

        super.clickHandler(v);
    }

    private void initPager() {
        metaDataPagerAdapter = new MetaDataPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(metaDataPagerAdapter);
        // setupWithViewPager creates the tabs from the adapter, so tabs 0 and 1 exist before their
        // custom header views are set below.
        tabLayout.setupWithViewPager(viewPager);

        LinearLayout whereBoughtTitleLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tomato_image_tab, null);
        final TextView whereBoughtTxt = (TextView) whereBoughtTitleLayout.findViewById(R.id.text);
        imageTab0 = (ImageView) whereBoughtTitleLayout.findViewById(R.id.image);
        imageTab0.setImageResource(R.drawable.actions_add_store);
        whereBoughtTxt.setText(getString(R.string.tomato_meta_data_tabs_where_bought));
        tabLayout.getTabAt(0).setCustomView(whereBoughtTitleLayout);

        LinearLayout addNoteTitleLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tomato_image_tab, null);
        final TextView addNoteTxt = (TextView) addNoteTitleLayout.findViewById(R.id.text);
        imageTab2 = (ImageView) addNoteTitleLayout.findViewById(R.id.image);
        imageTab2.setImageResource(R.drawable.actions_add_note);
        addNoteTxt.setText(getString(R.string.tomato_meta_data_tabs_add_note));
        tabLayout.getTabAt(1).setCustomView(addNoteTitleLayout);


        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");
    }

    private void dismissPopup(){
        if(popup != null && popup.isShowing()){
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * viewPager must be assigned before initPager, which sets its adapter.
     */
    private void initUI(){
        viewPager = (DisablableViewPager)viewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Posted to the pager's message queue instead of running inline. Page 1 maps to
                // code 2, the note position in updateUI, while page 0 stays 0.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(scanModel, position == 1 ? 2 : position);
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout = (TabLayout) viewById(R.id.sliding_tabs);

        //set pager adapter
        initPager();

        ViewUtils.changeTabsFont(this, tabLayout);


    }

    private void initTitleBar() {
        getTitleBarView().hide();
    }

    /**
     * Every exit returns RESULT_OK with the current scan, whether or not anything changed, and
     * applies the fade transition.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra("scan.model", scanModel);
        setResult(RESULT_OK, data);
        super.finish();
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * The saves are chained: the note fragment saves only after the location fragment calls back,
     * and the activity closes only after the note save calls back. If either save never calls
     * back, back does nothing.
     */
    @Override
    public void onBackPressed() {

        // first to save the fields
        whereBoughtFragment.save(new OnDoneListener() {
            @Override
            public void onDone(ScanModel scanModel, int metaType) {

                // now save the second fragment notes (text)
                addNoteFragment.save(new OnDoneListener() {
                    @Override
                    public void onDone(ScanModel scanModel, int metaType) {
                        ScanMetaDataActivity.super.onBackPressed();
                        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
                    }
                });
            }
        });

    }

    /**
     * Callback that a fragment invokes when it finishes a save or an edit, passing the scan and an
     * int type code.
     */
    public interface OnDoneListener {
        void onDone(ScanModel scanModel, int metaType);
    }


    public class MetaDataPagerAdapter extends FragmentPagerAdapter {
        public MetaDataPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the location page; every other position returns the note fragment.
            if(position == 0){
                return whereBoughtFragment;
            }
            return addNoteFragment;
        }

        /**
         * Swaps the activity's fragment fields for the instances the fragment manager returns,
         * which may be restored ones rather than those from getItem, and re-attaches the shared
         * listener to them.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if(position == 0){
                whereBoughtFragment = (WhereBoughtFragment) fragment;
                whereBoughtFragment.setOnDoneListener(onDoneListener);
            } else {
                addNoteFragment = (AddNoteFragment) fragment;
                addNoteFragment.setOnDoneListener(onDoneListener);
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            if(position == 0)
                title = ScanMetaDataActivity.this.getString(R.string.tomato_meta_data_tabs_where_bought);
            else
                title = ScanMetaDataActivity.this.getString(R.string.tomato_meta_data_tabs_add_note);

            return title;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
