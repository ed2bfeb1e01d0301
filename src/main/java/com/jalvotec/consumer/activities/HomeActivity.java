/*
 * Hosts the home screen: a tab pager with an applets fragment at position 0 and a workshop
 * fragment at position 1, cut down to the applets page alone with the tab bar hidden when
 * B2BConstants.isB2B is true. onCreate wires the applets fragment's fetch listener, which can open
 * an orientation popup that drives tab selection, and then builds the title bar, the pager and the
 * add-applet buttons. onResume and the network callbacks keep both fragments and the two
 * add-applet buttons in step with connectivity. onResume also turns counters stored in
 * AnalyticsPrefs into a body fat event. Scans started from the device button or from the drawer
 * pass the chosen feed through the Repository under "feed".
 */
package com.jalvotec.consumer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.widgets.DisablableViewPager;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.workshop.CreateCollectionActivity;
import com.jalvotec.consumer.activities.workshop.WorkshopFragment;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.demo.B2BConstants;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.orientation.OrientationPopup;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.popups.WorkshopWelcomePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.services.BackgroundIntentService;
import com.jalvotec.consumer.settings.NavigationDrawerFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.widgets.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class HomeActivity extends BaseScioAwareActivity {
    private static final String TAG = "HomeActivity";

    /**
     * Assigned in initUI. onCreate's fetch listener and the network callbacks use viewPager and
     * tabLayout, so they rely on initUI having already run.
     */
    private DisablableViewPager viewPager;
    private TabLayout         tabLayout;

    /**
     * Both fragments are built with the activity rather than in the adapter, so onCreate can give
     * them arguments and a listener before the pager exists. The adapter swaps in any restored
     * instances (giving them the listener again).
     */
    private WorkshopFragment    workshopFragment    = new WorkshopFragment();
    private AppletsFragment     appletsFragment     = new AppletsFragment();
    private AppletsFragment.OnFetchFinishedListener fetchFinishedListener;

    private HomePagerAdapter    homePagerAdapter;

    /**
     * Set only by handleAddApplet and cleared by dismissWelcomePopup once it has been dismissed.
     */
    private WorkshopWelcomePopup welcomePopup;
    private BasePopupWindow popup;
    /**
     * A result for request code 1013 sets this to false so that the next onRestart skips
     * updateAnalytics once; that onRestart then sets it back to true.
     */
    private boolean isEvent = true;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Read from the "offline_mode" intent extra. onResume handles it once and then resets it to
     * false, so only the first resume treats the activity as offline.
     */
    private boolean isOfflineMode = false;
    private RelativeLayout addAppletsNoConnection;
    private RelativeLayout addApplets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only when the extra is present are all launch extras handed to the applets fragment as
        // its arguments.
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("offline_mode")){
            isOfflineMode = this.getIntent().getExtras().getBoolean("offline_mode");
            appletsFragment.setArguments(this.getIntent().getExtras());
        }
        analyticsPrefs = new AnalyticsPrefs(this);
        // The listener is kept in fetchFinishedListener as well as set on the current instance,
        // because after recreation HomePagerAdapter.instantiateItem swaps in the restored fragment
        // and has to give it the same listener.
        appletsFragment.setListener(fetchFinishedListener = new AppletsFragment.OnFetchFinishedListener() {
            @Override
            public void onFetchFinished(FeedsModel feedsModel) {
                // The orientation popup is offered only outside B2B and only while the prefs still
                // ask for it; it selects tab 1, which exists only outside B2B.
                if(!B2BConstants.isB2B(HomeActivity.this) && getPrefs().isShowOrientation()){
                    // Posting to viewPager's message queue defers opening the popup until the
                    // current fetch callback has returned, instead of opening it inside that
                    // callback.
                    viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            OrientationPopup popup = new OrientationPopup(HomeActivity.this, feedsModel);
                            popup.setListener(new OrientationPopup.OnAppletsOrientationCompletedListener() {
                                @Override
                                public void onAppletsOrientationStarted() {
                                    // Tab 0 holds the applets page and tab 1 the workshop page,
                                    // matching HomePagerAdapter.getItem.
                                    tabLayout.getTabAt(0).select();
                                }

                                @Override
                                public void onAppletsOrientationCompleted() {
                                    tabLayout.getTabAt(1).select();
                                }

                                @Override
                                public void onWorkshopOrientationCompleted() {
                                    tabLayout.getTabAt(0).select();
                                }
                            });

                            // However the popup closes, the user ends up on the applets tab and
                            // the pref is cleared, so later fetches do not show the orientation
                            // again.
                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    tabLayout.getTabAt(0).select();
                                    getPrefs().setShowOrientation(false);
                                }
                            });
                            // The applets tab is selected before the popup opens, so the
                            // orientation always starts from the same page.
                            tabLayout.getTabAt(0).select();
                            popup.show();
                        }
                    });
                }
            }
        });
        // setContentView has to run before initPoweredBy, initTitleBar and initUI, which all look
        // up views in this layout. initUI then builds the pager from the fragments configured
        // above.
        setContentView(R.layout.activity_home);

        initPoweredBy();

        initTitleBar();
        initUI();
    }

    private void initPoweredBy() {
        if (B2BConstants.isB2B(this)) {
            findViewById(R.id.powered).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Every restart reports analytics except the one right after a 1013 result, which only
        // re-arms the flag.
        if (isEvent) {
            updateAnalytics();
        } else {
            isEvent = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Offline processing is started on every resume, before the connectivity checks below.
        BackgroundIntentService.startOfflineProcessing();

        // Each fragment tracks its own connection state, and only a mismatch with the current
        // state triggers a restored or lost call, so a fragment that already agrees is not
        // notified again. In offline mode a restore is withheld even while the network is up, but
        // a loss is still delivered.
        boolean isConnected = isNetworkConnected();
        if (isConnected && !workshopFragment.isNetworkConnected() && !isOfflineMode){
            workshopFragment.onNetworkConnectionRestored();
        }
        if (isConnected && !appletsFragment.isNetworkConnected() && !isOfflineMode){
            appletsFragment.onNetworkConnectionRestored();
        }
        if (!isConnected && workshopFragment.isNetworkConnected()){
            workshopFragment.onNetworkConnectionLost();
        }
        if (!isConnected && appletsFragment.isNetworkConnected()){
            appletsFragment.onNetworkConnectionLost();
        }

        // The two add-applet buttons are mutually exclusive: the live one shows only when
        // connected and not in offline mode. The B2B and offline-mode blocks below run afterwards
        // and override this choice.
        if (isConnected && !isOfflineMode) {
            addAppletsNoConnection.setVisibility(View.GONE);
            addApplets.setVisibility(View.VISIBLE);
        } else {
            addAppletsNoConnection.setVisibility(View.VISIBLE);
            addApplets.setVisibility(View.GONE);
        }
        if (B2BConstants.isB2B(this)) {
            addAppletsNoConnection.setVisibility(View.GONE);
            addApplets.setVisibility(View.GONE);
        }

        // Offline mode hides the no-connection button as well and shows the poor connectivity
        // dialog. It then clears the flag, so later resumes follow connectivity alone.
        if(isOfflineMode){
            addAppletsNoConnection.setVisibility(View.GONE);
            ErrorUtils.showPoorConectivity(this, null, null).show();
            isOfflineMode = false;
        }

        workshopFragment.updateCollections(this);

        handleBodyFatAnalytics();
    }

    /**
     * Does nothing until "body.fat.send.event" is true. It then reads the counters accumulated in
     * AnalyticsPrefs into one "Body fat" event and resets every counter along with the send flag,
     * so each batch of counts is read once and the next batch starts from zero.
     */
    private void handleBodyFatAnalytics() {
        boolean isSend = analyticsPrefs.get("body.fat.send.event", false);
        if (isSend) {

            BaseAnalyticsEvent event = new BaseAnalyticsEvent("Body fat");
            UserModel userModel = getPrefs().getUserModel();
            event.setValue("gender",            userModel.getGender());
            // getAge supplies years and months as a "years.months" string, or "00" when no
            // birthday is stored.
            event.setValue("age",               getAge());
            event.setValue("height",            userModel.getHeight());
            event.setValue("height_unit",       userModel.getHeightUnit());
            event.setValue("weight",            userModel.getWeight());
            event.setValue("weight_unit",       userModel.getWeightUnit());
            event.setValue("num_of_total_scans",  analyticsPrefs.get("body.fat.total.scans", 0));
            event.setValue("num_of_user_scans",   analyticsPrefs.get("body.fat.user.scans", 0));
            event.setValue("num_of_guest_scans",  analyticsPrefs.get("body.fat.guest.scans", 0));
            // The user scan count is read again here as an int because the average below divides
            // by it.
            int userScans = analyticsPrefs.get("body.fat.user.scans", 0);
            float result = analyticsPrefs.get("body.fat.result", 0f);
            // The average covers user scans only and falls back to 0 when there are none, which
            // avoids dividing by zero; for example, a summed result of 60 over 3 user scans gives
            // 20.
            event.setValue("avg_results", userScans == 0 ? 0f : result / userScans);

            // Float.MAX_VALUE is the "no result yet" value written by the reset below. While it is
            // still stored, max_diff is sent as 0 instead of a difference against that value; for
            // example, a minimum of 18 and a maximum of 23 give 5.
            float min = analyticsPrefs.get("body.fat.min.result", Float.MAX_VALUE);
            if (min != Float.MAX_VALUE) {
                float  max = analyticsPrefs.get("body.fat.max.result", Float.MIN_VALUE);
                event.setValue("max_diff", max - min);
            } else {
                event.setValue("max_diff", 0f);
            }

            event.setValue("num_notes",           analyticsPrefs.get("body.fat.notes", 0));
            event.setValue("num_images",          analyticsPrefs.get("body.fat.images", 0));
            event.setValue("num_deleted_scan",    analyticsPrefs.get("body.fat.deleted.scans", 0));
            event.setValue("num_shares",          analyticsPrefs.get("body.fat.shares", 0));
            event.setValue("body_fat_i",          analyticsPrefs.get("body.fat.i.clicked", 0));
            event.setValue("body_composition_i",  analyticsPrefs.get("body.fat.composition.i.clicked", 0));
            event.setValue("rmr_i",               analyticsPrefs.get("body.fat.rmr.i.clicked", 0));

            // The two popup flags go out as "yes" or "no" strings rather than booleans.
            event.setValue("pop_up_appeared",   analyticsPrefs.get("body.fat.popup.appeared", false)      ? "yes": "no");
            event.setValue("pop_up_dont_show_again", analyticsPrefs.get("body.fat.popup.dont.show", false)? "yes": "no");

            // The reset writes the starting values that the reads above expect: zeros for
            // counters, Float.MAX_VALUE for the minimum and Float.MIN_VALUE for the maximum. The
            // send flag is cleared last, so no new event is built until something sets it again.
            analyticsPrefs.set("body.fat.total.scans", 0);
            analyticsPrefs.set("body.fat.user.scans", 0);
            analyticsPrefs.set("body.fat.guest.scans", 0);
            analyticsPrefs.set("body.fat.result", 0f);
            analyticsPrefs.set("body.fat.min.result", Float.MAX_VALUE);
            analyticsPrefs.set("body.fat.max.result", Float.MIN_VALUE);
            analyticsPrefs.set("body.fat.notes", 0);
            analyticsPrefs.set("body.fat.images", 0);
            analyticsPrefs.set("body.fat.deleted.scans", 0);
            analyticsPrefs.set("body.fat.shares", 0);
            analyticsPrefs.set("body.fat.profile.updated", false);
            analyticsPrefs.set("body.fat.i.clicked", 0);
            analyticsPrefs.set("body.fat.composition.i.clicked", 0);
            analyticsPrefs.set("body.fat.rmr.i.clicked", 0);
            analyticsPrefs.set("body.fat.popup.appeared", false);
            analyticsPrefs.set("body.fat.popup.dont.show", false);
            analyticsPrefs.set("body.fat.send.event", false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1013 is handled entirely here. Every other code goes to the superclass and
        // then clears the welcome popup, the working state and the loading indicator.
        if (requestCode == 1013) {
            isEvent = false;
            // On success, the feed stored in the Repository under "feed" decides the next screen:
            // a feed with user tagging models opens EditScanAttributeActivity, and anything else
            // opens the feed's initial scan activity. A missing feed is logged and still passed on
            // as null to AppletsConstants.getInitialScanActivity.
            if (resultCode == Activity.RESULT_OK) {
                FeedModel feed = (FeedModel) Repository.getInstance().get(this, "feed");
                if (feed == null) {
                    LogglyProvider.e("home activity -> on activity result from applet info -> feed is empty! BUG");
                }
                if (feed != null && feed.getUserTaggingModels().size() != 0) {
                    Intent intent = new Intent(this, EditScanAttributeActivity.class);
                    startActivity(intent);
                } else {
                    startActivity(AppletsConstants.getInitialScanActivity(this, feed));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

            dismissWelcomePopup();

            setWorking(false);
            showLoading(false);
        }
    }

    @Override
    public void onScioDisconnected() {
        samplegScioBattery(-2);
        super.onScioDisconnected();
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        // The superclass handles the connection first; only then are calibration thresholds
        // updated and the battery sampled.
        updateCalibrationThresholds();
        samplegScioBattery(-1);
    }

    @Override
    public void onScioButton() {
        super.onScioButton();

        // The device button starts a scan only when nothing else is working, the activity is
        // active and it is not B2B. With no "feeds" in the Repository it does nothing.
        if (!isWorking() && isActivityActive() && !B2BConstants.isB2B(this)) {
            hideOverlayMenu();
            FeedsModel feedsModel = (FeedsModel) Repository.getInstance().get(this, "feeds");
            if (feedsModel == null) {
                return;
            }

            // only the first spectrometer feed is started
            for (FeedModel feedModel : feedsModel.getFeeds()) {
                if (feedModel.getType() == FeedModel.Type.SPECTROMETER) {
                    // The chosen feed is put in the Repository under "feed" before
                    // SpectrometerScanActivity starts. The "source" extra records the device
                    // button here, whereas the drawer item sends "navigation_menu".
                    Repository.getInstance().set(this, "feed", feedModel);
                    Intent intent = new Intent(this, SpectrometerScanActivity.class);
                    intent.putExtra("auto.action", false);
                    intent.putExtra("source", "device_click");
                    startActivity(intent);
                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissPopup();
    }


    @Override
    public void clickHandler(View view) {
        // Only the add-applet button and the coachmark are handled here; every other id falls
        // through to the superclass.
        switch (view.getId()) {
            case R.id.addApplets:
                handleAddApplet();
                break;

            case R.id.coachmark:
                hideOverlayMenu();
                break;

            default:
                super.clickHandler(view);
                break;
        }
    }


    @Override
    public List<NavigationDrawerItem> getNavigationItems() {
        List<NavigationDrawerItem> items = new ArrayList<>();
        items.add(NavigationDrawerFactory.getMyScansNavigationDrawerItem(this, appletsFragment));
        if (!B2BConstants.isB2B(this)) {
            items.add(NavigationDrawerFactory.getItemDividerItem());
            items.add(getSpectoScanNavigationDrawerItem());
        }
        items.add(NavigationDrawerFactory.getSectionDividerItem());
        items.add(NavigationDrawerFactory.getScioSettingsItem(this));

        items.add(NavigationDrawerFactory.getItemDividerItem());
        items.add(NavigationDrawerFactory.getSoundsNavigationItem(this));

        items.add(NavigationDrawerFactory.getItemDividerItem());
        items.add(NavigationDrawerFactory.getMyProfileItem(this));

        items.add(NavigationDrawerFactory.getSectionDividerItem());
        items.add(NavigationDrawerFactory.getFeedbackNavigationDrawerItem(this));

        items.add(NavigationDrawerFactory.getItemDividerItem());
        items.add(NavigationDrawerFactory.getHelpNavigationDrawerItem(this));

        items.add(NavigationDrawerFactory.getItemDividerItem());
        items.add(NavigationDrawerFactory.getAboutItem(this));

        items.add(NavigationDrawerFactory.getItemDividerItem());
        return items;
    }

    @NonNull
    private NavigationDrawerItem getSpectoScanNavigationDrawerItem() {
        NavigationDrawerItem navigationDrawerItem =
                new NavigationDrawerItem(R.drawable.menu_spectroscan, getString(R.string.navigation_spectro_scan),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FeedsModel feedsModel = (FeedsModel) Repository.getInstance().get(HomeActivity.this, "feeds");
                                if (feedsModel != null) {
                                    for (FeedModel feedModel : feedsModel.getFeeds()) {
                                        if (feedModel.getType() == FeedModel.Type.SPECTROMETER) {
                                            Repository.getInstance().set(HomeActivity.this, "feed", feedModel);
                                            Intent intent = new Intent(HomeActivity.this, SpectrometerScanActivity.class);
                                            intent.putExtra("auto.action", false);
                                            intent.putExtra("source", "navigation_menu");
                                            startActivity(intent);
                                            break;
                                        }
                                    }
                                }
                            }
                        }) {
                    @Override
                    public Type getType() {
                        return Type.REGULAR;
                    }
                };
        navigationDrawerItem.isNetworkConnectionSensitive = true;
        return navigationDrawerItem;
    }

    private void addSoundsNavigationItem(List<NavigationDrawerItem> items) {
        final Switch switchView = new Switch(this);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNavigationUI(switchView, isChecked);
            }
        });
        final NavigationDrawerItem navigationDrawerItem =
                new NavigationDrawerItem(R.drawable.menu_sounds, getString(R.string.navigation_sounds),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, switchView, new NavigationDrawerItem.OnViewLoadListener() {
                    @Override
                    public void onViewLoad(View v) {
                        switchView.setChecked(getPrefs().isAllowSound());
                        updateNavigationUI(switchView, getPrefs().isAllowSound());
                    }
                }) {
                    @Override
                    public Type getType() {
                        return Type.CUSTOM;
                    }
                };
        items.add(navigationDrawerItem);
    }

    private void updateNavigationUI(Switch switchView, boolean isChecked) {
        getPrefs().setAllowSound(isChecked);
        RelativeLayout relativeLayout = (RelativeLayout) switchView.getParent().getParent();
        ImageView icon = (ImageView) relativeLayout.findViewById(R.id.navDrawerImageView);
        if (isChecked) {
            icon.setImageResource(R.drawable.menu_sounds);
        } else {
            icon.setImageResource(R.drawable.menu_sound_off);
        }
    }

    private void initPager() {
        //setup the view pager ui
        homePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(homePagerAdapter);

        // setupWithViewPager creates the tabs from the adapter, so the getTabAt calls below work
        // only after it. There are two tabs outside B2B and one in B2B.
        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets an inflated connection_orienteted_tab view whose text repeats the
        // adapter's page title. The network callbacks later look inside the tab for a noConnection
        // view.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.connection_orienteted_tab, null);
        TextView tabTextView = (TextView) linearLayout.findViewById(R.id.text);

        tabTextView.setText(getString(R.string.home_tabs_scio_applets));
        tabLayout.getTabAt(0).setCustomView(linearLayout);

        // Tab 1 exists only outside B2B, where getCount returns 2.
        if (!B2BConstants.isB2B(this)) {
            LinearLayout linearLayout2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.connection_orienteted_tab, null);
            TextView tabTextView2 = (TextView) linearLayout2.findViewById(R.id.text);
            tabTextView2.setText(getString(R.string.home_tabs_my_mini_applets));
            tabLayout.getTabAt(1).setCustomView(linearLayout2);
        }
    }

    @Override
    public void setupContextualSettings() {

    }
    @Override
    public boolean onNetworkConnectionLost() {
        super.onNetworkConnectionLost();
        workshopFragment.onNetworkConnectionLost();
        appletsFragment.onNetworkConnectionLost();
        if (!B2BConstants.isB2B(this)) {
            addAppletsNoConnection.setVisibility(View.VISIBLE);
            addApplets.setVisibility(View.GONE);
            // In the support TabLayout the first child is the tab strip, and its child 1 is the
            // second tab's view; the null check covers a strip that has no second tab.
            ViewGroup tab = (ViewGroup) tabLayout.getChildAt(0);
            LinearLayout tab2 = (LinearLayout)tab.getChildAt(1);
            if (tab2 != null) {
                tab2.findViewById(R.id.noConnection).setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        super.onNetworkConnectionRestored();
        if (!B2BConstants.isB2B(this)) {
            addAppletsNoConnection.setVisibility(View.GONE);
            addApplets.setVisibility(View.VISIBLE);
            ViewGroup tab = (ViewGroup) tabLayout.getChildAt(0);
            LinearLayout tab2 = (LinearLayout)tab.getChildAt(1);
            if (tab2 != null) {
                tab2.findViewById(R.id.noConnection).setVisibility(View.GONE);
            }
        }
        workshopFragment.onNetworkConnectionRestored();
        appletsFragment.onNetworkConnectionRestored();
        return false;
    }

    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * The field is nulled after dismissing, so a later call does nothing; a popup that is not
     * showing stays referenced.
     */
    private void dismissWelcomePopup() {
        if (welcomePopup != null && welcomePopup.isShowing()) {
            welcomePopup.dismiss();
            welcomePopup = null;
        }
    }

    private void initUI() {
        // All views are looked up first, because the visibility setup and initPager below use
        // them.
        viewPager       = (DisablableViewPager) viewById(R.id.pager);
        tabLayout       = (TabLayout) viewById(R.id.sliding_tabs);

        addAppletsNoConnection = (RelativeLayout) viewById(R.id.addAppletsNoConnection);
        addApplets            = (RelativeLayout) viewById(R.id.addApplets);

        // Makes the same choice as onResume, done once at creation so the buttons are already
        // correct before the first resume.
        if (isNetworkConnected() && !isOfflineMode) {
            addAppletsNoConnection.setVisibility(View.GONE);
            addApplets.setVisibility(View.VISIBLE);
        } else {
            addAppletsNoConnection.setVisibility(View.VISIBLE);
            addApplets.setVisibility(View.GONE);
        }

        initPager();

        // After initPager, B2B hides the add button and the whole tab bar, which leaves only the
        // single applets page.
        if (B2BConstants.isB2B(this)) {
            if (addApplets != null) {
                addApplets.setVisibility(View.GONE);
            }
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }

        // Fonts are changed last, once the tabs exist.
        ViewUtils.changeTabsFont(this, tabLayout);
    }

    private void initTitleBar() {
        getTitleBarView().setBackEnabled(false).setLogoVisible(true);
        if (!B2BConstants.isB2B(this)) {
            getTitleBarView().setStartSpectroscanOnLogoClick(true);
        }
    }

    /**
     * Reads the birthday as "year month day" separated by spaces and returns whole years, a dot,
     * and the remaining months. For example, someone 30 years and 11 months old gets "30.11",
     * which is not a decimal fraction. With no birthday it returns "00"; a string with fewer than
     * three parts throws.
     */
    public String getAge() {
        String birthday = getPrefs().getUserModel().getBirthday();
        if (birthday == null) {
            return "00";
        }

        // Joda-Time on Android needs its time zone data initialised before LocalDate is used; here
        // it is initialised on every call.
        JodaTimeAndroid.init(this);
        String parts[] = birthday.split(" ");
        // stored month is zero-based
        LocalDate birth = new LocalDate(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]) + 1, Integer.valueOf(parts[2]));
        LocalDate now = new LocalDate();
        // PeriodType.yearMonthDay keeps the months below 12, so the part after the dot ranges from
        // 0 to 11.
        Period period = new Period(birth, now, PeriodType.yearMonthDay());
        return period.getYears() + "." + period.getMonths();
    }

    /**
     * Expects the Repository to hold a "workshop" model. At 10 or more collections it shows a
     * message popup with an OK button and no click actions. Otherwise it shows the welcome popup
     * while the prefs ask for the video, or opens CreateCollectionActivity directly.
     */
    private void handleAddApplet() {

        WorkshopModel workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
        if (workshopModel.getCollectionsModel().getCollections().size() >= 10) {
            MessagePopup messagePopup = new MessagePopup(this, MessagePopup.Type.OK, getBaseView());
            messagePopup.displayX();
            messagePopup.setOkOnClick(null);
            messagePopup.setCancelOnClick(null);
            messagePopup.setTitle(R.string.workshop_max_collections_title);
            messagePopup.setMessage(R.string.workshop_max_collections_message);
            messagePopup.show();
        } else if (getPrefs().isWorkshopShowVideo()) {
            welcomePopup = new WorkshopWelcomePopup(this, getRootView(), true);
            welcomePopup.show();
        } else {
            startActivity(new Intent(HomeActivity.this, CreateCollectionActivity.class));
        }

    }


    /**
     * Hands out the activity's two fragment instances, or the restored ones after a recreation. In
     * B2B every position maps to applets.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (B2BConstants.isB2B(HomeActivity.this)) {
                return appletsFragment;
            }

            switch (position) {
                case 0:
                    return appletsFragment;

                default:
                    return workshopFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof AppletsFragment) {
                appletsFragment = (AppletsFragment) fragment;
                appletsFragment.setListener(fetchFinishedListener);
            } else {
                workshopFragment = (WorkshopFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            if (B2BConstants.isB2B(HomeActivity.this)) {
                return 1;
            }

            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.home_tabs_scio_applets);

                default:
                    return getString(R.string.home_tabs_my_mini_applets);
            }
        }
    }

}
