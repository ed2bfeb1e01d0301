/*
 * Provides a title bar that inflates view_titlebar into itself, finds its child views and sends
 * every click on them through one dispatcher keyed by view id. The host context must be a
 * BaseActivity: navigation, back handling, feedback and device selection all call through it. The
 * show* methods toggle the battery, internet, device and calibration alerts, and each one requests
 * a relayout. The network callbacks record connectivity, which gates clicks on the device alert,
 * and pass each change on to the contextual settings popup. When the background becomes a dark
 * colour, the logo switches to its white variant.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.activities.MyScansActivity;
import com.jalvotec.consumer.activities.SpectrometerScanActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.interfaces.INetworkConnectionState;
import com.jalvotec.consumer.manager.OnBoardingManager;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.popups.SettingsPopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

public class TitleBarView extends LinearLayout implements INetworkConnectionState {

    private static final Logger log = Logger.getLogger(TitleBarView.class).setLogLevel(1);

    private TextView backText;
    private TextView txtTitle;
    private ImageView alertNoBat;
    private ImageView alertNoInternet;
    private ImageView alertNoScio;
    private ImageView alertNoWr;
    private ImageView alertDots;
    private ImageButton feedback;
    private View insteadOfBack;
    private ImageButton back;
    private ImageButton btnHamburger;
    private ImageButton btnContextualSettings;
    private ImageButton btnShare;
    private ImageView logo;

    private View lytBlockContent;

    private RelativeLayout imgLogo;
    private RelativeLayout unreadScans;
    private TextView unreadScanCount;

    /**
     * Holds a Bundle for callers through setSettingsExtras and getSettingsExtras; nothing in this
     * class reads it.
     */
    private Bundle settingsExtras;
    /**
     * When true, a tap on the logo starts a spectrometer scan; the default of false leaves the
     * logo tap with no effect.
     */
    private boolean isStartSpectroscanOnLogoClick = false;
    /**
     * Holds the connectivity last reported through the network callbacks; it starts true, so the
     * device alert is clickable before any callback arrives.
     */
    private boolean isConnected = true;

    private SettingsPopup contexualSettings;

    private String title = null;
    private Prefs prefs;

    private boolean showLogoIfNoTitle = true;
    /**
     * Once this is set, showNoScio returns without touching any view.
     */
    private boolean isForceNotShowNoScio = false;

    /**
     * True only while the back arrow's call to onBackPressed is running.
     */
    private boolean isBackArrowPressed = false;
    private OnClickHandler onSettingsClick;


    /**
     * Reruns the logo check after the background changes, so a dark colour swaps in the white
     * logo; a later light colour does not swap it back, because initLogo only ever sets the white
     * variant.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        initLogo();
    }

    public interface OnClickHandler {
        void onClick(View v);
    }

    private OnClickHandler onShareClicked;


    public TitleBarView showLoading(boolean visible) {
        return this;
    }

    /**
     * Mutating first gives the icon its own drawable state, so the tint does not spread to other
     * views that share the same drawable resource.
     */
    public void setHamburgerColor(int color) {
        Drawable hamburgerIcon = btnHamburger.getDrawable();
        hamburgerIcon = hamburgerIcon.mutate();
        DrawableCompat.setTint(hamburgerIcon, color);
    }

    /**
     * Records the loss so that taps on the device alert are ignored, and passes it on to the
     * contextual settings popup.
     */
    @Override
    public boolean onNetworkConnectionLost() {
        isConnected = false;
        contexualSettings.onNetworkConnectionLost();
        return false;
    }

    @Override
    public boolean onNetworkConnectionRestored() {
        isConnected = true;
        contexualSettings.onNetworkConnectionRestored();
        return false;
    }

    @Override
    public boolean isNetworkConnected() {
        return isConnected;
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the resources before
     * applying it.
     */
    public void setTitleColor(@ColorRes int color) {
        txtTitle.setTextColor((getResources().getColor(color)));
    }

    public ImageView getLogo() {
        return logo;
    }

    public TitleBarView(Context context) {
        super(context);
        init(null, 0);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }


    public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public ImageButton getBackButton() {
        return back;
    }

    public TitleBarView setShowLogoIfNoTitle(boolean show) {
        showLogoIfNoTitle = show;
        handleTitle();
        return this;
    }

    public TitleBarView setStartSpectroscanOnLogoClick(boolean isStartSpectroscanOnLogoClick) {
        this.isStartSpectroscanOnLogoClick = isStartSpectroscanOnLogoClick;
        return this;
    }

    public void setOnSettingsClick(OnClickHandler onSettingsClick) {
        this.onSettingsClick = onSettingsClick;
    }

    /**
     * Order matters here: views must be found before enableClick and SettingsPopup use them,
     * loadAttributes runs before handleTitle so that an XML text attribute is shown, and prefs is
     * created last, so showNoScio cannot work before construction finishes.
     */
    private void init(AttributeSet attrs, int defStyle) {

        inflate(getContext(), R.layout.view_titlebar, this);

        unreadScans= ViewUtils.viewById(this, R.id.pendingScans);
        enableClick(unreadScans);

        unreadScanCount= ViewUtils.viewById(this, R.id.pendingCount);
        backText = ViewUtils.viewById(this, R.id.backText);
        txtTitle = ViewUtils.viewById(this, R.id.txtTitle);
        initLogo();
        alertNoBat = ViewUtils.viewById(this, R.id.alertNoBat);
        alertNoScio = ViewUtils.viewById(this, R.id.alertNoScio);
        enableClick(alertNoScio);
        alertNoInternet = ViewUtils.viewById(this, R.id.alertNoInternet);
        alertNoWr = ViewUtils.viewById(this, R.id.alertWr);
        lytBlockContent = ViewUtils.viewById(this, R.id.lytBlockContent_TitleBar);
        lytBlockContent.setVisibility(View.GONE);
        insteadOfBack = ViewUtils.viewById(this, R.id.insteadOfBack);
        back = ViewUtils.viewById(this, R.id.back);
        enableClick(back);
        btnHamburger= ViewUtils.viewById(this, R.id.btnHamburger);
        btnContextualSettings = ViewUtils.viewById(this, R.id.btnContextualSettings);
        btnShare = ViewUtils.viewById(this, R.id.btnShareTitleBar);

        // getActivity casts the context, so this view can only be built inside a BaseActivity.
        contexualSettings = new SettingsPopup(getActivity(), btnContextualSettings);

        enableClick(btnHamburger);

        enableClick(btnContextualSettings);

        if (getActivity().getNavigationItems().size() == 0)
            showHamburger(false);

        loadAttributes(attrs, defStyle);
        handleTitle();

        prefs = new Prefs(getContext());
    }

    public void setLogo(Integer id){
        if(id != null){
            logo.setImageResource(id);
        }
    }

    /**
     * Looks up the logo views and wires the logo click; it runs from init and after every
     * setBackgroundColor, so it can run several times and re-register the same listener. Only a
     * ColorDrawable background supplies a colour to test.
     */
    private void initLogo(){
        logo = ViewUtils.viewById(this, R.id.logo);
        imgLogo = ViewUtils.viewById(this, R.id.imgLogo);
        enableClick(imgLogo);

        Drawable background = getBackground();

        if(background instanceof ColorDrawable){
            int color = ((ColorDrawable) background).getColor();

            // Colour 0, which is fully transparent, is skipped, so a transparent bar keeps the
            // default logo. For example, 0xFF000000 has darkness 1 and gets the white logo, while
            // 0xFFFFFFFF has darkness 0 and keeps the default.
            if (color != 0) {
                if (isColorDark(color)) {
                    ((ImageView) imgLogo.findViewById(R.id.logo)).setImageResource(R.drawable.scio_logo_topbar_white);
                }
            }
        }
    }

    /**
     * The listener reads onShareClicked at tap time, so a later call replaces the handler that
     * earlier taps would reach.
     */
    public void enableShareButton(OnClickHandler shareButtonClicked){
        findViewById(R.id.shareWrapper).setVisibility(VISIBLE);
        onShareClicked = shareButtonClicked;
        btnShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked.onClick(v);
            }
        });
    }

    public void setBottomLineColor(int color) {
        View bottomLine = findViewById(R.id.imgTitleBarBottomLine);
        bottomLine.setBackgroundColor(color);
    }
    /**
     * Uses the same mutate-then-tint step as setHamburgerColor, so only this button's icon
     * changes.
     */
    public void setBackArrowColor(int color) {
        Drawable backImge = back.getDrawable();
        backImge = backImge.mutate();
        DrawableCompat.setTint(backImge, color);
    }

    public void setContexctualSettingsColor(int color) {
        Drawable backImge = btnContextualSettings.getDrawable();
        backImge = backImge.mutate();
        DrawableCompat.setTint(backImge, color);
    }

    public void hideBottomSeparator() {
        View bottomLine = findViewById(R.id.imgTitleBarBottomLine);
        bottomLine.setVisibility(View.GONE);
    }

    public void addTopPusher() {
    }

    /**
     * Adding any item reveals the settings button and hides the spacer that takes its place when
     * the button is absent.
     */
    public void addContextualSettingsItem(ContextualSettingsItem item) {
        contexualSettings.addItem(item);
        btnContextualSettings.setVisibility(VISIBLE);
        View spacer = findViewById(R.id.spacer);
        spacer.setVisibility(GONE);
    }

    /**
     * Swaps the button back for the spacer but keeps the popup's items, so showContextualSettings
     * can bring the button back.
     */
    public void hideContextualSettings() {
        btnContextualSettings.setVisibility(GONE);
        View spacer = findViewById (R.id.spacer);
        spacer.setVisibility(VISIBLE);
    }

    public void showContextualSettings() {
        // Reveals the button only when the popup has items, so an empty popup never gets a visible
        // button.
        if (contexualSettings.hasItems()) {
            btnContextualSettings.setVisibility(VISIBLE);
            View spacer = findViewById (R.id.spacer);
            spacer.setVisibility(GONE);
        }
    }

    /**
     * Empties the popup but leaves the button's visibility as it is.
     */
    public void clearContextualSettings() {
        contexualSettings.clear();
    }

    public TitleBarView animate(final int start, final int end) {
        return this;
    }

    /**
     * Every clickable child goes through this one listener into onClickInView, which picks the
     * action by view id; a view with no matching case does nothing.
     */
    public TitleBarView enableClick(View view) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInView(v);
            }
        });

        return this;
    }

    public boolean isBackArrowPressed() {
        return isBackArrowPressed;
    }

    private void onClickInView(View v) {

        if (v == null) {
            return;
        }

        switch (v.getId()) {

            // The flag is raised only around this call, so code reached from onBackPressed can
            // call isBackArrowPressed() to tell the arrow apart from the system back key.
            case R.id.back:
                isBackArrowPressed = true;
                getActivity().onBackPressed();
                isBackArrowPressed = false;
                break;
            case R.id.btnHamburger:
                getActivity().openNavigationDrawer();
                break;
            case R.id.pendingScans:
                startMyScanLog();
                break;
            case R.id.btnContextualSettings:
                performOpenContexualSettings();
                break;

            case R.id.imgLogo:
                if(isStartSpectroscanOnLogoClick){
                    startSpectroScan();
                }
                break;

            case R.id.feedback:
                handleFeedbackClicked();
                break;

            // Opens device selection only while isConnected is true, as last reported through
            // onNetworkConnectionLost and onNetworkConnectionRestored.
            case R.id.alertNoScio:
                if(isNetworkConnected()) {
                    handleClickOnScio();
                }
                break;
        }
    }

    /**
     * Captures the activity's root view as a bitmap and saves it as feedback.png; whether the save
     * worked is passed as include.image, so the feedback screen knows whether an image exists.
     */
    private void handleFeedbackClicked() {
        Bitmap bitmap = ViewUtils.toBitmap(getActivity(), getActivity().getRootView());
        boolean isSaved = ViewUtils.toBitmapFile(getContext(),bitmap,"feedback.png");
        log.d("image created");
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra("include.image", isSaved);
        intent.putExtra("last.screen.name", getActivity().getAnalyticsScreenName());
        intent.putExtra("analytics.from.screen", "side_menu");
        getActivity().startActivity(intent);
    }

    /**
     * Opens with request code 1006, so the result comes back to the host activity's
     * onActivityResult.
     */
    private void handleClickOnScio() {
        Intent intent = new Intent(getActivity(), SelectDeviceActivity.class);
        intent.putExtra("from.inapp",true);
        getActivity().startActivityForResult(intent, 1006);
    }

    /**
     * Shows the popup only when it has items, but returns the popup either way so the caller can
     * inspect it.
     */
    public SettingsPopup performOpenContexualSettings() {
        if (contexualSettings != null)
            if (contexualSettings.hasItems())
                contexualSettings.show();

        return contexualSettings;
    }

    private BaseActivity getActivity() {
        return ((BaseActivity) getContext());
    }

    /**
     * String concatenation turns a null argument into the text "null"; clearTitle is the way to
     * remove a title.
     */
    public TitleBarView setTitle(CharSequence title) {
        this.title = "" + title;
        handleTitle();
        return this;
    }

    public TitleBarView setBackText(CharSequence text) {
        backText.setVisibility(VISIBLE);
        backText.setText(text);
        return this;
    }


    public TitleBarView clearTitle() {
        title = null;
        handleTitle();
        return this;
    }

    /**
     * Both branches keep the title view visible; a null or empty title just shows empty text.
     */
    private void handleTitle() {


        if (title != null && !"".equals(title)) {
            txtTitle.setVisibility(VISIBLE);
            txtTitle.setText(title);
        } else {
            txtTitle.setVisibility(VISIBLE);
            txtTitle.setText("");
        }
    }


    public void setForceNotShowNoScio(boolean isForceNotShowNoScio){
        this.isForceNotShowNoScio = isForceNotShowNoScio;
    }

    /**
     * If show is requested but there is no stored device id or onboarding is not complete, the
     * alert is left as it is and only the calibration alert is hidden. Otherwise the alert follows
     * show, and showCalibrate(!show) hides the calibration alert when the device alert appears;
     * hiding the device alert leaves calibration unchanged, because showCalibrate(true) does
     * nothing.
     */
    public TitleBarView showNoScio(boolean show) {

        if(isForceNotShowNoScio){
            return this;
        }

        if(show && (prefs.getSCiOId() == null || !OnBoardingManager.isCompleted(getContext()))){
            showCalibrate(false);

            requestLayout();
            return this;
        }

        ViewUtils.setVisibility(alertNoScio, show);
        showCalibrate(!show);
        requestLayout();
        return this;
    }

        public TitleBarView showNoBat(boolean show) {
        ViewUtils.setVisibility(alertNoBat, show);
        requestLayout();
        return this;
    }

    public TitleBarView showNoInternet(boolean show) {
        ViewUtils.setVisibility(alertNoInternet, show);

        requestLayout();
        return this;
    }

    /**
     * Also invalidates, so each show* toggle triggers a redraw as well as a relayout.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        invalidate();
    }

    public TitleBarView showNeedCalibrate(boolean show, boolean animate) {

        ViewUtils.setVisibility(View.GONE, alertNoWr);

        requestLayout();
        return this;
    }

    /**
     * The insteadOfBack view always takes the opposite state to the arrow, so exactly one of the
     * two is visible.
     */
    public TitleBarView setBackEnabled(boolean isEnable) {
        back.setVisibility(isEnable ? VISIBLE : GONE);
        insteadOfBack.setVisibility(isEnable ? GONE : VISIBLE);
        return this;
    }

    public TitleBarView setBlockContent(boolean block) {
        lytBlockContent.setVisibility(block ? VISIBLE : GONE);
        return this;
    }

    public TitleBarView setLogoVisible(boolean visible) {
        imgLogo.setVisibility(visible ? VISIBLE : GONE);
        return this;
    }

    public TitleBarView setBlockContentColor(int color) {
        lytBlockContent.setBackgroundColor(color);
        return this;
    }

    public void showBetaFeedback(boolean isDebug) {
    }

    /**
     * The bar never shows the hamburger when the activity has no navigation items, whatever show
     * says.
     */
    public TitleBarView showHamburger(boolean show) {

        if (getActivity().getNavigationItems().size() == 0)
            show = false;

        btnHamburger.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    public TitleBarView showCalibrate(boolean show) {
        if(!show) {
            alertNoWr.setVisibility(GONE);
        }
        return this;
    }

    /**
     * Zero hides the badge; any other value, including a negative one, shows the badge with that
     * number as its text.
     */
    public TitleBarView setUnreadScans(int count) {
        if(count == 0) {
            unreadScans.setVisibility(GONE);
        } else {
            unreadScans.setVisibility(VISIBLE);
            unreadScanCount.setText(String.valueOf(count));
        }
        return this;
    }


    public TitleBarView setSettingsExtras(Bundle extras) {
        settingsExtras = extras;
        return this;
    }

    public Bundle getSettingsExtras() {
        return settingsExtras;
    }

    /**
     * Any orientation other than portrait uses INVISIBLE rather than GONE, so the buttons keep
     * their space in the layout.
     */
    public void setScreenOrientation(final int orientation) {
        View buttons = ViewUtils.viewById(this, R.id.lytButtonsWrapper);
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            buttons.setVisibility(View.VISIBLE);
        }else{
            buttons.setVisibility(View.INVISIBLE);
        }
    }
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Indices 0 and 1 follow the order of the attribute array: the android text attribute sets the
     * initial title and the custom back attribute toggles the arrow. The TypedArray is recycled
     * once both are read.
     */
    private void loadAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.text, R.attr.back}, defStyle, 0);

        if (a.hasValue(0)) {
            title = a.getString(0);
        }

        if(a.hasValue(1)) {
            setBackEnabled(a.getBoolean(1, false));
        }
        a.recycle();
    }

    private void startMyScanLog(){
        getActivity().startActivity(new Intent(getContext(), MyScansActivity.class));
    }

    /**
     * Needs a network connection and a "feeds" entry in the Repository. The first SPECTROMETER feed
     * that starts is stored under "feed" and opens the scan activity. A failure is logged to Crashlytics and
     * the loop goes on.
     */
    private void startSpectroScan(){
        if(NetworkUtils.isNetworkConnected(getContext())) {
            // The cast expects a FeedsModel under "feeds"; a null result skips the scan.
            FeedsModel feeds = (FeedsModel) Repository.getInstance().get(getContext(), "feeds");

            if(feeds != null) {
                for (FeedModel feed : feeds.getFeeds()) {
                    if (feed.getType() == FeedModel.Type.SPECTROMETER) {
                        try {
                            Repository.getInstance().set(getContext().getApplicationContext(), "feed", feed);
                            Intent intent = new Intent(getContext(), SpectrometerScanActivity.class);
                            intent.putExtra("auto.action", false);
                            intent.putExtra("source", "scio_app_logo");
                            getActivity().startActivity(intent);
                            break;
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Darkness is one minus the weighted luma (0.299 R + 0.587 G + 0.114 B) divided by 255, and
     * alpha is ignored. For example, pure blue gives 1 - 0.114 = 0.886, which is dark; pure green
     * gives 1 - 0.587 = 0.413, which is light; exactly 0.5 counts as dark.
     */
    private boolean isColorDark(int color) {
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }
}
