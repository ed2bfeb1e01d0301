/*
 * Shows the result of one scan. It reads the applet's FeedModel from Repository, and the scan, the
 * facets and the mode flags from the launching intent. It then builds a view for each facet into
 * the content layout and inserts scan note, metadata and beta feedback facets where the rules call
 * for them. The facets map and the sharableViews list collect what was built, and
 * onActivityResult, onBackPressed, sharing and the click handlers read them back. Deleting,
 * scanning again and going back all end in finish with a result code for the caller, and finish
 * sends the pending analytics when online.
 */
package com.jalvotec.consumer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LabelButtonView;
import com.jalvotec.common.widgets.ShareHelper;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.demo.B2BConstants;
import com.jalvotec.consumer.factory.FacetFactory;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.BetaFeedbackFacetModel;
import com.jalvotec.consumer.model.BodyFatWeightFacetModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.InaccurateAnswerFacetModel;
import com.jalvotec.consumer.model.MetaDataFacetModel;
import com.jalvotec.consumer.model.QuestionFacetModel;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanNoteFacetModel;
import com.jalvotec.consumer.model.SkincareErrorFacetModel;
import com.jalvotec.consumer.model.SpectrumFacetModel;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.ShareUtils;
import com.jalvotec.consumer.widgets.BaseFacetView;
import com.jalvotec.consumer.widgets.GaugeFacetView;
import com.jalvotec.consumer.widgets.MetaDataFacetView;
import com.jalvotec.consumer.widgets.QuestionFacetView;
import com.jalvotec.consumer.widgets.ScaleFacetView;
import com.jalvotec.consumer.widgets.ScanNoteFacetView;
import com.jalvotec.consumer.widgets.SpectrumFacetView;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ResultsActivity extends BaseScioAwareActivity {
    /**
     * Logger tagged with the simple class name; it carries the calibration debug lines and the
     * missing-facet error.
     */
    private static final Logger logger = Logger
            .getLogger(ResultsActivity.class.getSimpleName()).setLogLevel(1);
    /**
     * Request code for FeedbackActivity; when it returns, onActivityResult clears the working and
     * loading state set by performFeedback.
     */
    private static final int FEEDBACK_REQUEST_CODE = 767;
    /**
     * Request code handed to ShareHelper.share; its result clears the working and loading state
     * the same way as the feedback code.
     */
    private static final int SHARE_REQUEST_CODE = 334;
    /**
     * Comes from the "record.model" extra; if it is null, initFacets logs the problem and finishes
     * the activity.
     */
    private FacetsModel facetsModel;
    /**
     * The scan being shown, from the "scan.model" extra. Request 1016 can replace it, request 1014
     * can rewrite its note and images, and it goes back to the caller in the delete and back
     * results.
     */
    private ScanModel scanModel;
    /**
     * When it is non-empty, each added facet view receives it through onSearchTerm.
     */
    private String searchTerm;
    /**
     * Keyed by facet type string, so a second facet of the same type overwrites the map entry
     * while both views stay in the layout. Results, back presses, the pills disclaimer check and
     * the inaccurate-answer click all look facets up here.
     */
    private Map<String, Pair<BaseFacetView, FacetModel>> facets = new HashMap<>();
    private ScaleFacetModel scaleFacetModel;
    private ScaleFacetView scaleFacetView;
    /**
     * Views rendered into the share image, in the order they were added; scan note and metadata
     * views are never added here.
     */
    private List<View> sharableViews = new ArrayList<>();
    /**
     * Set only when FacetFactory has no view for a QuestionFacet; a non-null model makes finish
     * send the novelty feedback event when online.
     */
    private QuestionFacetModel questionFacetModel = null;
    private QuestionFacetView questionFacetView = null;
    /**
     * Replaced by each addScanNoteFacet call, which first removes the previous note view from the
     * layout so only one note is shown.
     */
    private ScanNoteFacetModel scanNoteFacetModel = null;
    private ScanNoteFacetView scanNoteFacetView = null;
    /**
     * Read from "is.online", which defaults to true. False hides the scan button and skips the
     * Bluetooth and SCIO error views, the previous-scans menu item and the BI sending in finish.
     */
    private boolean isOnline;
    /**
     * Becomes true when the facets contain a ScanNoteFacet or addScanNoteFacet succeeds; from then
     * on no automatic note insertion happens.
     */
    protected boolean hasScanNoteFacet = false;
    /**
     * Non-null only when an ErrorFacet was added; handleShareButton and handleNoScio then hide the
     * share button.
     */
    private ErrorFacetModel errorFacetModel = null;
    /**
     * Holds the connection error views and serves as the Handler for the posted share runnables.
     */
    private LinearLayout additionalTop;
    /**
     * Changes only when the "multi.scan.mode" extra is present; it decides whether
     * startScanActivity launches the scan screen itself or returns the intent to the caller.
     */
    private boolean isMultiScanMode;
    /**
     * Ids of other scans changed in child screens; onBackPressed returns them under "other".
     */
    private List<Integer> otherAffected = new ArrayList<>();
    /**
     * The last GaugeFacet view added. Sharing waits for its animation, and the produce selector
     * event reads its value.
     */
    private GaugeFacetView gaugeFacet;
    /**
     * Loaded from AnalyticsPrefs in initAnalytics and overwritten by startScanActivity.
     * sendProduceSelectorBI stores it back for the next results screen.
     */
    private String generatedBy = null;
    private TextView txtScanTitle;

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // try to fetch feed object. finish if it is missing.
        FeedModel appletModel = (FeedModel) Repository.getInstance().get(this, "feed");
        // super.onCreate is still called before finish, because Android throws if an Activity
        // returns from onCreate without calling it.
        if (appletModel == null) {
            super.onCreate(savedInstanceState);
            LogglyProvider
                    .e("BUG!! feed object is null. cant continue. "
                            + ResultsActivity.class.getSimpleName());
            finish();
            return;
        }

        // The applet theme is applied before super.onCreate and setContentView so that the
        // inflated layout uses it.
        setTheme(AppletsConstants.getTheme(appletModel.getInternalName()));

        super.onCreate(savedInstanceState);
        ScanStorage storage = StorageManager.getStorage(this,
                ScanStorage.class);

        // Must come first: initAnalytics reads isOnline, and initFacets reads facetsModel and
        // scanModel.
        handleIntentParams();
        initAnalytics();
        setContentView(R.layout.activity_results);
        LinearLayout content = viewById(R.id.content);
        txtScanTitle = viewById(R.id.txtActivityTitle);
        additionalTop = viewById(R.id.additionalTop);
        // Runs after setContentView because it looks up the topLine view.
        setupTheme();
        // Generic title built from the applet title; handleBodyFat may replace it later for body
        // fat applets.
        txtScanTitle.setText(getString(R.string.result_title,appletModel.getTitle(this)));

        handleAppletImage();
        // Runs before the disclaimer, share and no-SCIO steps, because those read the facets map
        // and errorFacetModel that initFacets fills. It may call finish and return early while
        // onCreate carries on.
        initFacets(content);
        handlePillsDisclaimer(content);

        addContextualSettings();

        handleShareButton();
        handleNoScio();


        // Runs after the generic title is set so that the body fat titles win.
        handleBodyFat();
        initPoweredBy();
    }

    /**
     * Resets the per-visit analytics state: the previous-scans counters only when online, the
     * produce selector click flags always. It then loads the stored generated-by value for this
     * visit.
     */
    private void initAnalytics() {
        AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(this);
        if (isOnline) {
            analyticsPrefs.setPreviousScansNumberOfViewedScans(0);
            analyticsPrefs.setPreviousScansScanDeleted(false);
        }
        analyticsPrefs.setProduceSelectorScanLogClicked(0);
        analyticsPrefs.setProduceSelectorBrixIclicked(false);
        analyticsPrefs.setProduceSelectorViewAllClicked(false);
        analyticsPrefs.setProduceSelectorLocation(false);

        generatedBy = analyticsPrefs.getProduceSelectorGeneratedBy();
    }

    /**
     * Child-widget applets show their image in appletImage, with home_default_icon passed for both
     * fallback drawables.
     */
    private void handleAppletImage() {
        FeedModel appletModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if(appletModel.isChildWidget()){
            ImageView appletImageView = viewById(R.id.appletImage);
            ImageFetcher.fetch(this,appletModel.getImage(),appletImageView, R.drawable.home_default_icon, R.drawable.home_default_icon);

            appletImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For body fat applets, the title comes from the first stored "guest" attribute of this scan.
     * Boolean.valueOf is true only for "true" in any case, so "TRUE" gives the guest title, while
     * "yes" or no attribute gives the user title.
     */
    private void handleBodyFat() {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        if (AppletsConstants.isBodyFat(feedModel.getInternalName())) {
            ScanStorage storage = StorageManager.getStorage(this,ScanStorage.class);
            List<ScanAttributeModel> guestAttributes = storage
                    .getScanAttributes(this, scanModel.getFeedId(),
                            scanModel.getId(),
                            "guest");
            if (!guestAttributes.isEmpty()) {
                boolean isGuest = Boolean.valueOf(guestAttributes.get(0).getValue());
                if (isGuest) {
                    txtScanTitle.setText(R.string.result_body_fat_guest_title);
                } else {
                    txtScanTitle.setText(R.string.result_body_fat_user_title);
                }
            } else {
                txtScanTitle.setText(R.string.result_body_fat_user_title);
            }

            // The scan button is relabeled as scan again for body fat results.
            LabelButtonView btnScan = viewById(R.id.btnScan);
            btnScan.setText(R.string.body_fat_results_scan_again);
        }
    }

    /**
     * INVISIBLE keeps the buttons' layout space. Share is shown only when no ErrorFacet was found,
     * which overrides whatever visibility the layout set.
     */
    private void handleNoScio() {
        if (!isOnline) {
            viewById(R.id.btnScan).setVisibility(View.INVISIBLE);
        }
        if (errorFacetModel == null) {
            viewById(R.id.btnShare).setVisibility(View.VISIBLE);
        } else {
            viewById(R.id.btnShare).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The multi-scan flag is read as a Serializable and cast to Boolean. When that extra is
     * absent, isMultiScanMode stays false.
     */
    private void handleIntentParams() {
        searchTerm = getIntent().getStringExtra("search.term");
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");
        if (getIntent().getSerializableExtra("multi.scan.mode") != null) {
            isMultiScanMode = (Boolean) getIntent().getSerializableExtra(
                    "multi.scan.mode");
        }
        facetsModel = (FacetsModel) getIntent().getSerializableExtra(
                "record.model");
        isOnline = getIntent().getBooleanExtra("is.online", true);
    }

    /**
     * Only ever hides the share button; making it visible is left to handleNoScio, which runs
     * later in onCreate.
     */
    private void handleShareButton() {
        ImageButton shareButton = viewById(R.id.btnShare);
        if (errorFacetModel != null) {
            shareButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Menu items appear in the order they are added: the optional instructions, SCIO settings,
     * feedback, help with a divider, delete in red, and previous scans when online. The
     * instructions item needs info with a non-empty template and fields.
     */
    private void addContextualSettings() {
        final FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        FeedModel.Info info = feedModel.getInfo(this);
        if (info != null && !StringUtils.isEmpty(info.template)
                && !info.fields.isEmpty()) {
            final FeedModel.Info finalInfo = info;
            final ContextualSettingsItem instructionItem = new ContextualSettingsItem(
                    R.drawable.menu_icon_help,
                    getString(R.string.contexual_settings_scanning_instructions),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ResultsActivity.this,
                                    AppletInfoActivity.class);
                            // AppletInfoActivity gets the Info object and a title made of the
                            // applet title plus the info suffix, with its settings hidden.
                            intent.putExtra("scan.instruct", true);
                            intent.putExtra("show_settings", false);
                            intent.putExtra("info_text", finalInfo);
                            intent.putExtra("title_text",
                                    feedModel.getTitle(ResultsActivity.this)
                                            + " "
                                            + getString(R.string.info_text));
                            startActivity(intent);
                        }
                    });

            getTitleBarView().addContextualSettingsItem(instructionItem);
        }

        getTitleBarView().addContextualSettingsItem(
                ContextualSettingsFactory.getScioSettingsItem(this));
        getTitleBarView().addContextualSettingsItem(
                ContextualSettingsFactory.getFeedbackItem(this));
        ContextualSettingsItem helpSettingItem = ContextualSettingsFactory
                .getHelpMenuItem(this);
        helpSettingItem.isAddDivider = true;
        getTitleBarView().addContextualSettingsItem(helpSettingItem);

        ContextualSettingsItem deleteSettingItem = new ContextualSettingsItem(
                R.drawable.menu_icon_feedback,
                getString(R.string.contexual_settings_delete_scan),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Deletion runs only after the user confirms in the popup.
                        showMessagePopup(R.string.my_scans_delete_title, R.string.my_scans_delete_message, R.string.my_scans_delete_delete_button, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteScan();
                            }
                        },null,false);
                    }

                });
        deleteSettingItem.setTextColor(getResources().getColor(R.color.red));
        getTitleBarView().addContextualSettingsItem(deleteSettingItem);

        if (isOnline) {
            ContextualSettingsItem showPreviousScansItem = new ContextualSettingsItem(
                    R.drawable.menu_icon_feedback,
                    getString(R.string.contexual_settings_show_previuos_scans),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Started with request code 1014, so onActivityResult can apply the
                            // note and image edits, react to deletions and send the previous-scans
                            // event when it returns.
                            Intent prevousScansIntent = new Intent(
                                    ResultsActivity.this,
                                    MyScansActivity.class);
                            prevousScansIntent.putExtra("feed.id",
                                    feedModel.getId());
                            prevousScansIntent.putExtra("scan", scanModel);
                            startActivityForResult(prevousScansIntent,
                                    1014);
                        }

                    });
            getTitleBarView().addContextualSettingsItem(
                    showPreviousScansItem);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posting the dismiss broadcast to the title view's queue makes it run after onResume
        // returns rather than during it.
        txtScanTitle.post(new Runnable() {
            @Override
            public void run() {
                BasePopupWindow.broadcastDismiss(ResultsActivity.this, ResultsActivity.class.getSimpleName());
            }
        });

        // show bluetooth error when bluetooth is not usable
        if (isOnline) {
            // Checked on every resume while online; any status other than ALL_GOOD places the
            // Bluetooth error in additionalTop.
            BLEUtils.SupportStatus supportStatus = BLEUtils.isSupported(this);
            if (supportStatus != BLEUtils.SupportStatus.ALL_GOOD) {
                ScioConnectionUtils.showNoBlueToothError(this, additionalTop,
                        getPrefs().getBTDeviceName(),
                        SelectDeviceActivity.class);
            }
        }
    }

    /**
     * Every exit path passes through here: back, delete, scan again and the early finishes in
     * onCreate. Storage is dumped each time; the analytics run only when online. When onCreate
     * finishes because the feed is missing, isOnline is still its default false.
     */
    @Override
    public void finish() {
        StorageManager.getStorage(this, ScanStorage.class).dumpScans(this);
        if (isOnline) {
            sendProduceSelectorBI();
            if (questionFacetModel != null) {
                sendNoveltyFeedback(questionFacetView);
            }

        }
        super.finish();
    }

    /**
     * An empty record id means the scan has no server copy, so the local step runs at once.
     * Otherwise the server delete runs in the background, and the runnable runs only after a
     * successful response.
     */
    private void deleteScanFromServer(final String recordId, final Runnable runnable) {
        if (StringUtils.isEmpty(recordId)) {
            Timber.d("Record id is empty. not deleting from server. continue with runnable...");
            runnable.run();
            return;
        }
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_delete_scan_title)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).deleteScan(ResultsActivity.this.getApplicationContext(), recordId);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // A 404 counts as success, so a scan already missing on the server is still
                // deleted locally. A null response or any other failure shows the general error
                // and does not run the runnable.
                if (response == null || (!response.isSuccess() && response.getCode() != 404)) {
                    ErrorUtils.showGeneralError(ResultsActivity.this, ResultsActivity.this.getString(R.string.failed_to_delete_scan_title), null);
                    return;
                }
                // call runnable
                runnable.run();
            }

            @Override
            protected void onError(BaseServerResponse response) {
                super.onError(response);
                // After the base error handling, the working and loading state set by deleteScan
                // is cleared.
                ResultsActivity.this.getActivity().setWorking(false);
                ResultsActivity.this.getActivity().showLoading(false);
            }
        });

    }

    /**
     * Sequence: the server delete, then a background local delete, then a result of 1010 with the
     * deleted scan under "model" and finish.
     */
    protected void deleteScan() {
        setWorking(true);
        showLoading(true);
        deleteScanFromServer(scanModel.getRecordId(),new Runnable() {
            @Override
            public void run() {
                ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        ScanStorage storage = StorageManager.getStorage(ResultsActivity.this, ScanStorage.class);

                        // The guest flag is read before storage.deleteScan, while the scan's
                        // attributes can still be looked up by its feed and scan ids. It decides
                        // which body fat deletion counter goes up.
                        boolean isBodyFat = AppletsConstants.isBodyFat(((FeedModel) Repository.getInstance().get(ResultsActivity.this, "feed")).getInternalName());
                        boolean isGuest = false;
                        if (isBodyFat) {
                            List<ScanAttributeModel> guestAttributes = storage.getScanAttributes(ResultsActivity.this,
                                    scanModel.getFeedId(), scanModel.getId(), "guest");
                            if (!guestAttributes.isEmpty()) {
                                isGuest = Boolean.valueOf(guestAttributes.get(0).getValue());
                            }
                        }
                        storage.deleteScan(ResultsActivity.this, scanModel);

                        if (isBodyFat) {
                            AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(ResultsActivity.this);
                            if (!isGuest) {
                                analyticsPrefs.increment("body.fat.deleted.scans");
                            } else {
                                analyticsPrefs.increment("body.fat.guest.deleted.scans");
                            }
                        }
                        // Each "image" attribute value is treated as a file path, and the file is
                        // removed after the scan record.
                        if(scanModel.getAttributeModels().get("image")!=null){
                            if (!scanModel.getAttributeModels().get("image").isEmpty()) {
                                for(ScanAttributeModel scanAttributeModel : scanModel.getAttributeModels().get("image")){
                                    File f = new File(scanAttributeModel.getValue());
                                    f.delete();
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Intent data = new Intent();
                        data.putExtra("model", scanModel);
                        setResult(1010, data);
                        finish();
                    }
                });
            }
        });

    }

    /**
     * Only for the pills applet when a MainClassificationAttributesFacet was added. The disclaimer
     * goes in at index 0, above every facet, tinted with the applet theme at drawable alpha 38 of
     * 255, about 15 percent.
     */
    private void handlePillsDisclaimer(LinearLayout content) {
        final FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        if (AppletsConstants.isPills(feedModel.getInternalName())
                && facets
                .containsKey("MainClassificationAttributesFacet")) {
            View disclaimerView = getLayoutInflater().inflate(
                    R.layout.view_pills_results_disclaimer, null);
            disclaimerView.setBackgroundColor(Color.parseColor(feedModel
                    .getTheme()));
            Drawable background = disclaimerView.getBackground();
            background.setAlpha(38);

            content.addView(disclaimerView, 0);
        }
    }

    /**
     * The first pass over the facets only sets presence flags. This lets the second pass decide
     * where the scan note goes even when the deciding facet comes later in the list.
     */
    private void initFacets(LinearLayout content) {
        BaseFacetView facetView;
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (facetsModel == null) {
            LogglyProvider.e("facets in result activity are NULL! FATAL!");
            finish();
            return;
        }
        boolean hasTemperatureFacet = false, hasScanNoteFacetInModel = false,
                hasQuestionFacet = false;
        for (FacetModel facetModel : facetsModel.getFacets()) {
            if (facetModel.getType().equals("TemperatureDateFacet")
                    || facetModel.getType().equals("TemperatureFacet")) {
                hasTemperatureFacet = true;
            } else if (facetModel.getType().equals("QuestionFacet")) {
                hasQuestionFacet = true;
            } else if (facetModel.getType().equals("ScanNoteFacet")) {
                hasScanNoteFacetInModel = true;
            }
        }

        // The second pass builds and adds the views. A facet with no factory view is dropped,
        // unless it is a QuestionFacet, which gets a QuestionFacetView built here.
        for (FacetModel facetModel : facetsModel.getFacets()) {

            facetView = FacetFactory.getFacetView(this, facetModel);

            if (facetView == null) {
                if (facetModel.getType().equals("QuestionFacet")) {
                    facetView = new QuestionFacetView(this, scanModel);
                    questionFacetModel = (QuestionFacetModel) facetModel;
                    questionFacetView = (QuestionFacetView) facetView;
                    questionFacetView.setData((QuestionFacetModel) facetModel);
                } else {
                    continue;
                }
            }

            // Type-specific references are captured for later use: the scale view for share
            // timing, the error model to hide sharing, and the online flag pushed into the error
            // models.
            if (facetModel.getType().equals("ScaleFacet")) {
                scaleFacetView = (ScaleFacetView) facetView;
                scaleFacetModel = (ScaleFacetModel) facetModel;
            }
            if (facetModel.getType().equals("ErrorFacet")) {
                errorFacetModel = (ErrorFacetModel) facetModel;
                errorFacetModel.setOnline(isOnline);
            }

            if (facetModel.getType().equals("SkincareErrorFacet")) {
                SkincareErrorFacetModel skincareModel = (SkincareErrorFacetModel) facetModel;
                skincareModel.setOnline(isOnline);
            }

            // A ScanNoteFacet from the facets is filled from the scan: feed and scan ids, the
            // "image" list and the first "note" attribute, or null when there is none.
            if (facetModel.getType().equals("ScanNoteFacet")) {
                hasScanNoteFacet = true;
                scanNoteFacetModel = (ScanNoteFacetModel) facetModel;
                scanNoteFacetModel.setScanModel(scanModel);
                scanNoteFacetModel.setFeedId(scanModel.getFeedId());
                scanNoteFacetModel.setImages(scanModel.getAttributeModels().get(
                        "image"));
                List<ScanAttributeModel> scanNotes = scanModel
                        .getAttributeModels().get(
                                "note");
                scanNoteFacetModel
                        .setNote(scanNotes != null && !scanNotes.isEmpty() ? scanNotes
                                .get(0) : null);
                scanNoteFacetModel.setScanId(scanModel.getId());
                scanNoteFacetView = (ScanNoteFacetView) facetView;
            }

            // A body fat weight of -1.0f returns from the whole method. No later facet is added,
            // and the trailing scan note step is skipped.
            if (facetModel.getType().equals("BodyFatWeightFacet") && ((BodyFatWeightFacetModel) facetModel).getWeight() == -1.0f) {
                return;
            }

            // An empty reflectance array hides the spectrum view and fetches the data by record
            // id. The view is still added below, and loadSpectrum fills it and shows it when the
            // response arrives.
            if (facetModel.getType().equals("SpectrumFacet")) {
                SpectrumFacetModel spectrumFacetModel = (SpectrumFacetModel) facetModel;
                if (spectrumFacetModel.getSpectrumReflectance().length == 0) {
                    SpectrumFacetView spectrumFacetView = (SpectrumFacetView) facetView;
                    spectrumFacetView.setVisibility(View.GONE);
                    loadSpectrum(spectrumFacetModel, spectrumFacetView,
                            scanModel.getRecordId());
                }
            }

            if (facetView != null) {
                facetView.setData(facetModel);
                content.addView(facetView);
                // Each facet gets a map entry under its type; scan notes are left out of the share
                // image.
                facets.put(facetModel.getType(), new Pair<>(facetView, facetModel));
                if (!facetModel.getType().equals("ScanNoteFacet")) {
                    sharableViews.add(facetView);
                }

                // add note facet if needed
                if (!hasScanNoteFacet && !hasScanNoteFacetInModel) {
                    handleScanNoteFacet(content, hasTemperatureFacet,
                            hasQuestionFacet, facetModel);
                }

                // add metadata facet if needed
                if (facetModel.getType().equals("GaugeFacet")
                        && AppletsConstants.isProduceSelectorChild(feedModel
                        .getInternalName())) {
                    addMetaDataFacet(content);
                }

                if (!StringUtils.isEmpty(searchTerm)) {
                    facetView.onSearchTerm(searchTerm);
                }

                if (facetModel.getType().equals("GaugeFacet")) {
                    gaugeFacet = (GaugeFacetView) facetView;
                }

                // add beta feedback facets
                if (facetModel.getType().equals("MainEstimationAttributesFacet")) {
                    addBetaFeedbackFacet(content, feedModel);
                }

                if (facetModel.getType().equals("ScaleFacet")) {
                    addBetaFeedbackFacet(content, feedModel);
                }
                if (facetModel.getType().equals("RangesResults")) {
                    addBetaFeedbackFacet(content, feedModel);
                }
            } else {
                logger.e("Facet not found! " + facetModel.getType());
            }
        }

        // add note only if not discovered yet
        if (!hasScanNoteFacet) {
            if (isNeverAddScanNoteFacet()) {
                return;
            }
            addScanNoteFacet(content);
        }

    }

    /**
     * True only for the produce selector applet. It blocks only the trailing note in initFacets,
     * not the placement inside the loop.
     */
    private boolean isNeverAddScanNoteFacet() {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (AppletsConstants.isProduceSelector(feedModel.getInternalName())) {
            // never add scan note facet for this applet
            return true;
        }

        return false;
    }

    /**
     * Only feeds whose badge is BETA get the feedback facet. It is built by FacetFactory,
     * registered under its own type and included in the share image.
     */
    private void addBetaFeedbackFacet(LinearLayout content, FeedModel feedModel) {
        if (FeedModel.Badge.BETA == feedModel.getBadge()) {
            FacetModel betaModel = new BetaFeedbackFacetModel();
            BaseFacetView betaFacetView = FacetFactory.getFacetView(
                    getActivity(), betaModel);
            content.addView(betaFacetView);
            facets.put(betaModel.getType(), new Pair<>(betaFacetView,
                    betaModel));
            sharableViews.add(betaFacetView);
        }
    }

    /**
     * Decides whether the note goes right after the current facet. It does for temperature and
     * question facets, for spectrum only without a temperature facet, and for error only without a
     * question facet. Once addScanNoteFacet succeeds, hasScanNoteFacet stops initFacets from
     * calling here again.
     */
    private void handleScanNoteFacet(LinearLayout content,
                                     boolean hasTemperatureFacet, boolean hasQuestionFacet,
                                     FacetModel facetModel) {
        // add scan note facet after spectrum facet when there is no temperature facet
        if (facetModel.getType().equals("SpectrumFacet")
                && !hasTemperatureFacet) {
            addScanNoteFacet(content);
        } else if (facetModel.getType().equals("TemperatureFacet")
                || facetModel.getType().equals("TemperatureDateFacet")) {
            addScanNoteFacet(content);
        } else if (facetModel.getType().equals("ErrorFacet")
                && !hasQuestionFacet) {
            addScanNoteFacet(content);
        } else if (facetModel.getType().equals("QuestionFacet")) {
            addScanNoteFacet(content);
        }

    }

    /**
     * Without a scan there is nothing to attach, so hasScanNoteFacet stays false. Otherwise any
     * previous note view is removed, and a fresh model is built from the scan's ids, images and
     * first note.
     */
    private void addScanNoteFacet(LinearLayout content) {
        if (scanModel == null) {
            return;
        }
        if (scanNoteFacetView != null) {
            content.removeView(scanNoteFacetView);
        }

        scanNoteFacetModel = new ScanNoteFacetModel();
        scanNoteFacetModel.setScanModel(scanModel);
        scanNoteFacetModel.setFeedId(scanModel.getFeedId());
        scanNoteFacetModel.setImages(scanModel.getAttributeModels().get(
                "image"));
        List<ScanAttributeModel> scanNotes = scanModel.getAttributeModels()
                .get("note");
        scanNoteFacetModel
                .setNote(scanNotes != null && !scanNotes.isEmpty() ? scanNotes
                        .get(0) : null);
        scanNoteFacetModel.setScanId(scanModel.getId());
        scanNoteFacetView = new ScanNoteFacetView(this);
        scanNoteFacetView.setData(scanNoteFacetModel);
        // The info field shows the user's organization internal name from the stored prefs.
        scanNoteFacetView.setInfoFieldText(getPrefs().getUserModel().getOrganizationInternalName());
        content.addView(scanNoteFacetView);
        // Registered under "ScanNoteFacet", replacing any earlier entry, but never added to
        // sharableViews, so notes stay out of shared images.
        facets.put("ScanNoteFacet", new Pair<BaseFacetView, FacetModel>(
                scanNoteFacetView, scanNoteFacetModel));
        hasScanNoteFacet = true;
    }

    /**
     * Any earlier metadata view is removed first, so repeated calls leave one view in the layout.
     * hasBought is true when any "location" attribute is stored for the scan, and hasNote when its
     * first note has a non-empty value.
     */
    private void addMetaDataFacet(LinearLayout content) {
        if (scanModel == null) {
            return;
        }
        if (facets.get("TomatoMetaDataFacet") != null) {
            content.removeView(facets.get("TomatoMetaDataFacet").first);
        }

        MetaDataFacetModel facetModel = new MetaDataFacetModel();
        facetModel
                .setHasBought(!StorageManager
                        .getStorage(this, ScanStorage.class).getScanAttributes(
                                this, scanModel.getFeedId(),
                                scanModel.getId(),
                                "location")
                        .isEmpty());
        List<ScanAttributeModel> list = scanModel.getAttributeModels().get(
                "note");
        facetModel.setHasNote(list != null && !list.isEmpty()
                && !StringUtils.isEmpty(list.get(0).getValue()));
        MetaDataFacetView facetView = new MetaDataFacetView(this, scanModel);
        facetView.setData(facetModel);
        content.addView(facetView);

        facets.put("TomatoMetaDataFacet", new Pair<BaseFacetView, FacetModel>(
                facetView, facetModel));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to each facet view first, so activities started by facets get
        // their results whatever the request code.
        for (Pair<BaseFacetView, FacetModel> facet : facets.values()) {
            facet.first.onActivityResult(requestCode, resultCode, data);
        }

        // Request 1015 returns a list of changed scans; all their ids are recorded for the caller.
        if (requestCode == 1015
                && resultCode == Activity.RESULT_OK) {
            List<ScanModel> changed = (List<ScanModel>) data
                    .getSerializableExtra("changed");
            for (ScanModel scan : changed) {
                otherAffected.add(scan.getId());
            }
        }

        if (requestCode == 1016
                && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra("scan.model")) {
            ScanModel loadedScanModel = (ScanModel) data
                    .getSerializableExtra("scan.model");
            // The returned scan replaces the current one only when it equals it by
            // ScanModel.equals; otherwise its id is recorded as another affected scan.
            if (!loadedScanModel.equals(scanModel)) {
                otherAffected.add(loadedScanModel.getId());
            } else {
                scanModel = loadedScanModel;
            }
        } else if (requestCode == 1014
                || requestCode == 1014) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("note")) {
                // A missing "scan.id" reads as -1, so it never matches and -1 is recorded as
                // affected. For the current scan, the note list is rebuilt from the single
                // returned note, and the image list is replaced.
                if (scanModel.getId() == data.getIntExtra("scan.id", -1)) {

                    ScanAttributeModel note = (ScanAttributeModel) data
                            .getSerializableExtra("note");
                    if (note != null) {
                        List<ScanAttributeModel> list = new ArrayList<>();
                        list.add(note);
                        scanModel.getAttributeModels()
                                .put("note",
                                        list);
                    }
                    List<ScanAttributeModel> images = (List<ScanAttributeModel>) data
                            .getSerializableExtra("images");
                    scanModel
                            .getAttributeModels()
                            .put("image",
                                    images);
                } else {
                    otherAffected.add(data.getIntExtra("scan.id", -1));
                }
            }

            // A 1010 result from the previous-scans screen finishes this one, as does the stored
            // deleted flag while online. This branch returns without calling super.
            if (resultCode == 1010) {
                finish();
            }
            if (isOnline) {
                AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(this);
                if (analyticsPrefs.getPreviousScansScanDeleted()) {
                    finish();
                }
                sendPreviousScansBI();
            }
            return;
        } else if ((requestCode == SHARE_REQUEST_CODE || requestCode == FEEDBACK_REQUEST_CODE)) {
            setWorking(false);
            showLoading(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the previous-scans event from the applet title, the deleted flag and the viewed-scans
     * count. It then zeroes both counters so the next visit starts fresh.
     */
    private void sendPreviousScansBI() {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(this);

        BaseAnalyticsEvent event = new BaseAnalyticsEvent(
                "previous scans");
        event.setValue("applet_name", feedModel.getTitle(null));
        event.setValue("delete_last_scan",
                analyticsPrefs.getPreviousScansScanDeleted() ? "yes" : "no");
        event.setValue("num_of_viewed_scans",
                analyticsPrefs.getPreviousScansNumberOfViewedScans());

        analyticsPrefs.setPreviousScansNumberOfViewedScans(0);
        analyticsPrefs.setPreviousScansScanDeleted(false);

    }

    /**
     * While online, the hardware button starts an auto scan tagged "scio_button".
     */
    @Override
    public void onScioButton() {
        super.onScioButton();
        if (isOnline) {
            startScanActivity("scio_button", true);
        }
    }

    /**
     * While online, losing or never having the SCIO connection shows the no-SCIO error in
     * additionalTop; onScioConnected clears it again.
     */
    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();
        if (isOnline) {
            ScioConnectionUtils.showNoScioError(this, additionalTop,
                    getPrefs().getBTDeviceName(),
                    SelectDeviceActivity.class);
        }
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        if (isOnline) {
            ScioConnectionUtils.showNoScioError(this, additionalTop,
                    getPrefs().getBTDeviceName(),
                    SelectDeviceActivity.class);
        }
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        if (isOnline) {
            ScioConnectionUtils.resetErrorView(this, additionalTop);
        }
    }

    /**
     * Overridden with an empty body; this screen's menu comes from addContextualSettings during
     * onCreate.
     */
    @Override
    public void setupContextualSettings() {

    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnDelete: {
                // The delete button shows the same confirmation as the menu item before deleteScan
                // runs.
                showMessagePopup(R.string.my_scans_delete_title, R.string.my_scans_delete_message, R.string.my_scans_delete_delete_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteScan();
                    }
                },null,false);
                break;
            }
            case R.id.btnScan:
                startScanActivity("scan_another", false);
                break;
            case R.id.btnShare:
                startShareActivity();
                break;
            case R.id.txtFeedback:
                performFeedback();
                break;
            case R.id.txtInaccurateAnswer:
                Intent intent = new Intent(this, InaccurateAnswerActivity.class);
                // Assumes an InaccurateAnswerFacet is registered in facets, since its message is
                // read directly from the map entry.
                InaccurateAnswerFacetModel model = (InaccurateAnswerFacetModel) facets.get("InaccurateAnswerFacet").second;
                intent.putExtra("text", model.getMessage());
                startActivity(intent);
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    /**
     * Picks the result code: 1017 when the scan has a non-empty child algo, 1002 when calibration
     * is NO_NEED, and 1003 otherwise. A scan with a child algo gets 1017 whatever the calibration
     * status is.
     */
    protected void startScanActivity(String value, boolean autoScan) {

        int resultCode;

        if (scanModel != null
                && !StringUtils.isEmpty(scanModel.getChildAlgo())) {
            resultCode = 1017;
        } else if (isCalibrateNeeded() == CalibrateStatus.NO_NEED) {
            logger.d("CalibrateStatus: " + isCalibrateNeeded());
            resultCode = 1002;
        } else {
            logger.d("CalibrateStatus: setting result keep  "
                    + isCalibrateNeeded());
            resultCode = 1003;
        }

        // Set before finish, because finish calls sendProduceSelectorBI, which stores this value
        // for the next results screen.
        this.generatedBy = value;
        // In multi-scan mode the scan screen is started here: MultiScanActivity for auto scans,
        // ScanActivity otherwise. The result carries no data. In single mode the ScanActivity
        // intent is not started; it goes back as result data for the caller to launch.
        if (isMultiScanMode) {
            Intent intnet = null;
            if (autoScan) {
                intnet = new Intent(getApplicationContext(),
                        MultiScanActivity.class);
                intnet.putExtra("auto.action", true);
            } else {
                intnet = new Intent(getApplicationContext(), ScanActivity.class);
                intnet.putExtra("auto.action", false);
                intnet.putExtra("start_auto_scan", autoScan);
            }

            setResult(resultCode);
            startActivity(intnet);
        } else {
            Intent intnet = new Intent(getApplicationContext(), ScanActivity.class);
            intnet.putExtra("auto.action", true);
            intnet.putExtra("start_auto_scan", autoScan);
            setResult(resultCode, intnet);
        }

        finish();
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the feed theme string is not a color it
     * can parse.
     */
    private void setupTheme() {
        final FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        View relatedPart = viewById(R.id.topLine);
        relatedPart.setBackgroundColor(Color.parseColor(feedModel.getTheme()));
    }

    /**
     * The scroll view is captured on the UI thread in onPreExecute and written to feedback.png in
     * the background. FeedbackActivity then learns through "include.image" whether the write
     * succeeded.
     */
    private void performFeedback() {
        setWorking(true);
        showLoading(true);
        new SimpleAsyncTask<Boolean>() {
            Bitmap bmp;

            @Override
            protected void onPreExecute() {
                bmp = ViewUtils.scrollViewToBitmap((ScrollView) ResultsActivity.this.viewById(R.id.scroll));
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean res = ViewUtils.toBitmapFile(ResultsActivity.this.getApplicationContext(), bmp, "feedback.png");
                return res;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                Intent intent = new Intent(ResultsActivity.this.getActivity(),
                        FeedbackActivity.class);
                intent.putExtra("include.image", success);
                intent.putExtra("last.screen.name",
                        ResultsActivity.this.getActivity().getAnalyticsScreenName());
                intent.putExtra("analytics.from.screen", "results_screen_applet");
                ResultsActivity.this.startActivityForResult(intent, FEEDBACK_REQUEST_CODE);
            }
        }.execute();

    }

    /**
     * Waits for the gauge animation, or else the scale animation, to finish before rendering. If
     * it is still running, the check repeats every 1000 ms, so an animation ending at 1.5 s is
     * shared on the check at 2 s. The gauge is checked before the scale.
     */
    protected void startShareActivity() {
        if (sharableViews.isEmpty()) {
            logger.d("mainShareView is null. nothing to share.");
            return;
        }
        if (gaugeFacet != null) {
            if (gaugeFacet.isAnimationDone()) {
                startOldShareActivity();
            } else {
                setWorking(true);
                showLoading(true);
                additionalTop.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startShareActivity();
                        setWorking(false);
                        showLoading(false);
                    }
                }, 1000);

            }
        } else if (scaleFacetView != null) {
            if (scaleFacetView.isAnimationDone()) {
                startOldShareActivity();
            } else {
                setWorking(true);
                showLoading(true);
                additionalTop.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startShareActivity();
                        setWorking(false);
                        showLoading(false);
                    }
                }, 1000);

            }
        } else {
            startOldShareActivity();
        }
    }

    /**
     * On API 22 and later it returns early only when both permissions are denied; granting either
     * one lets sharing continue.
     */
    private void startOldShareActivity() {
        if (sharableViews.isEmpty()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // permissions are missing, nothing is shared
                return;
            }
        }
        setWorking(true);
        showLoading(true);
        // Rendering runs in a runnable posted to the UI thread, after the loading indicator call
        // has returned.
        additionalTop.post(new Runnable() {

            @Override
            public void run() {
                // The epoch milliseconds prefix gives each share its own file name.
                String localImageName = System.currentTimeMillis()
                        + "_share.png";
                final FeedModel feedModel = (FeedModel) Repository.getInstance().get(
                        ResultsActivity.this,
                        "feed");
                boolean bSaved;
                // The image builder is chosen by whether the top view is currently visible. Both
                // get the theme color and every sharable view in order.
                if (viewById(R.id.top).getVisibility() == View.VISIBLE) {
                    bSaved = ShareUtils.getOldShareImage(
                            ResultsActivity.this,
                            feedModel.getTheme(),
                            localImageName,
                            sharableViews
                                    .toArray(new View[sharableViews.size()]));
                } else {
                    bSaved = ShareUtils.getShareImageWithoutTop(
                            ResultsActivity.this,
                            feedModel.getTheme(),
                            localImageName,
                            sharableViews
                                    .toArray(new View[sharableViews.size()]));
                }

                setWorking(false);
                showLoading(false);
                if (!bSaved) {
                    logger.d("share failed.");
                    return;
                }

                // The file is resolved under Global.BASE_DIR with the name just passed to
                // ShareUtils.
                File shareFile = new File(Global.BASE_DIR, localImageName);

                // share message, followed by the organization site link if there is one
                String shareMessageString = getString(R.string.share_message_text);
                String siteLink = getPrefs().getUserModel().getOrganizationModel().getSiteUrl();
                if(siteLink!=null && !siteLink.isEmpty())
                    shareMessageString+="\n"+siteLink;

                // Picking an app counts a body fat share, guest or normal depending on the
                // "body.fat.guest.mode" pref, and then reports the app name. Dismissing reports
                // through the boolean overload.
                ShareHelper.share(ResultsActivity.this,"com.jalvotec.consumer" ,SHARE_REQUEST_CODE, shareFile, shareMessageString, new ShareHelper.OnShareListener() {
                    @Override
                    public void onShare(String shareApp) {
                        if (AppletsConstants.isBodyFat(feedModel.getInternalName())) {
                            AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(
                                    ResultsActivity.this);
                            if (getPrefs().get("body.fat.guest.mode", false)) {
                                analyticsPrefs.increment("body.fat.guest.shares");
                            } else {
                                analyticsPrefs.increment("body.fat.shares");
                            }

                        }
                        sendShareAnalytics(shareApp);

                    }

                    @Override
                    public void onNotShare() {
                        sendShareAnalytics(false);

                    }
                });
            }
        });
    }

    /**
     * Passes the flag on with an empty send_by value.
     */
    private void sendShareAnalytics(boolean canceled) {
        sendShareAnalytics(canceled, "");
    }

    /**
     * Passes true along with the chosen app name.
     */
    private void sendShareAnalytics(String send_by) {
        sendShareAnalytics(true, send_by);
    }

    /**
     * send_by is set only when the flag is true; is_sent is "send" for true and "canceled" for
     * false.
     */
    private void sendShareAnalytics(boolean canceled, String send_by) {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent(
                "Shared");
        if (canceled) {
            event.setValue("send_by", send_by);
        }
        event.setValue("applet_name", ((FeedModel) Repository.getInstance()
                .get(this, "feed")).getTitle(null));
        event.setValue("is_sent", canceled ? "send" : "canceled");
    }

    /**
     * The powered-by view is shown only for B2B builds.
     */
    private void initPoweredBy() {
        if (B2BConstants.isB2B(this)) {
            findViewById(R.id.powered).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only scans whose status equals 1 in produce selector child applets count. The scan history
     * length is the stored success count for the feed.
     */
    private void sendProduceSelectorBI() {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (scanModel != null
                && scanModel.getStatus() == 1
                && AppletsConstants.isProduceSelectorChild(feedModel
                .getInternalName())) {
            int successScanCount = StorageManager
                    .getStorage(this, ScanStorage.class).getSuccessScanCount(
                            this, scanModel.getFeedId());

            AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(this);

            BaseAnalyticsEvent event = new BaseAnalyticsEvent(
                    "Produce Selector Single Scan");
            event.setValue("produce_name",
                    feedModel.getTitle(null));
            event.setValue("generated_by",
                    analyticsPrefs.getProduceSelectorGeneratedBy());
            // Without a gauge, -666 is recorded and the absence is logged.
            if (gaugeFacet != null) {
                event.setValue("brix", gaugeFacet.getValue());
            } else {
                LogglyProvider
                        .e("gauge facet is missing from produce selector BI!!!");
                event.setValue("brix", "-666");
            }
            event.setValue("brix_i",
                    analyticsPrefs.getProduceSelectorBrixIclicked() ? "yes"
                            : "no");
            List<ScanAttributeModel> list = scanModel.getAttributeModels()
                    .get("note");
            boolean hasNote = list != null && !list.isEmpty()
                    && !StringUtils.isEmpty(list.get(0).getValue());
            event.setValue("note", hasNote ? "yes" : "no");
            List<ScanAttributeModel> picList = scanModel.getAttributeModels()
                    .get("image");
            boolean hasPic = picList != null && !picList.isEmpty()
                    && !StringUtils.isEmpty(picList.get(0).getValue());
            event.setValue("picture", hasPic ? "yes" : "no");
            event.setValue("scan_history_clicks",
                    analyticsPrefs.getProduceSelectorScanLogClicked());
            event.setValue("scan_history_length", successScanCount);
            event.setValue("view_all",
                    analyticsPrefs.getProduceSelectorViewAllClicked() ? "yes"
                            : "no");
            event.setValue("location",
                    analyticsPrefs.getProduceSelectorLocation() ? "added"
                            : "not_added");

            // The event above reads the stored value before this write. If initAnalytics loaded
            // "scio_button" and the user then tapped scan again, the event records "scio_button",
            // and "scan_another" is saved for the next screen.
            analyticsPrefs.setProduceSelectorGeneratedBy(generatedBy);
        }
    }

    private void sendNoveltyFeedback(QuestionFacetView questionFacetView) {
        sendNoveltyFeedbackBI(questionFacetView);
    }

    /**
     * Records the chosen answer and whether free text was entered: "empty" when the item string is
     * empty, otherwise "answered".
     */
    private void sendNoveltyFeedbackBI(QuestionFacetView questionFacetView) {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent(
                "Novelty_question");
        event.setValue("applet_name", ((FeedModel) Repository.getInstance()
                .get(this, "feed")).getTitle(null));
        event.setValue("answer", questionFacetView.getAnswer());

        event.setValue(
                "user_input",
                StringUtils
                        .isEmpty(questionFacetView.getItem()) ? "empty"
                        : "answered");
    }

    /**
     * Fetches the full scan by record id. Any exception is logged to Crashlytics and turned into a
     * null response.
     */
    private void loadSpectrum(final SpectrumFacetModel model,
                              final SpectrumFacetView facetView, final String recordId) {
        SimpleAsyncTask.execute(new CPAsyncTask(this, null) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                try {
                    return new ServerAPI(ConsumerModelParser.getInstance()).getScan(ResultsActivity.this, recordId);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return null;
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // The spectrum list is copied into a Float array of the same size, stored on the
                // model, bound to the view and made visible.
                AnalyzeResponseModel baseData = (AnalyzeResponseModel) response.getModel();
                Float[] tmp = new Float[baseData.getSpectrum().size()];
                model.setSpectrumReflectance(baseData.getSpectrum().toArray(tmp));
                facetView.setData(model);
                facetView.setVisibility(View.VISIBLE);
            }

            // The empty override means the base post-execute handling does not run for this task.
            @Override
            protected void onPostExecute() {

            }

            @Override
            protected void onErrorsDialogDismissed() {
                super.onErrorsDialogDismissed();
            }

            @Override
            protected void onError(BaseServerResponse response) {
                super.onError(response);
            }

            // Connection errors are ignored silently, and failures skip the base handling when the
            // response is null or timed out; in those cases the spectrum view stays hidden.
            @Override
            protected void onConnectionError() {
            }

            @Override
            protected void onFail(BaseServerResponse response) {
                if (response != null && !response.isTimeOut()) {
                    super.onFail(response);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When the app's first activity is ScanActivity, back finishes with 1003 instead of the
        // scan result.
        if (isScanActivityIsTheFirstActivity()) {
            setResult(1003);
            finish();
            return;
        }

        // With a scan, the result 1009 carries the scan and the affected ids list as a
        // Serializable. Without one, each facet view gets the back press before the default
        // handling.
        if (scanModel != null) {
            Intent result = new Intent();
            result.putExtra("model", scanModel);
            result.putExtra("other", (Serializable) otherAffected);
            setResult(1009, result);
            finish();
        } else {
            for (Pair<BaseFacetView, FacetModel> facetView : facets.values()) {
                facetView.first.onBackPressed();
            }
            super.onBackPressed();
        }
    }

    /**
     * Compares the class name of the initial app intent's component with ScanActivity.
     */
    private boolean isScanActivityIsTheFirstActivity() {
        Intent initialIntent = AppletsConstants.getInitialAppActivity(this, true);
        return initialIntent.getComponent().getClassName().equals(ScanActivity.class.getName());
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }
}
