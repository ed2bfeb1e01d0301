/*
 * Shows the results screen for one scan handed in through the launching intent. onCreate reads the
 * intent, themes itself from the feed held in the Repository, then fills the content container
 * with a tagging-attributes facet (only when user tagging exists) and a note and images facet.
 * Title-bar entries and buttons lead to deleting the scan on a background task, opening the
 * previous-scans list, or starting a new scan, and each exit sets a numeric result code before
 * finishing so the caller can react. The shared scanModel is read by every path and may have its
 * note and images replaced by data returned from the previous-scans screen.
 */
package com.jalvotec.consumer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanNoteFacetModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.widgets.ScanAttributesFacetModel;
import com.jalvotec.consumer.widgets.ScanAttributesFacetView;
import com.jalvotec.consumer.widgets.ScanNoteFacetView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Most helpers dereference scanModel without a null check, so the launching intent must carry a
 * "scan.model" extra.
 */
public class OfflineResultsActivity extends BaseScioAwareActivity {

    private static final Logger logger = Logger.getLogger(OfflineResultsActivity.class.getSimpleName()).setLogLevel(1);

    private ScanAttributesFacetView scanAttributesFacetView;
    /**
     * Both note fields are always filled by addScanNoteFacet during onCreate, so onActivityResult
     * forwards to the view without a null check.
     */
    private ScanNoteFacetModel scanNoteFacetModel = null;
    private ScanNoteFacetView scanNoteFacetView = null;
    private ScanModel scanModel;
    private ImageView appletImage;
    /**
     * Replaced in onCreate by the "user_tagging" entry, which can be null when the scan has no
     * such key; addScanAttributes checks for both null and empty.
     */
    private List<ScanAttributeModel> scanAttributes = new ArrayList<ScanAttributeModel>();
    private LinearLayout newScan;
    private LinearLayout additionalTop;
    private boolean isMultiScanMode;
    /**
     * When false, onCreate skips the analytics reset, no previous-scans menu entry is added, and
     * returning from that list sends no analytics.
     */
    private boolean isOnline = true;
    /**
     * Results for these two codes only clear the working and loading state in onActivityResult.
     */
    private static final int FEEDBACK_REQUEST_CODE = 767;
    private static final int SHARE_REQUEST_CODE = 334;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The feed must already be stored under "feed" before launch, since its internal name is
        // read without a null check.
        FeedModel currentFeed = (FeedModel) Repository.getInstance().get(this, "feed");
        // Setting theme by context from current feed, before the activity write his hierarchy
        setTheme(AppletsConstants.getTheme(currentFeed.getInternalName()));
        super.onCreate(savedInstanceState);
        getTitleBarView().getLogo().setVisibility(View.GONE);

        // Must run before any use of scanModel or isOnline below.
        handleIntentParams();

        if (isOnline) {
            // reset previous scans statistics
            AnalyticsPrefs prefs = new AnalyticsPrefs(this);
            prefs.setPreviousScansNumberOfViewedScans(0);
            prefs.setPreviousScansScanDeleted(false);
        }

        // A null result here simply means no attributes facet is added.
        scanAttributes = scanModel.getAttributeModels().get("user_tagging");

        setContentView(R.layout.activity_offline_results);
        LinearLayout attributesContainer = (LinearLayout) viewById(R.id.content);
        appletImage = (ImageView) viewById(R.id.appletImage);

        getTitleBarView().setTitle("Scan " + currentFeed.getTitle(this));

        // Order matters: the attributes facet lands above the note facet because both are appended
        // to the same container.
        addScanAttributes(attributesContainer);
        addScanNoteFacet(attributesContainer);
        addContextualSettings();

        // scale sample image size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Example: on a 1920-pixel-high display the sample image gets 576 pixels.
        final int height = displaymetrics.heightPixels;
        final ImageView img_sample = (ImageView) findViewById(R.id.samples_ziplock_background); //"Sample Bag" Image
        ViewGroup.LayoutParams lp = img_sample.getLayoutParams();
        lp.height = (int) (height * 0.3); // IMG screen scale 30%
        // The layout params are changed in place, so a new layout pass is requested to apply the
        // height.
        img_sample.requestLayout();
    }



    /**
     * Builds the tagging facet from the whole scan model, not from the list checked here; with no
     * tagging attributes the view stays null.
     */
    private void addScanAttributes(LinearLayout attributesContainer) {
        if (scanAttributes != null && !scanAttributes.isEmpty()) {
            ScanAttributesFacetModel scanAttributesFacetModel = new ScanAttributesFacetModel();
            scanAttributesFacetModel.setScanModel(scanModel);
            scanAttributesFacetView = new ScanAttributesFacetView(this);
            scanAttributesFacetView.setData(scanAttributesFacetModel);
            attributesContainer.addView(scanAttributesFacetView);
        }
    }

    private void handleIntentParams() {
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");
        isOnline = getIntent().getBooleanExtra("is.online", true);

        // The extra is read as a Serializable and unboxed; when absent the flag keeps its default
        // of false.
        if (getIntent().getSerializableExtra("multi.scan.mode") != null)
            isMultiScanMode = (Boolean) getIntent().getSerializableExtra("multi.scan.mode");
    }



    /**
     * initializing the action bar options
     */
    private void addContextualSettings() {
        // option : 'Scio Settings'
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getScioSettingsItem(this));
        // option : 'Feedback'
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this));
        // option : 'Help'
        ContextualSettingsItem helpItem = ContextualSettingsFactory.getHelpMenuItem(this);
        // Draws a divider after the help entry, separating it from the delete entry added next.
        helpItem.isAddDivider = true;
        getTitleBarView().addContextualSettingsItem(helpItem);
        // option : 'delete scan'
        ContextualSettingsItem deleteScan = new ContextualSettingsItem(
                R.drawable.menu_icon_feedback,
                getString(R.string.contexual_settings_delete_scan),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion runs only from the popup's confirm button; the other listener
                        // is null.
                        showMessagePopup(R.string.my_scans_delete_title, R.string.my_scans_delete_message,
                                R.string.my_scans_delete_delete_button,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteScan();
                                    }
                                },
                                null, false
                        );
                    }
                }
        );
        deleteScan.setTextColor(getResources().getColor(R.color.red));
        getTitleBarView().addContextualSettingsItem(deleteScan);

        if (isOnline) {
            // option : 'show previous scan'
            ContextualSettingsItem showPreviousScanOption = new ContextualSettingsItem(
                    R.drawable.menu_icon_feedback,
                    getString(R.string.contexual_settings_show_previuos_scans),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(OfflineResultsActivity.this, MyScansActivity.class);
                            FeedModel currFeed = ((FeedModel)Repository.getInstance().get(OfflineResultsActivity.this, "feed"));
                            intent.putExtra("feed.id",  currFeed.getId());
                            intent.putExtra("scan", scanModel);
                            // The result comes back to onActivityResult under request code 1014.
                            startActivityForResult(intent, 1014);
                        }
                    }
            );
            getTitleBarView().addContextualSettingsItem(showPreviousScanOption);
        }
    }

    /**
     * Delete scan and its images from the storage, then finish with a result
     */
    private void deleteScan() {
        // The busy state is never cleared here because the task ends by finishing the activity.
        setWorking(true);
        showLoading(true);
        ServerAsyncTask.execute(new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread; the stored scan record is removed before its image
                // files.
                ScanStorage scanCacheStorage = StorageManager.getStorage(OfflineResultsActivity.this,  ScanStorage.class);
                scanCacheStorage.deleteScan(OfflineResultsActivity.this, scanModel);

                List<ScanAttributeModel> images =  scanModel.getAttributeModels().get("image");
                // Each image attribute's value is used as a file path; the boolean result of
                // delete is ignored.
                if (!(images == null || images.isEmpty())) {
                    for (ScanAttributeModel imageModel : images) {
                        (new File(imageModel.getValue())).delete();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // notify the caller to update
                Intent data = new Intent();
                data.putExtra("model", scanModel);
                // Result code 1010 with the model lets the caller drop the scan; finish runs on
                // the main thread after the background work.
                setResult(1010, data);
                finish();

            }
        });
    }

    private void addScanNoteFacet(LinearLayout layout) {
        this.scanNoteFacetModel = new ScanNoteFacetModel();
        scanNoteFacetModel.setScanModel(scanModel);
        scanNoteFacetModel.setFeedId(scanModel.getFeedId());
        List<ScanAttributeModel> images =  scanModel.getAttributeModels().get("image");
        scanNoteFacetModel.setImages(images);
        List<ScanAttributeModel> list_note = scanModel.getAttributeModels().get("note");
        // Only the first note is shown; a missing or empty note list gives the facet a null note.
        ScanAttributeModel note =(list_note == null || list_note.isEmpty()) ? null : list_note.get(0);
        scanNoteFacetModel.setNote(note);
        scanNoteFacetModel.setScanId(scanModel.getId());
        this.scanNoteFacetView = new ScanNoteFacetView(this);
        this.scanNoteFacetView.setData(scanNoteFacetModel);
        // The info field shows the organization internal name of the user from the preferences.
        this.scanNoteFacetView.setInfoFieldText(getPrefs().getUserModel().getOrganizationInternalName());
        this.scanNoteFacetView.setInfoTextVisibility();
        layout.addView(this.scanNoteFacetView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both facets see every result first, whatever the request code, so each can handle its
        // own requests.
        this.scanNoteFacetView.onActivityResult(requestCode, resultCode, data);
        // the attributes view exists only when the scan has user tagging attributes
        if (this.scanAttributesFacetView != null) {
            this.scanAttributesFacetView.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case 1014: {
                // The note is merged only when the returned scan id equals this scan's id; a
                // missing id reads as -1.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("note")
                        && scanModel.getId() == data.getIntExtra("scan.id", -1)) {
                    ScanAttributeModel model = (ScanAttributeModel) data.getSerializableExtra("note");
                    List<ScanAttributeModel> notes = new ArrayList<ScanAttributeModel>();
                    notes.add(model);
                    // Any earlier notes are replaced by a single-element list holding the returned
                    // note.
                    scanModel.getAttributeModels().put("note", notes);
                    List<ScanAttributeModel> images =  (List<ScanAttributeModel>) data.getSerializableExtra("images");
                    // The image list is replaced with whatever the "images" extra holds, including
                    // null when it is absent.
                    scanModel.getAttributeModels().put("image", images);
                }
            }
        }

        switch (requestCode) {
            case 1014: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.hasExtra("note")) {
                        if (scanModel.getId() == data.getIntExtra("scan.id", -1)) {
                            ScanAttributeModel model = (ScanAttributeModel) data.getSerializableExtra("note");
                            List<ScanAttributeModel> notes = new ArrayList<ScanAttributeModel>();
                            notes.add(model);
                            scanModel.getAttributeModels().put("note", notes);
                            List<ScanAttributeModel> images = (List<ScanAttributeModel>) data.getSerializableExtra("images");
                            scanModel.getAttributeModels().put("image", images);
                        }
                    }
                }

                // A 1010 result, the same code deleteScan sets, closes this screen as well.
                if (resultCode == 1010) {
                    finish();
                }

                if (isOnline) {
                    AnalyticsPrefs prefs = new AnalyticsPrefs(this);
                    // if the user has deleted the scan - return from this activity
                    if (prefs.getPreviousScansScanDeleted()) {
                        finish();
                    }

                    sendPreviousScansBI();
                }

                // Returning here means super.onActivityResult is not called for request 1014.
                return;
            }

            case SHARE_REQUEST_CODE:
            case FEEDBACK_REQUEST_CODE: {
                // Clears the busy state for these requests before the call falls through to the
                // superclass.
                setWorking(false);
                showLoading(false);
                break;
            }
        }

        // Reached for every request code except 1014.
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onScioButton() {
        // The hardware button starts a scan with auto start, unlike the scan button, which passes
        // false.
        super.onScioButton();
        // 'auto start scan'
        startScanActivity(true);
    }

    /**
     * Left empty; the menu is built by addContextualSettings from onCreate.
     */
    @Override
    public void setupContextualSettings() {

    }

    @Override
    public void clickHandler(View v) {
        // Dispatches by view id; ids not listed go to the superclass handler.
        switch (v.getId()) {
            case R.id.btnScan: {
                startScanActivity(false);
                break;
            }
            case R.id.btnClose: {
                onBackPressed();
                break;
            }
            // Same confirmation flow as the delete menu entry.
            case R.id.btnDelete: {
                showMessagePopup(
                        R.string.my_scans_delete_title, R.string.my_scans_delete_message,
                        R.string.my_scans_delete_delete_button,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteScan();
                            }
                        },
                        null, false
                );
                break;
            }
            default:
                super.clickHandler(v);
        }
    }

    /**
     * Picks a result code, then either starts a scan activity itself or hands the intent to the
     * caller, and always finishes.
     */
    private void startScanActivity(boolean autoScan) {
        // the result code depends on the scan algorithm and on whether calibration is needed
        int responseCode;
        // Example: an empty child algorithm with no calibration needed gives 1002, one needing
        // calibration gives 1003, and any non-empty child algorithm gives 1017 without checking
        // calibration.
        if (StringUtils.isEmpty(scanModel.getChildAlgo())) {
            if (isCalibrateNeeded() == CalibrateStatus.NO_NEED) {
                logger.d("CalibrateStatus: " + isCalibrateNeeded());
                responseCode = 1002;
            } else {
                logger.d("CalibrateStatus: setting result keep  " + isCalibrateNeeded());
                responseCode = 1003;
            }
        } else {
            responseCode = 1017;
        }

        Intent intent;
        // In multi-scan mode this activity starts the next screen itself and sets the result code
        // without data; auto scan picks MultiScanActivity, otherwise ScanActivity.
        if (isMultiScanMode) {
            if (autoScan) {
                intent = new Intent(getApplicationContext(), MultiScanActivity.class);
                intent.putExtra("auto.action", true);
            } else {
                intent = new Intent(getApplicationContext(), ScanActivity.class);
                intent.putExtra("auto.action", false);
                intent.putExtra("start_auto_scan", autoScan);
            }

            setResult(responseCode);
            startActivity(intent);
        } else {
            // Outside multi-scan mode nothing is started here; the intent only travels back to the
            // caller as result data.
            intent = new Intent(getApplicationContext(), ScanActivity.class);
            intent.putExtra("auto.action", true);
            intent.putExtra("start_auto_scan", autoScan);
            setResult(responseCode, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Result code 1009 carries the possibly updated model back so the caller can refresh;
        // without a model the default back behavior applies.
        if (scanModel != null) {
            Intent data = new Intent();
            data.putExtra("model", scanModel);
            setResult(1009, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a "previous scans" event from the feed title and the two counters in AnalyticsPrefs.
     */
    private void sendPreviousScansBI() {
        AnalyticsPrefs prefs = new AnalyticsPrefs(this);
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("previous scans");
        event.setValue("applet_name", ((FeedModel) Repository.getInstance().get(this, "feed")).getTitle(null));
        event.setValue("delete_last_scan", prefs.getPreviousScansScanDeleted() ? "yes" : "no");
        event.setValue("num_of_viewed_scans", prefs.getPreviousScansNumberOfViewedScans());
        // reset the BI analytics parameters
        prefs.setPreviousScansNumberOfViewedScans(0);
        prefs.setPreviousScansScanDeleted(false);
    }


}
