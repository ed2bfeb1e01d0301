/*
 * Provides a common Android activity base that puts each screen's layout inside a shared frame
 * holding a title bar, a navigation drawer, a content-blocking overlay with a progress view, an
 * overlay-menu container and a floating feedback button. onCreate inflates the frame and wires
 * these pieces, and later setContentView calls place subclass layouts inside the frame's content
 * container. A connectivity receiver registered between onResume and onPause compares each
 * broadcast with a saved flag, and debounces transitions on a Handler before notifying the title
 * bar, analytics prefs and subclass hooks. Subclasses change behavior by overriding hooks such as
 * ignoreDefault, getNavigationItems, isKeepScreenOn and the network callbacks.
 */
package com.jalvotec.consumer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.adapters.NavigationDrawerAdapter;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.AnalyticsFactory;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.analytics.analytics.IAnalyticsScreen;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.demo.B2BConstants;
import com.jalvotec.consumer.interfaces.INetworkConnectionState;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.services.BackgroundIntentService;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.LocaleUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.widgets.TitleBarView;
import com.crashlytics.android.Crashlytics;

import io.palaima.debugdrawer.DebugDrawer;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends FragmentActivity implements IAnalyticsScreen, INetworkConnectionState {

    private static final Logger log = Logger.getLogger(BaseActivity.class).setLogLevel(1);
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private NavigationDrawerAdapter navigationDrawerAdapter;
    private DebugDrawer debugDrawer;
    private Prefs prefs;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private View progressBar;
    private View blockContentLayout;
    /**
     * Counts showLoading(true) calls not yet matched by showLoading(false). It never goes below
     * zero, so the overlay only toggles at the outermost show and hide.
     */
    private int showLoadingCounter = 0;
    private FrameLayout contentLayout;
    /**
     * True only between onResume and onPause. Message popups refuse to open while it is false.
     */
    private boolean isActivityActive = false;
    /**
     * While true, handleBackPressed ignores the back key once drawers and overlay menus are dealt
     * with. A message popup shown with resetWorking clears it.
     */
    private boolean isWorking = false;
    /**
     * Wall-clock milliseconds of the latest onCreate or onResume.
     */
    private long screenResumeOn = 0;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * The last connectivity state acted on, not the live one. The receiver compares fresh results
     * against it so each transition is handled once. Only the delayed handlers change it, and it
     * survives recreation through saved instance state.
     */
    private boolean isNetworkConnected;
    /**
     * Created in onCreate, so the receiver must not run earlier. It carries only the debounced
     * connectivity runnables.
     */
    private Handler networkHandler;

    /**
     * Steps a subclass may opt out of through ignoreDefault. In this class only SET_CONTENT_VIEW
     * is checked.
     */
    protected enum Defaults {
        ON_CREATE,
        ON_STOP,
        ON_RESUME,
        ON_PAUSE,
        ON_START,
        ON_DESTORY, SET_CONTENT_VIEW, ON_EXCEPTION_HANDLING
    }

    {
        // Instance initializers run during construction, before attachBaseContext and every
        // lifecycle callback. LocaleUtils.updateConfig therefore sees the activity before any
        // resource is resolved.
        LocaleUtils.updateConfig(this);
    }

    /**
     * Removes every pending callback on networkHandler before posting. For example, two "lost"
     * broadcasts 100 ms apart cancel the first runnable, so handleConnectionLost runs once, 250 ms
     * after the second.
     */
    private void executeDelayed(Runnable runnable) {
        networkHandler.removeCallbacksAndMessages(null);
        networkHandler.postDelayed(runnable, 250);
    }

    /**
     * Defaults to false. When a subclass returns true for SET_CONTENT_VIEW, onCreate skips the
     * shared frame. The drawer, content container and blocking overlay then stay null, and
     * setContentView falls through to the platform version.
     */
    protected boolean ignoreDefault(Defaults defaults) {
        return false;
    }

    /**
     * Meant to run at the start of a subclass onCreate, before any inflation, because setTheme
     * must come before views are built. It returns true when the activity is finishing and the
     * caller should stop. In that case FragmentActivity.onCreate is still called directly, because
     * the platform requires the super call even for an activity that finishes at once.
     */
    protected boolean setupTheme(final Bundle savedInstanceState) {
        final FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (feedModel == null) {
            super.onCreate(savedInstanceState);
            LogglyProvider.e("BUG!!! feed object is null. cant continue. " + getClass().getSimpleName());
            finish();
            return true;
        }
        // The theme is chosen from the feed's internal name.
        setTheme(AppletsConstants.getTheme(feedModel.getInternalName()));
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to every view
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the last handled connectivity state so a recreated activity compares broadcasts
        // against it.
        outState.putBoolean("isNetworkConnected", isNetworkConnected);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The platform calls this after onCreate. The saved value therefore replaces the live
        // value read in onCreate, and a change that happened during recreation is picked up by the
        // next broadcast.
        isNetworkConnected = savedInstanceState.getBoolean("isNetworkConnected");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initial value for a fresh start. onRestoreInstanceState may later overwrite it.
        isNetworkConnected = NetworkUtils.isNetworkConnected(this);

        if(isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        networkHandler = new Handler();
        analyticsPrefs = new AnalyticsPrefs(getApplicationContext());
        screenResumeOn = System.currentTimeMillis();
        // requestWindowFeature must be called before any content is added, or the platform throws.
        // It therefore comes before the frame is inflated below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        logLifeCycle("create");
        prefs = new Prefs(this);

        // call to set content view must be called before anything else is called in this page, to insure proper actions of functions
        if (!ignoreDefault(Defaults.SET_CONTENT_VIEW)) {

            // Inflates the shared frame through the platform setter, bypassing this class's
            // override. Subclass layouts are later injected into lytContent by the override.
            super.setContentView(R.layout.activity_base);

            final UserModel userModel = getPrefs().getUserModel();
            // Contextual settings items are added only for a user with a token and status
            // "active".
            if (getPrefs().hasToken() && userModel != null && userModel.getStatus().equals("active"))
                setupContextualSettings();

            drawerList = viewById(R.id.navList);
            drawerLayout = viewById(R.id.drawer_layout);

            // Needs drawerList and drawerLayout to be looked up first, because the adapter and the
            // lock mode use both.
            addDrawerItems();

            viewById(R.id.floatingBetaFeedback).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleFeedbackClicked();
                }
            });

            contentLayout = viewById(R.id.lytContent);

            blockContentLayout = viewById(R.id.lytBlockContent);
            // The overlay starts hidden, and its progress view is looked up inside it for
            // showBlockContent.
            blockContentLayout.setVisibility(View.GONE);
            if (blockContentLayout != null) {
                progressBar = viewById(blockContentLayout, R.id.progress);
            }

            // In B2B mode the default logo is cleared first, then replaced by the configured logo,
            // with scio_logo_topbar as the fallback drawable.
            if (B2BConstants.isB2B(this)) {
                getTitleBarView().getLogo().setImageDrawable(null);
                ImageFetcher.fetch(this, B2BConstants.getLogo(this), getTitleBarView().getLogo(), null, R.drawable.scio_logo_topbar);
            }
        }

        // Sends a screen event only when a user id is stored.
        updateAnalytics();

        AppletConfigurations.configureTitleBarColors(this, getTitleBarView());
    }

    @Override
    public boolean isNetworkConnected() {
        return NetworkUtils.isNetworkConnected(this);
    }

    @Override
    public void setContentView(final int layoutResID) {
        // Before the frame exists, or when it was skipped, the platform behavior applies.
        // Otherwise lytContent's children are replaced with the new layout. Inflating with a null
        // parent drops the layout root's layout_ attributes, and FrameLayout then gives the root
        // default match_parent params.
        if (contentLayout == null)
            super.setContentView(layoutResID);
        else {
            contentLayout.removeAllViews();
            final View v = LayoutInflater.from(this).inflate(layoutResID, null);
            contentLayout.addView(v);
        }
    }

    @Override
    public void setTitle(final CharSequence title) {
        // The title goes to the shared title bar whenever the current layout contains
        // R.id.titleBar, and to the window title otherwise.
        if (hasTitleBar())
            getTitleBarView().setTitle(title);
        else
            super.setTitle(title);
    }

    @Override
    public void setTitle(final int titleId) {
        if (hasTitleBar())
            getTitleBarView().setTitle(getString(titleId));
        else
            super.setTitle(titleId);
    }

    public <T extends View> T viewById(final int id) {
        // The cast is unchecked. A mismatched type throws ClassCastException where the caller
        // assigns the result.
        return (T) findViewById(id);
    }

    public <T extends View> T viewById(final View parent, final int id) {
        return ViewUtils.viewById(parent, id);
    }

    public void clickHandler(final View view) {
        final int id = view.getId();
    }

    int colorById(final int colorId) {
        return getResources().getColor(colorId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one instead of the
        // launch intent.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        logLifeCycle("start");
    }

    @Override
    protected void onStop() {
        logLifeCycle("stop");
        super.onStop();

        // Closes the left drawer when the screen stops, so it is closed when the user returns.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Preference utility class
     *
     * @return Preferences handler
     */
    public Prefs getPrefs() {
        return prefs;
    }

    /**
     * Open the side navigation drawer through code.
     */
    public void openNavigationDrawer() {
        // Needs the shared frame, because drawerLayout is null when SET_CONTENT_VIEW was ignored.
        this.drawerLayout.openDrawer(Gravity.LEFT);
    }


    public final View getBaseView() {
        // The container that holds subclass layouts. It is null when the shared frame was skipped.
        return contentLayout;
    }

    public View getRootView() {
        // The whole window content, including the title bar and overlays. Popups attach here and
        // feedback screenshots are taken from it.
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    protected TitleBarView getTitleBarView() {
        return viewById(R.id.titleBar);
    }

    protected boolean hasTitleBar() {
        return getTitleBarView() != null;
    }

    /**
     * Reference-counted. For example, true sets the count to 1 and toggles on, true sets 2 and
     * returns, false sets 1 and returns, false sets 0 and toggles off. An extra false stays at 0
     * and toggles off again. The overlay's visibility follows color, not show, so
     * showLoading(true, false) shows only the title bar's loading state.
     */
    public void showLoading(final boolean show, final boolean color) {
        if (show)
            showLoadingCounter++;
        else {
            showLoadingCounter--;
            if (showLoadingCounter < 0)
                showLoadingCounter = 0;
        }

        log.d("show loading: " + show + ", " + showLoadingCounter);

        if (show && showLoadingCounter != 1)
            return;
        if (!show && showLoadingCounter != 0)
            return;

        showBlockContent(color);

        final TitleBarView titleBar = getTitleBarView();
        if (titleBar != null)
            titleBar.showLoading(show);

    }

    /**
     * Uses show for both arguments, so loading also shows the dimmed overlay.
     */
    public void showLoading(final boolean show) {
        showLoading(show, show);
    }

    public void showBlockContent(final boolean show, final boolean progress) {
        showBlockContent(show, progress, false);
    }

    /**
     * On every call it notifies onBlockContent, toggles the overlay, and, when the progress view
     * exists, restores the default look: spinner visible and blocked_content color on both the
     * overlay and the title bar. This undoes any transparent or custom color set by the
     * four-argument variant. The title bar's block state is set even without an overlay.
     */
    public void showBlockContent(final boolean show) {
        final TitleBarView titleBarView = getTitleBarView();
        if (blockContentLayout != null) {
            log.d("show block content: " + show);
            onBlockContent(show);
            blockContentLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            int color = getResources().getColor(R.color.blocked_content);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                blockContentLayout.setBackgroundColor(color);
                if (titleBarView != null)
                    titleBarView.setBlockContentColor(color);
            }
        }
        if (titleBarView != null)
            titleBarView.setBlockContent(show);
    }

    public void showBlockContent(final boolean show, final boolean progress, final boolean color) {

        showBlockContent(show, progress, color, getResources().getColor(R.color.blocked_content));
    }

    /**
     * First applies the default look through showBlockContent(show). When showing without
     * progress, it hides the spinner and makes the overlay transparent. A true color then sets
     * colorNum as the background, even when show is false.
     */
    public void showBlockContent(final boolean show, final boolean progress, final boolean color, int colorNum) {
        showBlockContent(show);

        final TitleBarView titleBarView = getTitleBarView();

        if (show && !progress && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            int transparent = getResources().getColor(R.color.transparent);
            blockContentLayout.setBackgroundColor(transparent);
            if (titleBarView != null)
                titleBarView.setBlockContentColor(transparent);
        }
        if (color) {
            if (blockContentLayout != null)
                blockContentLayout.setBackgroundColor(colorNum);
            if (titleBarView != null)
                titleBarView.setBlockContentColor(colorNum);
        }
    }

    public void showFloatingFeedback(boolean show) {
    }

    protected boolean showFloatingFeedback() {
        return true;
    }

    /**
     * Acts only on broadcasts that carry extras. It posts a handler only when the active network
     * disagrees with isNetworkConnected. The field flips later, inside the delayed handler, so
     * repeat broadcasts in the 250 ms window post again and replace the pending runnable.
     */
    private BroadcastReceiver internetConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (!isNetworkConnected) {
                        executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleConnectionRestored();
                            }
                        });
                    }
                } else {
                    if (isNetworkConnected) {
                        executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleConnectionLost();
                            }
                        });
                    }
                }

                // Rebinds drawer rows on every such broadcast, whether or not the state changed.
                if (navigationDrawerAdapter != null) {
                    navigationDrawerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // Registered before super.onResume. CONNECTIVITY_CHANGE is a sticky broadcast, so the
        // current state is delivered right away, which catches changes made while paused.
        registerReceiver(internetConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        super.onResume();
        screenResumeOn = System.currentTimeMillis();
        isActivityActive = true;
        logLifeCycle("resume");
    }

    @Override
    protected void onPause() {

        logLifeCycle("pause");
        // Records when the screen was paused, under the user's preferences.
        getPrefs().setByUser("app.last.onpuase", System.currentTimeMillis());
        super.onPause();
        isActivityActive = false;
        try {
            // unregisterReceiver throws when the receiver is not registered. The error is logged,
            // and the rest of onPause still runs.
            unregisterReceiver(internetConnectivityReceiver);
        } catch (Exception e) {
            LogglyProvider.d(e.getMessage());
        }

        // Stores this screen's name so the next screen can report where the user came from.
        analyticsPrefs.setLastScreenName(getAnalyticsScreenName());
    }

    public boolean isActivityActive() {
        return isActivityActive;
    }

    protected boolean isWorking() {
        return isWorking;
    }

    public void setWorking(final boolean flag) {
        this.isWorking = flag;
    }

    @Override
    public String getAnalyticsScreenName() {
        return getClass().getSimpleName();
    }

	/*
     * message popup wrapper
	 */


    public MessagePopup showMessagePopup(int titleResId, int messageResId, final View.OnClickListener okOnClick, final View.OnClickListener cancelOnClick, final boolean resetWorking) {
        return showMessagePopup(getString(titleResId), getString(messageResId), null, okOnClick, null, cancelOnClick, resetWorking);
    }

    public MessagePopup showMessagePopup(int titleResId, int messageResId, int okButtonText, final View.OnClickListener okOnClick, final View.OnClickListener cancelOnClick, final boolean resetWorking) {
        return showMessagePopup(getString(titleResId), getString(messageResId), getString(okButtonText), okOnClick, null, cancelOnClick, resetWorking);
    }

    public MessagePopup showMessagePopup(final String title, final String message, final View.OnClickListener okOnClick, final View.OnClickListener cancelOnClick, final boolean resetWorking) {
        return showMessagePopup(title, message, null, okOnClick, null, cancelOnClick, resetWorking);
    }

    public MessagePopup showMessagePopup(final String title, final String message, final View.OnClickListener okOnClick, final View.OnClickListener cancelOnClick, final boolean resetWorking, boolean show) {
        return showMessagePopup(title, message, null, okOnClick, null, cancelOnClick, resetWorking, show);
    }

    public MessagePopup showMessagePopup(final String title, final String message, final String okButtonText, final View.OnClickListener okOnClick, final String cancelButton, final View.OnClickListener cancelOnClick, final boolean resetWorking) {
        return showMessagePopup(title, message, okButtonText, okOnClick, cancelButton, cancelOnClick, resetWorking, true);
    }

    public MessagePopup showMessagePopup(final String title, final String message, final String okButtonText, final View.OnClickListener okOnClick, final String cancelButton, final View.OnClickListener cancelOnClick, final boolean resetWorking, boolean show) {
        // Returns null when the activity is not resumed, so callers must handle a null popup.
        if (isActivityActive() == false) {
            log.w("message popup - will not display - activity not active");
            return null;
        }
        if (!isActivityActive())
            return null;
        final MessagePopup popup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView());
        popup.setTitle(title).setMessage(message).setCancelOnClick(cancelOnClick).setOkOnClick(okOnClick);

        if (okButtonText != null)
            popup.setOkButtonText(okButtonText);
        if (cancelButton != null)
            popup.setCancelButtonText(cancelButton);

        // With only an OK listener, the popup gets its default cancel behavior.
        if (cancelOnClick == null && okOnClick != null)
            popup.setDefaultCancel();

        popup.disableClosePopup();
        // With show false, the configured popup is returned unshown for the caller to show later.
        if (show)
            popup.show();

        // resetWorking clears the working flag and undoes one level of showLoading.
        if (resetWorking) {
            setWorking(false);
            showLoading(false);
        }

        return popup;
    }

    public void showMessageWarning(final String title, final String message) {
        // Does nothing when the activity is not resumed. The empty OK listener leaves closing to
        // the popup itself.
        if (isActivityActive()) {
            final MessagePopup popup = new MessagePopup(getActivity(), MessagePopup.Type.OK, getRootView());
            popup.setTitle(title).setMessage(message).setOkOnClick(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            popup.setWarningMsg();
            popup.disableClosePopup();
            popup.show();
        }
    }


    protected BaseActivity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logged after super.onDestroy, so it marks the completed teardown.
        logLifeCycle("destroy");
    }

    /**
     * Hook checked in onCreate. Returning true keeps the screen on for as long as this window is
     * shown.
     */
    protected boolean isKeepScreenOn() {
        return false;
    }

    /*
     * callback methods to be overriden by screens
     */
    protected boolean isProtected() {
        return true;
    }

    protected String getAlgoAppName() {
        return null;
    }

    private void logLifeCycle(final String where) {
        if (log.isDebug())
            log.d(where + " " + getClass().getName());
    }

    protected long getScreenResumeOn() {
        return screenResumeOn;
    }

	/*
	 * overlay menu support
	 */

    protected void showOverlayMenu(@LayoutRes int resource) {
        FrameLayout frameOverlayMenu = getOverlayMenuContainer();
        frameOverlayMenu.setVisibility(View.VISIBLE);
        // The container's tag holds the layout id currently inflated. Showing the same id again
        // only makes the menu visible, so its view state survives.
        final Integer tag = ((Integer) frameOverlayMenu.getTag());
        if (tag != null && tag.intValue() == resource) {
            return; // this menu resource is already set. avoid reinflating
        }
        frameOverlayMenu.removeAllViews(); // clear existing menu
        View menuContent = getLayoutInflater().inflate(resource, frameOverlayMenu, false);
        frameOverlayMenu.addView(menuContent);
        frameOverlayMenu.setTag(resource);
    }

    /**
     * Hide overlay menu without removing it (it can be inflated again by simply calling
     * {@link #showOverlayMenu(int)}
     */
    protected void hideOverlayMenu() {
        FrameLayout frameOverlayMenu = getOverlayMenuContainer();
        // Keeps the views and tag, so the next showOverlayMenu with the same id does not inflate
        // again.
        frameOverlayMenu.setVisibility(View.GONE);
    }

    /**
     * Release overlay menu: hide it, remove its views and clear its tag
     */
    protected void dismissOverlayMenu() {
        FrameLayout frameOverlayMenu = getOverlayMenuContainer();
        // Clearing the tag forces the next showOverlayMenu to inflate fresh views.
        frameOverlayMenu.setVisibility(View.GONE);
        frameOverlayMenu.removeAllViews();
        frameOverlayMenu.setTag(null);
    }

    private FrameLayout getOverlayMenuContainer() {
        // Null when the shared frame was skipped, which handleBackPressed checks for.
        return viewById(R.id.frameOverlayMenu);
    }

	/*
	 * default back button behavior support
	 */

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    boolean doubleBackToExitPressedOnce = false;

    /**
     * Handles back in order: an open drawer closes first, then a visible overlay menu is
     * dismissed. After that, nothing happens while isWorking is true. A non-root screen goes back
     * normally. The task's root needs a second press within 2000 ms. For example, a press at 0 s
     * shows the toast, a press at 1.5 s exits, and a press at 2.5 s would only show the toast
     * again.
     */
    private void handleBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerList)) { // close navigation drawers first if available
            drawerLayout.closeDrawers();
            return;
        } else if (getOverlayMenuContainer() != null && getOverlayMenuContainer().getVisibility() == View.VISIBLE) {
            dismissOverlayMenu();
            return;
        }
        if (!isWorking()) {
            // the root activity of the task needs a second back press within 2 seconds to exit
            if (!isTaskRoot()) {
                try {
                    super.onBackPressed();
                } catch (Exception E) {
                    // Failures from the default back handling are reported to Crashlytics instead
                    // of crashing.
                    Crashlytics.logException(E);
                }
            } else {
                if (doubleBackToExitPressedOnce) {
                    try {
                        super.onBackPressed();
                    } catch (Exception E) {
                        LogglyProvider.e("Failed to call super.onBackPressed: " + E.getMessage());
                    }
                    return;
                }

                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.double_back_to_exit_text, Toast.LENGTH_SHORT).show();
                // Resets the flag after two seconds, which ends the window for the exiting second
                // press.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    private void handleFeedbackClicked() {

        // Captures the window content as an image and saves it as feedback.png. The saved flag
        // tells FeedbackActivity whether an image can be attached.
        final Bitmap bitmap = com.jalvotec.consumer.widgets.ViewUtils.toBitmap(getActivity(), getActivity().getRootView());
        final boolean saved = com.jalvotec.consumer.widgets.ViewUtils.toBitmapFile(this, bitmap, "feedback.png");
        log.d("image created");

        final Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("include.image", saved);
        intent.putExtra("last.screen.name", getActivity().getAnalyticsScreenName());
        intent.putExtra("analytics.from.screen", "beta_button");
        getActivity().startActivity(intent);
    }

    public void onBlockContent(final boolean show) {
    }

    /*
     * navigation support
     */
    private void addDrawerItems() {
        // Each row, once built by the base adapter, gets the theme's BodyTextColor applied to
        // every TextView, found by walking nested ViewGroups. This keeps drawer text readable
        // under whichever theme setupTheme chose.
        navigationDrawerAdapter = new NavigationDrawerAdapter(this, this.drawerLayout, getNavigationItems()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                patchTextColorAccordingToTheme((ViewGroup) v);
                return v;
            }

            private void patchTextColorAccordingToTheme(ViewGroup container) {

                final TypedValue typedValue = new TypedValue();
                // With resolveRefs true, typedValue.data holds the final color value, which
                // setTextColor takes directly.
                BaseActivity.this.getTheme().resolveAttribute(R.attr.BodyTextColor, typedValue, true);
                int colorResource = typedValue.data;

                for (int i = 0; i < container.getChildCount(); i++) {
                    final View childAt = container.getChildAt(i);
                    if (childAt instanceof TextView) {
                        ((TextView) childAt).setTextColor(colorResource);
                    } else if (childAt instanceof ViewGroup) {
                        patchTextColorAccordingToTheme((ViewGroup) childAt);
                    }
                }
            }
        };
        drawerList.setAdapter(navigationDrawerAdapter);
        // With no items, the drawer is locked closed so it cannot be swiped open.
        if (navigationDrawerAdapter.getCount() == 0)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    public List<NavigationDrawerItem> getNavigationItems() {
        // Returns an empty list by default, so the drawer stays locked unless a subclass returns
        // items.
        return new ArrayList<>();
    }

    public void closeNavigationDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the title bar's contextual settings. Without a title bar it returns
        // false and is not passed to the platform.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (getTitleBarView() != null) {
                getTitleBarView().performOpenContexualSettings();
                return true;
            } else {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
        all sub-classes that wants to add contextual settings options
        will have to do so manually
     */
    public void setupContextualSettings() {
        // Needs the title bar to be present. onCreate calls this only for active users with a
        // token.
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getOnlineHelpItem(this));
    }

    private void handleConnectionLost() {
        if (getTitleBarView() != null)
            getTitleBarView().onNetworkConnectionLost();
        // Stores the loss time, which reportCachedScanningEvent later uses as the start of the
        // offline period.
        analyticsPrefs.setCachedDuration(System.currentTimeMillis());
        isNetworkConnected = false;
        onNetworkConnectionLost();
    }

    private void handleConnectionRestored() {
        if (getTitleBarView() != null)
            getTitleBarView().onNetworkConnectionRestored();
        isNetworkConnected = true;
        // Reported before the subclass hook runs, so the cached counters are cleared first.
        reportCachedScanningEvent();
        // When the subclass hook returns false, which is the default, background offline
        // processing starts. Returning true means the subclass handled the restore itself.
        if (!onNetworkConnectionRestored()) {
            BackgroundIntentService.startOfflineProcessing();
        }
    }

    private void reportCachedScanningEvent() {
        // A zero start time means no offline period is pending. Duration is in whole seconds: a
        // loss at 1,000,000 ms and a restore at 1,090,000 ms give 90. All counters and the start
        // time are then reset to zero.
        if (analyticsPrefs.getCachedDuration() != 0) {
            final BaseAnalyticsEvent event = new BaseAnalyticsEvent("cached_scanning");
            event.setValue("duration", (System.currentTimeMillis() - analyticsPrefs.getCachedDuration()) / 1000);
            event.setValue("num_images", analyticsPrefs.getCachedNumberOfImages());
            event.setValue("num_scans", analyticsPrefs.getCachedNumberOfScans());
            event.setValue("num_notes", analyticsPrefs.getCachedNumberOfNotes());
            analyticsPrefs.setCachedNumberOfImages(0);
            analyticsPrefs.setCachedNumberOfNotes(0);
            analyticsPrefs.setCachedNumberOfScans(0);
            analyticsPrefs.setCachedDuration(0);
        }
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        return false;
    }

    @Override
    public boolean onNetworkConnectionLost() {
        return false;
    }

    public void updateAnalytics() {
        // Only reports when prefs exist and a user id is stored, because prefs is null until
        // onCreate has run.
        if (prefs != null && !StringUtils.isEmpty(prefs.getUserID())) {
            AnalyticsFactory.getProvider().screenEvent(prefs, getAnalyticsScreenName());
        }
    }
}
