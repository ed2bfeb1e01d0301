package com.jalvotec.consumer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.sciosettings.CalibrateActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.adapters.BaseAdapter;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.applets.AppletsFacetsModelManipulatorManager;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.config.DemoDataConfig;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.demo.DemoConstants;
import com.jalvotec.consumer.demo.DemoFacetsModelManipulatorManager;
import com.jalvotec.consumer.demo.DolphinAlgoScanManipulations;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanResultModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.popups.ScanSummaryPopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.BackgroundIntentService;
import com.jalvotec.consumer.services.LastLocationService;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.BodyFatUtils;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.utils.Utils;
import com.jalvotec.consumer.widgets.ScanAttributesFacetModel;
import com.jalvotec.consumer.widgets.ScanButtonModule;
import com.jalvotec.consumer.widgets.ScioVideoView;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MultiScanActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(MultiScanActivity.class).setLogLevel(1);

    private static final int SCAN_INSTRUCTION_SCROLL_DURATION_ON_CLICK = 500;
    private static final String BODY_START_TAG = "<body>";
    private static final String BODY_END_TAG = "</body>";
    /**
     * Resource ids that changeProcessText shows one after another, two seconds apart, while a
     * single scan is sampled and analyzed; the one-entry array below is used by the consecutive
     * and repeated modes, which show only the sampling text.
     */
    private static final int[] PROCESS_TEXT = {
            R.string.process_sampling,
            R.string.process_create_spectrum,
            R.string.process_analyze};

    private static final int[] PROCESS_TEXT_WITHOUT_ANALYZE = {
            R.string.process_sampling};

    private static final String TEXT_HTML_CHARSET = "text/html";
    private static final String TEXT_HTML_CHARSET_UTF_8 = TEXT_HTML_CHARSET + "; charset=UTF-8";
    /**
     * Base URL for the instructions HTML, so relative references in the feed's template resolve
     * against the app's bundled asset fonts folder.
     */
    private static final String BASE_URL = "file:///android_asset/fonts/";
    private static final String TAG = MultiScanActivity.class.getSimpleName();
    /**
     * How many entries of the current text array changeProcessText has already shown; each scan
     * path sets it to 0 before starting the chain.
     */
    private int processTextIndex = 0;

    /**
     * Latest analysis result after the demo and applet manipulators ran; written by the analysis
     * threads and by the merge step, and read on the UI thread by startResultActivity and the
     * result analytics event.
     */
    protected FacetsModel responseFacetModel;
    /**
     * When set, the next consecutive-scan success re-sends this existing scan instead of creating
     * a new child, and numberOfScans is not incremented.
     */
    private ScanModel rescanModel;
    private ScioVideoView scanVideo;
    private ImageView scanInstructionsArrow;
    private LinearLayout additionalTop;
    private MessagePopup messagePopup;
    private WebView scanInstructionsContent;
    private ScanSummaryPopup scanSummaryPopup;
    private TextView txtScanTitle;
    private TextView txtProcessText;
    private TextView scanCounterTextView;
    private ProgressBar multiScanProgressView;
    private TextView numberOfScansTextView;
    /**
     * Child indexes of the view flipper, passed to switchDisplayView.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_SCAN = 1;
    private ViewFlipper viewFlipper;
    private ImageView spinner;
    private AnimationDrawable spinnerAnimation;
    private TextView counterTipTitleTextView;
    private TextView counterTipMessageTextView;
    private ListView scansList;
    private TextView verifiedCounterTextView;
    private TextView verifiedCounterTargetTextView;
    private RelativeLayout noConnectionHeader;
    private Button scanButton;

    /**
     * Registered in onStart and removed in onStop, so record updates only reach the screen while
     * it is visible; for consecutive feeds onResume then redraws the counters from scanModels.
     */
    private BroadcastReceiver scanUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("received update from server!");
            // A broadcast without the extra reads as false, which marks the connection as poor and
            // so makes isNetworkConnected return false until a later update says otherwise.
            poorConnection = !intent.getBooleanExtra("isConnected", false);
            // isNetworkConnected already folds in the poorConnection value set on the line above,
            // so the header is hidden only when the broadcast reported a good connection and the
            // system has a network.
            if (isNetworkConnected()) {
                showHeader(false);
            }
            handleRecordUpdate(intent);
        }
    };
    private ListAdapter scanListAdapter;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * A single worker thread, so the analyses of a repeated series run one at a time in the order
     * their samples arrived; shut down in onDestroy.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Tagging attributes from the launching intent; prepareRequest sends them with every scan, and
     * the parent scan stores them when a batch is analyzed or left pending.
     */
    private List<ScanAttributeModel> scanAttributes = new ArrayList<>();
    /**
     * Set when doScan runs with the device disconnected, and by the 1002 result branch;
     * onScioConnected clears it and starts the scan once the device connects.
     */
    private boolean scanOnConnect = false;
    private Animation slideInLeftAnimation;
    private Animation slideOutRightAnimation;
    private boolean isViewedInstruction = false;
    /**
     * Reported as error_type in the Scanned analytics event; each analysis resets it to "none" and
     * the error branches overwrite it.
     */
    private String errorType = "none";
    /**
     * Optional photo passed by the launching intent; when present, prepareRequest attaches it to
     * every request.
     */
    private Uri imageFileUri;
    /**
     * Read from the launching intent; onResume clears it just before starting the automatic scan,
     * so the auto scan runs once per launch.
     */
    private boolean isAutoScan = false;
    /**
     * Set while CalibrateActivity is open from a scan attempt, so repeated scan triggers don't
     * open it again; any onActivityResult clears it.
     */
    private boolean isCalibrating = false;
    /**
     * Forces isNetworkConnected to false even when the system reports a network; set from
     * record-update broadcasts and from the outcome of each consecutive-scan upload.
     */
    private boolean poorConnection = false;
    /**
     * Set when the analyze button is pressed; finish() skips cleanUpScans when it is true, so a
     * batch sent for analysis or left pending stays stored.
     */
    private boolean analyzeParentSelected = false;
    /**
     * onScioButton uses tryLock, so a device-button press that arrives while another press is
     * being handled is dropped rather than queued.
     */
    private Lock scanLock = new ReentrantLock();
    /**
     * Separate from the framework's isFinishing() method, which onResume also calls; this field is
     * set only by finish() and gates calibration and auto scan in onResume.
     */
    private boolean isFinishing = false;
    /**
     * Set by startCalibrate and never cleared in this class, so onResume opens calibration by
     * itself at most once per activity instance.
     */
    private boolean isCalibrationStarted = false;
    /**
     * Fetched once when the instance is built, before onCreate runs; isSaveScan and
     * handleBodyFatAnalytics fetch the feed again from the repository instead of using this field.
     */
    private FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
    /**
     * Request id of the latest server response, copied into the Scanned event.
     */
    private String xRequestId;
    /**
     * serverTime and scanTime each first hold a start timestamp and are then overwritten with the
     * elapsed milliseconds; both go into the Scanned event.
     */
    private long serverTime;
    private long scanTime;
    /**
     * True for scans started from the on-screen button and false for the device button; reported
     * as the button value of the Scanned event.
     */
    private boolean scanFromAppButton;
    /**
     * Parent row of the current consecutive-scan batch; created in setupUI and again for result
     * code 1017, and its id becomes the parent id of every child scan.
     */
    private ScanModel parentScanModel;
    /**
     * Facets collected for merging in the repeated mode; consecutive uploads also add each result
     * that has no error facet.
     */
    private List<FacetsModel> scanResults = new ArrayList<>();
    private ScanStorage scanStorage;
    /**
     * Target length of a repeated series; performScan reloads it from prefs before each series.
     */
    private int numberOfDolphinScans = 5;
    /**
     * Cleared by any device error, calibration request, failed analysis or onDestroy; queued
     * analyses then return at once and no further scan of the series is scheduled.
     */
    private boolean isDolphinScansOk = true;
    /**
     * Scans taken in the current consecutive batch or repeated series, shown in the scan counter;
     * resetScreen(true) sets it back to 0.
     */
    private int numberOfScans = 0;
    /**
     * Child scans of the current batch in the order they were taken; the list adapter reads this
     * list directly and shows it newest first.
     */
    private List<ScanModel> scanModels = new ArrayList<>();
    private boolean iProduceSelector = false;
    private boolean isGuestScan = false;
    private ScanModel scanModel;
    /**
     * Random id shared by the parent and every child scan of a batch; it survives recreation
     * through the saved state, becomes null in onResume for feeds without consecutive scans, and
     * is regenerated for result code 1017.
     */
    private String batchId = UUID.randomUUID().toString();

    public ScanModel getScanModel() {
        return scanModel;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null id is left out of the bundle, so restoring reads the null default.
        if (batchId != null) {
            outState.putString("batchId", batchId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        // The framework calls this after onStart, so this value replaces the one onCreate already
        // read from the same bundle; a missing key yields null.
        this.batchId = inState.getString("batchId", null); // Gets the already generated UUID for this batch.
    }

    @Override
    protected void onCreate(Bundle onCreate) {
        // When the theme setup reports true, onCreate stops before super.onCreate and none of the
        // screen setup below runs.
        if (setupTheme(onCreate)) {
            return;
        }

        super.onCreate(onCreate);

        if (onCreate != null) {
            // Uses the current id as the default, so a fresh launch keeps the UUID created with
            // the instance.
            batchId = onCreate.getString("batchId", batchId);
        }

        // DB
        scanStorage = StorageManager.getStorage(getApplicationContext(), ScanStorage.class);

        // Started early so prepareRequest can read a last known location when the first scan is
        // sent; stopped in onDestroy.
        LastLocationService.requestUpdate(this);

        setContentView(R.layout.activity_multiscan);

        // Must run before setupUI, which reads isAutoScan to decide whether to show the
        // in-progress overlay at once.
        setupIntentParameters();

        setupUI();

        // Always true in this class; subclasses can override the check to skip the WebView
        // instructions.
        if (isSetupScanInstructions()) {
            setupScanInstructions();
        }


        setupTitleBar();

        // analyticsPrefs is created only here, and the scan paths and analytics reports all use
        // it.
        setupAnalytics();

    }




    @Override
    protected void onResume() {
        super.onResume();

        // This is the framework method, true once finish() has been called; the field of the same
        // name is checked further down.
        if (isFinishing()) {
            return;
        }

        // A missing or unusable Bluetooth stack shows the error bar and disables the button, but
        // the rest of onResume still runs.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);

            scanButton.setEnabled(false);
        }

        // Calibration is opened here only when the device needs it, no auto scan was requested and
        // this instance never opened it before; returning skips the auto scan and the counter
        // refresh.
        if (!isCalibrationStarted && !isFinishing
                && isCalibrateNeeded() != CalibrateStatus.NO_NEED && !isAutoScan) {
            startCalibrate();

            log.d("startCalibrate onResume" + isCalibrateNeeded());
            return;
        }

        if (isAutoScan && !isFinishing) {
            // The scan is blocked only when both location permissions are missing on Android 6 and
            // later; either one is enough to continue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
                scanButton.setEnabled(false);
            } else {
                // Cleared before doScan, so coming back to this screen later doesn't start another
                // automatic scan.
                isAutoScan = false;
                doScan();
            }

        }

        // Feeds without consecutive scans drop the batch id; JSONObject.put with a null value
        // removes the key, so their requests carry no batch_id.
        if (AppletConfigurations.isUseConsecutiveScans(currentFeedModel)) {
            updateScansStateUI();
        } else {
            batchId = null;
        }


    }

    /**
     * Picks one of three color schemes for the tooltip and both buttons: online and still
     * collecting (blue), online and ready to analyze (green), or offline (grey). In both analyze
     * cases the scan button's background is then replaced by a new GradientDrawable that sets only
     * a one-pixel white stroke.
     */
    private void updateTooltipState(boolean analyze) {
        if (isNetworkConnected() && !analyze) {
            DrawableCompat.setTint(viewById(R.id.multiscan_tooltip).getBackground(), getResources().getColor(R.color.blue_light));
            viewById(R.id.scanButton).setBackgroundColor(getResources().getColor(R.color.darker_blue));
            viewById(R.id.analyze_button).setBackgroundColor(getResources().getColor(R.color.darker_blue));
        } else if (isNetworkConnected() && analyze) {
            DrawableCompat.setTint(viewById(R.id.multiscan_tooltip).getBackground(), getResources().getColor(R.color.green));
            viewById(R.id.scanButton).setBackgroundColor(getResources().getColor(R.color.green_pressed));
            viewById(R.id.analyze_button).setBackgroundColor(getResources().getColor(R.color.green_pressed));
            viewById(R.id.scanButton).setBackgroundColor(getResources().getColor(R.color.green));
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setStroke(1, getResources().getColor(R.color.white));
            findViewById(R.id.scanButton).setBackground(gradientDrawable);
        } else {
            DrawableCompat.setTint(viewById(R.id.multiscan_tooltip).getBackground(), getResources().getColor(R.color.grey_dark_half));
            viewById(R.id.scanButton).setBackgroundColor(getResources().getColor(R.color.grey_dark2));
            viewById(R.id.analyze_button).setBackgroundColor(getResources().getColor(R.color.grey_dark2));
            if (analyze) {
                viewById(R.id.scanButton).setBackgroundColor(getResources().getColor(R.color.grey_dark2));
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setStroke(1, getResources().getColor(R.color.white));
                findViewById(R.id.scanButton).setBackground(gradientDrawable);
            }
        }
    }

    /**
     * Posts to the UI thread, so upload and broadcast threads can call it; showing is skipped when
     * the header is already visible.
     */
    public void showHeader(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show && noConnectionHeader.getVisibility() != View.VISIBLE) {
                    noConnectionHeader.setVisibility(View.VISIBLE);
                } else if (!show) {
                    noConnectionHeader.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Recounts the children on each call rather than keeping running totals. Status 1 counts as
     * verified and 0 as pending; error statuses count as neither, so failed scans never move the
     * progress bar. Example: target 4 with five children, three verified, one pending, one error:
     * 3 + 1 >= 4 with one pending while online switches to the upload bar at (5 - 1) / 5 * 100 =
     * 80 percent.
     */
    private void updateScansStateUI() {
        // The target comes from prefs, with the feed's maximum scans as the default.
        int numOfDesiredScans = getPrefs().getNumberOfScans(currentFeedModel,
                AppletConfigurations.getMaxScans(currentFeedModel));

        // The analyze button is hidden and the colors reset on every refresh; updateTooltip shows
        // it again only when the target is met.
        viewById(R.id.analyze_button).setVisibility(View.GONE);
        updateTooltipState(false);

        // status 1: verified, status 0: pending
        int completed = 0;
        int pending = 0;
        for (ScanModel sm : scanModels) {
            if (sm.getStatus() == 1) {
                completed++;
            } else if (sm.getStatus() == 0) {
                pending++;
            }
        }

        scanCounterTextView.setText(Integer.toString(numberOfScans));
        verifiedCounterTextView.setText(String.valueOf(completed));
        verifiedCounterTargetTextView.setText("/" + numOfDesiredScans);
        multiScanProgressView.setMax(numOfDesiredScans);
        multiScanProgressView.setProgress(completed);
        if (completed + pending >= numOfDesiredScans && pending > 0 && isNetworkConnected() && !poorConnection) {
            // pending is above 0 here, so the list holds at least one scan and the divisor is
            // never zero.
            switchToProgressBarView(true, (int) (((double) (scanModels.size() - pending) / (double) scanModels.size()) * 100));
        } else {
            switchToProgressBarView(false, 0);
        }

        updateTooltip(numOfDesiredScans, completed, pending);

    }

    /**
     * Each later check overwrites the texts set by earlier ones, so the last matching rule wins.
     * Offline, pending scans count as completed, so a batch can reach its target without
     * verification. Example, target 9, online, nothing pending: 0 completed keeps the
     * mix-the-sample tip, 4 completed is at least 9/3 = 3 and below 18/3 = 6 so "good start", 6
     * completed is "almost done" with more = 3, and 9 completed shows the ready texts and the
     * analyze button.
     */
    private void updateTooltip(int numOfDesiredScans, int completed, int pending) {
        if (!isNetworkConnected()) {
            completed += pending;
        }
        int more = numOfDesiredScans - completed;
        counterTipTitleTextView.setText(getResources().getString(R.string.multiscan_more_times_title, more));
        counterTipMessageTextView.setText(getResources().getString(R.string.multiscan_more_times_details));
        if (completed == 0) {
            counterTipTitleTextView.setText(getResources().getString(R.string.keep_scanning));
            counterTipMessageTextView.setText(getResources().getString(R.string.mix_the_sample));
        }
        if (completed >= numOfDesiredScans / 3 && completed < numOfDesiredScans * 2 / 3) {
            counterTipTitleTextView.setText(getResources().getString(R.string.good_start));
            counterTipMessageTextView.setText(getResources().getString(R.string.multiscan_good_start_message, numOfDesiredScans));
        }
        if (completed >= numOfDesiredScans * 2 / 3) {
            counterTipTitleTextView.setText(getResources().getString(R.string.multiscan_almost_done_title));
            counterTipMessageTextView.setText(getResources().getString(R.string.multiscan_almost_done_details, more));
        }
        // More than one pending scan overrides the progress tips; a single pending scan does not.
        if (pending > 1) {
            counterTipTitleTextView.setText(getResources().getString(R.string.still_validating));
            counterTipMessageTextView.setText(getResources().getString(R.string.multiscan_scans_validating));
        }
        if (more <= 0 && pending > 0 && isNetworkConnected()) {
            counterTipTitleTextView.setText(getResources().getString(R.string.multiscan_almost_done_title));
            counterTipMessageTextView.setText(getResources().getString(R.string.multiscan_enough_scans_details));
        }
        boolean finished = completed >= numOfDesiredScans;
        if (finished) {
            counterTipTitleTextView.setText(getResources().getString(R.string.multiscan_ready_to_analyze_title));
            counterTipMessageTextView.setText(getResources().getString(R.string.multiscan_ready_to_analyze_details));

            viewById(R.id.analyze_button).setVisibility(View.VISIBLE);
            updateTooltipState(true);
        }
        // Offline, the last word goes to the offline texts, whatever the earlier rules chose.
        if (!isNetworkConnected()) {
            if (finished) {
                counterTipTitleTextView.setText(getResources().getString(R.string.multiscan_offline_title));
                counterTipMessageTextView.setText(getResources().getString(R.string.tap_analyze_to_save_scan));
            } else {
                counterTipTitleTextView.setText(getResources().getString(R.string.scan_at_least_x_more,more));
                counterTipMessageTextView.setText(getResources().getString(R.string.mix_the_sample_scan_different_spots));
            }
        }
    }

    /**
     * Swaps the tooltip and the batch progress bar for the upload progress view, or back; the
     * upload bar is set to 0 when hidden.
     */
    private void switchToProgressBarView(boolean progressBar, int progress) {
        ProgressBar p = (ProgressBar) findViewById(R.id.analyzing_scans_progress);
        p.setProgress(progress);
        if (progressBar) {
            findViewById(R.id.multiscan_tooltip).setVisibility(View.GONE);
            findViewById(R.id.upload_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.multiscan_progress_bar).setVisibility(View.GONE);
            p.setProgress(progress);
        } else {
            findViewById(R.id.multiscan_tooltip).setVisibility(View.VISIBLE);
            findViewById(R.id.upload_progress).setVisibility(View.GONE);
            findViewById(R.id.multiscan_progress_bar).setVisibility(View.VISIBLE);
            p.setProgress(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The instructional video is paused and its replay control hidden whenever the screen
        // leaves the foreground.
        if (scanVideo != null && viewById(R.id.replay_video) != null) {
            scanVideo.pause();
            viewById(R.id.replay_video).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(scanUpdatedReceiver, new IntentFilter("com.jalvotec.consumer.action.RECORD_UPDATED"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Broadcasts sent while stopped are not delivered, so the counters rely on the refresh in
        // onResume and on the network callbacks.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanUpdatedReceiver);

        clearScioTimoutAll();

        // The process text goes back to its first entry so the next visit doesn't show a stale
        // step.
        txtProcessText.setText(PROCESS_TEXT[0]);

        if (scanVideo != null && viewById(R.id.replay_video) != null) {
            scanVideo.stop();
            viewById(R.id.replay_video).setVisibility(View.GONE);
        }

        // set to default UI
        resetScreen(false);


    }


    @Override
    protected void onDestroy() {
        // Built from the finished-applet totals kept in analyticsPrefs before the activity is torn
        // down.
        reportAppFinished();

        super.onDestroy();
        if (scanVideo != null) {
            scanVideo.destroy();
        }

        // Clearing the flag makes analyses still queued on the executor return at once; shutdown
        // lets them run out without accepting new work.
        isDolphinScansOk = false;
        executorService.shutdown();

        // Stops the location updates requested in onCreate.
        LastLocationService.stop(this);
    }

    @Override
    public void onScioServicesDiscovered() {
        super.onScioServicesDiscovered();
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();

        // A fresh connection clears the error bar and enables the button that the failure
        // callbacks disabled.
        ScioConnectionUtils.resetErrorView(this, additionalTop);
        scanButton.setEnabled(true);

        updateCalibrationThresholds();
        // A scan requested while disconnected starts now; it is posted with no delay, so it runs
        // on the UI thread after this callback returns.
        if (scanOnConnect && isConnected()) {
            log.d("scan on connected true");
            scanOnConnect = false;
            viewFlipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doScan();
                }
            }, 0);
        }

    }

    @Override
    protected void onScioTimeout(int timeoutType) {
        super.onScioTimeout(timeoutType);
        showScioTimeout();
    }

    @Override
    public void onScioConnectFailed() {
        super.onScioConnectFailed();

        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);

        scanButton.setEnabled(false);
    }

    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);

        scanButton.setEnabled(false);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();

        log.d("scio disconnected while working - cancel work");

        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);

        scanButton.setEnabled(false);

        // A scan in progress is abandoned; the reset is posted to the UI thread and keeps the scan
        // counter.
        if (isWorking()) {
            getTitleBarView().post(new Runnable() {
                @Override
                public void run() {
                    resetScreen(false);
                }
            });

        }
    }

    @Override
    protected CalibrateStatus isCalibrateNeeded() {
        // Without a device object this reports no need, so the calibration gates never block when
        // the device is absent.
        return getScioDevice() != null ? getScioDevice().isCalibrationNeeded() : CalibrateStatus.NO_NEED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning screen clears the flag, so a later scan attempt may open calibration
        // again.
        isCalibrating = false;
        // Read before dispatch; only the result-screen branch uses it.
        boolean startAutoScan = data != null && data.getBooleanExtra("start_auto_scan", false);
        // 1001 is the request code startCalibrate uses, and 1008 the one used for ResultsActivity
        // and OfflineResultsActivity.
        if (requestCode == 1001) {
            handleReturnFromCalibrationScreen(resultCode);
        } else if (requestCode == 1008) {
            handleReturnFromResultScreen(resultCode, startAutoScan);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    public void onScioButton() {

        super.onScioButton();


        // Device presses are ignored while the summary popup is showing.
        if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
            return;
        }

        // Ignored when the activity is inactive, while calibration is open, or when another press
        // is already being handled.
        if (!isActivityActive() || isCalibrating || !scanLock.tryLock()) {
            return;
        }
        try {
            // Marks the scan as started from the device button for the Scanned event.
            scanFromAppButton = false;
            log.d("doScan onScioButton. calibration: " + isCalibrateNeeded());
            doScan();
        } finally {
            scanLock.unlock();
        }


    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.scanButton:
                doScanFromAppButton();
                break;
            case R.id.analyze_button:
                analyzeParent();
                break;
            // The info icon, the arrow and the replay control all hide the replay control and
            // restart the video.
            case R.id.i:
            case R.id.arrow:
            case R.id.replay_video:
                viewById(R.id.replay_video).setVisibility(View.GONE);
                scanVideo.replay();
                break;
            // Taps on the illustration and the touch area are consumed here so they never reach
            // the base handler.
            case R.id.imgIllustration:
                break;
            case R.id.touch:
                break;
            default:
                super.clickHandler(v);
        }
    }

    @Override
    protected MessagePopup showScioTimeout() {
        // The reset is queued on the UI thread, so this can be called from device callbacks; when
        // already on the UI thread it runs after the base popup is created.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetScreen();
            }
        });

        MessagePopup mp = super.showScioTimeout();

        return mp;
    }

    /**
     * Runs on an analysis thread. Sends the request for the current feed; when scans of this feed
     * are stored and the call succeeded, it builds the facets, stores a scan with status 3 if the
     * server returned an error facet or 1 otherwise, applies the demo and applet manipulators and
     * stores the result row with its estimation value. A connection error stores the scan as
     * pending with no record id; other failures store nothing. For feeds that aren't stored, only
     * the facets are built.
     */
    protected BaseServerResponse performAnalyzeApi(@NonNull JSONObject json) {
        @SuppressWarnings("unchecked") ServerAPI api =
                new ServerAPI(
                        ConsumerModelParser.getInstance());
        BaseServerResponse response =
                api.scan(getApplicationContext(), currentFeedModel.getId(), json);
        if (isSaveScan()) {
            if (response != null && response.isSuccess()) {
                AnalyzeResponseModel analyzeResponseModel =
                        (AnalyzeResponseModel) response.getModel();



                responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                // The error facet is looked up first so the stored status can be chosen, and the
                // scan must exist before the applet manipulator, which receives scanModel.
                ErrorFacetModel errorFacetModel =
                        FacetsManager.getInstance().getErrorFacet(responseFacetModel);
                // status 3: error from server, status 1: recorded
                initScanModel(json, errorFacetModel != null ? 3 : 1, responseFacetModel.getRecordId());

                // add demo data
                responseFacetModel = DemoFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel, responseFacetModel);

                // apply applet specific data
                responseFacetModel =
                        AppletsFacetsModelManipulatorManager.getInstance().manipulate(this,
                                currentFeedModel.getInternalName(), scanModel, responseFacetModel);

                // update scan
                ScanResultModel scan = new ScanResultModel();
                scan.setScanId(scanModel.getId());
                scan.setFeedId(scanModel.getFeedId());
                scan.setRead(true);
                scan.setJson(response.getHcasString());
                scan.setDate(DateUtils.getNow());
                // A null estimation value skips the body fat totals and is stored as null.
                Double value = FacetsManager.getInstance()
                        .getEstimationValue(responseFacetModel, errorFacetModel);

                // add body fat data to prefs
                if (value != null) {
                    handleBodyFatAnalytics(value);
                }

                scan.setResult(FacetsManager.getInstance()
                        .getResult(this, currentFeedModel, responseFacetModel, errorFacetModel));
                scan.setValue(value);

                // The storage call returns a long row id that is narrowed to int for the model.
                scan.setId((int) scanStorage.insertOrUpdateScanResult(this, scan));

                scanModel.setScanResultModel(scan);
            } else if (response != null && !response.isParseServerDataError() && !response
                    .isUnAuthorized()) {
                // Parse errors and unauthorized responses skip this branch and store nothing;
                // performAnalyse logs the user out for the latter.
                if (response.isConnectionError()) {
                    // Connection failed with error: keep the scan as pending.
                    initScanModel(json, 0, null);

                } else {
                    if (response.isError()) {
                        // Scan was sent to server but status is error.
                        log.d("got error response. discarding scan...");
                    } else {
                        // Failure in mobile side. No need to save raw data.
                        log.d("got error response. discarding scan...");
                    }
                }
            }
        } else {
            // Feeds that aren't stored still get facets for the result screen, but no scan or
            // result rows.
            if (response != null && response.isSuccess()) {
                AnalyzeResponseModel analyzeResponseModel =
                        (AnalyzeResponseModel) response.getModel();
                responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel);

                // add demo data
                responseFacetModel = DemoFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel, responseFacetModel);

                // apply applet specific data
                responseFacetModel =
                        AppletsFacetsModelManipulatorManager.getInstance().manipulate(this,
                                currentFeedModel.getInternalName(), scanModel, responseFacetModel);
            }
        }
        return response;
    }

    /**
     * For any non-null response, stores one child scan of the batch, with the parent id set first.
     * Success sets the record id and status 3 or 1 and stores a result row; a connection error or
     * timeout stores the child still pending, with status 0 from creation and a network error tag;
     * server errors and failures store status 3 with an error text as the result; any other
     * response stores the scan as it is. poorConnection is then moved to match this upload.
     */
    protected BaseServerResponse performAnalyzeConsecutiveScansApi(@NonNull JSONObject json, ScanModel scan) {

        @SuppressWarnings("unchecked") ServerAPI api =
                new ServerAPI(
                        ConsumerModelParser.getInstance());
        BaseServerResponse response =
                api.scan(getApplicationContext(), currentFeedModel.getId(), json);
        if (response != null) {
            boolean offline = false;
            // parentScanModel must exist, which setupUI ensures for consecutive feeds by calling
            // initParentScan.
            scan.setParentId(parentScanModel.getId());
            if (response.isSuccess()) {
                AnalyzeResponseModel analyzeResponseModel =
                        (AnalyzeResponseModel) response.getModel();
                responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                ErrorFacetModel errorFacetModel =
                        FacetsManager.getInstance().getErrorFacet(responseFacetModel);

                scan.setRecordId(responseFacetModel.getRecordId());
                scan.setStatus(errorFacetModel != null ? 3 : 1);
                scan.setId((int) scanStorage.insertScan(this, scan));


                // add demo data
                responseFacetModel = DemoFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel, responseFacetModel);

                // apply applet specific data
                responseFacetModel =
                        AppletsFacetsModelManipulatorManager.getInstance().manipulate(this,
                                currentFeedModel.getInternalName(), scan, responseFacetModel);

                // update scan
                if (errorFacetModel == null)
                    scanResults.add(responseFacetModel);
                // Only error-free results were added to scanResults above; the result row is
                // stored either way.
                ScanResultModel scanResultModel = new ScanResultModel();
                scanResultModel.setScanId(scan.getId());
                scanResultModel.setFeedId(scan.getFeedId());
                scanResultModel.setRead(true);
                scanResultModel.setJson(response.getHcasString());
                scanResultModel.setDate(DateUtils.getNow());
                scanResultModel.setResult(FacetsManager.getInstance()
                        .getResult(this, currentFeedModel, responseFacetModel, errorFacetModel));
                scan.setScanResultModel(scanResultModel);

                scanStorage.insertOrUpdateScanResult(this, scanResultModel);
            } else {
                // Assumed offline first; the inner else clears it for responses that reached the
                // server.
                offline = true;
                if (response.isConnectionError() || response.isTimeOut()) {
                    if (response.isConnectionError()) {
                        scan.setNetworkErrorStatus("disconnected");
                    } else {
                        scan.setNetworkErrorStatus("poor_connectivity");
                    }
                    scan.setId((int) scanStorage.insertScan(this, scan));
                } else {
                    offline = false;
                    if (response.isError()) {

                        // Scan from server has errors
                        scan.setStatus(3);
                        scan.setId((int) scanStorage.insertScan(this, scan));

                        ScanResultModel scanResultModel = new ScanResultModel();
                        // The error model's message becomes the row's result text, which the list
                        // adapter matches to pick an icon and message.
                        BaseErrorModel er = (BaseErrorModel) response.getModel();
                        scanResultModel.setScanId(scan.getId());
                        scanResultModel.setFeedId(scan.getFeedId());
                        scanResultModel.setRead(true);
                        scanResultModel.setJson(response.getHcasString());
                        scanResultModel.setDate(DateUtils.getNow());
                        scanResultModel.setResult(er.getErrorMessage());

                        scan.setScanResultModel(scanResultModel);

                        scanStorage.insertOrUpdateScanResult(this, scanResultModel);

                    } else if (response.isFail()) {
                        // Scan from server has errors

                        scan.setStatus(3);
                        scan.setId((int) scanStorage.insertScan(this, scan));

                        ScanResultModel scanResultModel = new ScanResultModel();
                        scanResultModel.setScanId(scan.getId());
                        scanResultModel.setFeedId(scan.getFeedId());
                        scanResultModel.setRead(true);
                        scanResultModel.setJson(response.getHcasString());
                        scanResultModel.setDate(DateUtils.getNow());
                        scanResultModel.setResult(getString(R.string.result_error_unknown));

                        scan.setScanResultModel(scanResultModel);

                        scanStorage.insertOrUpdateScanResult(this, scanResultModel);

                    } else {
                        scan.setId((int) scanStorage.insertScan(this, scan));
                    }
                }

            }

            // Back online after a poor-connection period: background processing of pending scans
            // starts and the header hides.
            if (!offline && poorConnection) { // if is online and had faulty connection, process results offline.
                BackgroundIntentService.startOfflineProcessing(true);
                showHeader(false);
            }
            // Shows the header on the first offline upload while the system still reports a
            // network; later ones find poorConnection already set.
            if (offline && !poorConnection && isNetworkConnected() && (response.isConnectionError() || response.isTimeOut())) {
                showHeader(true);
            }
            // The flag tracks the latest upload, so one failed upload makes isNetworkConnected
            // false until a later success or broadcast clears it. Example: a timeout sets it to
            // true; the next successful upload takes the branch above and sets it back to false.
            poorConnection = offline;
        }
        return response;
    }

    /**
     * Replaces scanModel with a new row for the current feed and batch, inserted first so its id
     * is known. For body fat feeds it then stores the age, gender and weight attributes, plus a
     * guest attribute for guest scans, reads each back into the model's attribute map, and finally
     * writes the scan status again.
     */
    @NonNull
    private void initScanModel(@NonNull JSONObject json, int scanStatus, String recordId) {
        scanModel = new ScanModel();
        scanModel.setFeedId(currentFeedModel.getId());
        scanModel.setJson(json.toString());
        scanModel.setDate(DateUtils.getNow());
        scanModel.setStatus(scanStatus);
        scanModel.setRecordId(recordId);
        scanModel.setBatchId(batchId);

        // save scan
        scanModel.setId((int) scanStorage.insertScan(this, scanModel));

        if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
            // The guest attribute exists only for guest scans; handleDemoMode checks for its
            // absence.
            if (isGuestScan) { // add guest attribute
                scanStorage.insertScanAttribute(this, scanModel,
                        "guest", String.valueOf(isGuestScan), true);
                scanModel.getAttributeModels()
                        .put("guest", scanStorage
                                .getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "guest"));
            }

            // add age
            scanStorage.insertScanAttribute(this, scanModel,
                    "age", String.valueOf(BodyFatUtils.getAge(this, isGuestScan)), true);

            // add gender
            scanStorage.insertScanAttribute(this, scanModel,
                    "gender", BodyFatUtils.getGender(this, isGuestScan), true);

            // add weight
            scanStorage.insertScanAttribute(this, scanModel,
                    "weight", BodyFatUtils.getWeight(this, isGuestScan), true);

            // update scan attributes
            scanModel.getAttributeModels().put("age", scanStorage
                    .getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "age"));

            // update scan attributes
            scanModel.getAttributeModels().put("gender", scanStorage
                    .getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "gender"));

            // update scan attributes
            scanModel.getAttributeModels().put("weight", scanStorage
                    .getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "weight"));
        }

        // update scan with attributes
        scanStorage.updateScanStatus(this, scanModel);


    }

    /**
     * Reads the feed again from the repository; scans are stored except for the repeated-scan
     * applet, coming-soon feeds and spectrometer feeds.
     */
    private boolean isSaveScan() {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        String appletName = feedModel.getTitle(this);
        return !DemoConstants.isDolphin(getPrefs(), appletName)
                && !isComingSoon(feedModel) && !isSpectroScan(feedModel);
    }

    /**
     * Keeps a running sum plus minimum and maximum of body fat results, separately for guest and
     * own scans. Example: a first own result of 20 adds to a sum of 0 and replaces both the
     * Float.MAX_VALUE minimum default and the Float.MIN_VALUE maximum default, since
     * Float.MIN_VALUE is the smallest positive float.
     */
    private void handleBodyFatAnalytics(double value) {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (AppletsConstants.isBodyFat(feedModel.getInternalName())) {
            if (isGuestScan) {
                analyticsPrefs.set("body.fat.guest.result",
                        analyticsPrefs.get("body.fat.guest.result", 0f) + (float) value);

                float min = analyticsPrefs
                        .get("body.fat.guest.min.result", Float.MAX_VALUE);
                float max = analyticsPrefs
                        .get("body.fat.guest.max.result", Float.MIN_VALUE);

                if (value < min) {
                    analyticsPrefs.set("body.fat.guest.min.result", (float) value);
                }

                if (value > max) {
                    analyticsPrefs.set("body.fat.guest.max.result", (float) value);
                }
            } else {
                analyticsPrefs.set("body.fat.result",
                        analyticsPrefs.get("body.fat.result", 0f) + (float) value);

                float min = analyticsPrefs
                        .get("body.fat.min.result", Float.MAX_VALUE);
                float max = analyticsPrefs
                        .get("body.fat.max.result", Float.MIN_VALUE);

                if (value < min) {
                    analyticsPrefs.set("body.fat.min.result", (float) value);
                }

                if (value > max) {
                    analyticsPrefs.set("body.fat.max.result", (float) value);
                }
            }
        }
    }

    /**
     * The same default drawable is passed for both fallback arguments of the fetcher.
     */
    protected void setScanImage(ImageView imgIllustration) {
        String strImage = currentFeedModel.getScanImageUrl();
        ImageFetcher.fetch(this, strImage, imgIllustration, R.drawable.default_image,
                R.drawable.default_image);
    }


    /**
     * Also zeros the scan counter; the timeout, calibration and most result paths use this form.
     */
    protected void resetScreen() {
        resetScreen(true);
    }

    /**
     * Restores the ready state: the video view reappears and restarts with its replay control
     * hidden, the stop-pointing text and progress overlay are hidden, device timeouts are cleared
     * and the working flag, which doScan checks, is released. Only resetCounter zeros
     * numberOfScans and redraws the counters.
     */
    protected void resetScreen(boolean resetCounter) {
        if (scanVideo != null) {
            if (viewById(R.id.scanVideoView) != null) {
                viewById(R.id.scanVideoView).setVisibility(View.VISIBLE);
            }

            if (viewById(R.id.replay_video) != null) {
                viewById(R.id.replay_video).setVisibility(View.GONE);
            }

            scanVideo.start(this, false);
        }
        if (resetCounter) {
            numberOfScans = 0;
            updateScansStateUI();
        }
        viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);

        clearScioTimoutAll();

        viewById(R.id.scanning_in_progress).setVisibility(View.GONE);

        setWorking(false);

        showLoading(false);

    }

    /**
     * super.finish() runs first; scans are kept when analysis was chosen and otherwise removed,
     * and the storage dump runs on every exit.
     */
    @Override
    public void finish() {
        super.finish();
        isFinishing = true;
        // if no decision was made, clean up
        if (!analyzeParentSelected) {
            cleanUpScans();
        }
        scanStorage.dumpScans(this);
    }

    /**
     * Code 1006 and any result other than RESULT_OK finish the screen, except 1005, which leaves
     * everything as it is; a successful calibration refreshes the calibration indicator in the
     * title bar.
     */
    private void handleReturnFromCalibrationScreen(int resultCode) {
        if (resultCode == 1006) {
            finish();
        } else if (resultCode == 1005) {
            // nothing to do
        } else if (resultCode != RESULT_OK) {
            // cancelled or failed calibration.
            finish();
        } else {
            getTitleBarView().showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED);
        }
    }

    /**
     * 1001, 1003 and 1010 return to a reset screen with the counter zeroed; 1017 starts a new
     * batch with a fresh id, or none for feeds without consecutive scans, and a new parent row;
     * 1002 may arm a scan for the next device connection; any other code, RESULT_CANCELED
     * included, closes this screen.
     */
    private void handleReturnFromResultScreen(int resultCode, final boolean startAutoScan) {
        if (resultCode == 1001) {
            resetScreen();

        } else if (resultCode == 1002) {
            log.d("auto scio requested from in app");
            viewFlipper.post(new Runnable() {
                @Override
                public void run() {
                    switchDisplayView(STATE_SCAN, false);

                    // The scan is armed only when no calibration is needed; without
                    // start_auto_scan the view returns to the ready child and the flag is cleared
                    // again.
                    if (isCalibrateNeeded() == CalibrateStatus.NO_NEED) {
                        scanOnConnect = true;
                    }
                    if (!startAutoScan) {
                        switchDisplayView(STATE_READY, false);
                        scanOnConnect = false;
                    }
                }
            });
        } else if (resultCode == 1017) {
            if (AppletConfigurations.isUseConsecutiveScans(currentFeedModel)) {
                batchId = UUID.randomUUID().toString();
            } else {
                batchId = null;
            }
            initParentScan();
            resetScreen();

        } else if (resultCode == 1003) {
            resetScreen();
        } else if (resultCode == 1010) {
            resetScreen();
        } else {
            finish();
        }
    }

    /**
     * Flips only when the requested child isn't already shown, with or without the slide
     * animations; the title is refreshed on every call.
     */
    private void switchDisplayView(int childIndex, boolean animate) {
        if (viewFlipper.getDisplayedChild() != childIndex) {
            log.d("flipping view from " + viewFlipper.getDisplayedChild() + " to " + childIndex);
            if (animate) {
                log.d("flipping view WITH animation");
                viewFlipper.setFlipInterval(3000);
                viewFlipper.setInAnimation(slideInLeftAnimation);
                viewFlipper.setOutAnimation(slideOutRightAnimation);
            } else {
                log.d("flipping view WITHOUT animation");
                viewFlipper.setFlipInterval(0);
                viewFlipper.setInAnimation(null);
                viewFlipper.setOutAnimation(null);
            }
            viewFlipper.setDisplayedChild(childIndex);
        }
        txtScanTitle.setText(getScanTitle());
    }

    /**
     * Marks the scan as started from the on-screen button. A missing device connection is reported
     * as a device_connectivity Scanned event and disables the button, and missing location
     * permission on Android 6 and later blocks the scan before doScan.
     */
    private void doScanFromAppButton() {
        scanFromAppButton = true;
        if (!isConnected()) {
            errorType = "device_connectivity";
            reportToAnalyticsScanned();
            ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
            scanButton.setEnabled(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
            scanButton.setEnabled(false);
        } else {
            doScan();
        }
    }

    /**
     * When calibration is needed it is opened once and the scan is dropped, not queued. Otherwise
     * it starts the device timeout, marks the screen working, shows the progress overlay and
     * spinner with 500 ms fades, begins the process texts and records the send time and body fat
     * counters, then runs either a single scan or a repeated series.
     */
    private void performScan() {
        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            if (isCalibrating) {
                log.d("already calibrating. doing nothing.");
            } else {
                isCalibrating = true;
                startCalibrate();
                // Clearing auto scan keeps onResume from starting a scan when calibration returns.
                isAutoScan = false;
                log.d("startCalibrate performScan " + isCalibrateNeeded());
            }
            return;
        }

        requestScioTimout(1);
        setWorking(true);
        showBlockContent(true, false);
        viewById(R.id.scanning_in_progress).setVisibility(View.VISIBLE);

        spinnerAnimation.setEnterFadeDuration(500);
        spinnerAnimation.setExitFadeDuration(500);
        spinnerAnimation.start();


        processTextIndex = 0;
        changeProcessText(PROCESS_TEXT);

        analyticsPrefs.setBTSend(System.currentTimeMillis());

        if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
            analyticsPrefs.increment("body.fat.total.scans");
            if (isGuestScan) {
                analyticsPrefs.increment("body.fat.guest.num.scans");
                analyticsPrefs.increment("body.fat.guest.scans");
            } else {
                analyticsPrefs.increment("body.fat.user.scans");
            }
        }

        // Holds the start time; the success callback replaces it with the elapsed time. Example:
        // start at 1000 and success at 3500 give 2500 ms.
        scanTime = System.currentTimeMillis();
        String appletName = currentFeedModel.getTitle(this);
        // The repeated series is used only for the applet DemoConstants recognises; it reloads its
        // length, clears the collected facets and re-arms the flag first.
        if (!DemoConstants.isDolphin(getPrefs(), appletName)) {
            scanRegular();
        } else {
            numberOfDolphinScans = getPrefs().getDolphinNumberOfScans();
            isDolphinScansOk = true;
            scanResults.clear();
            scanDolphin();
        }

    }

    /**
     * The white reference is read before the scan starts, so the request pairs this sample with
     * the calibration current at that moment. UI work in the callbacks goes through runOnUiThread,
     * and the analysis runs on a new thread because it makes a blocking server call.
     */
    private void scanRegular() {
        final ScioInternalReading whiteReference = getScioDevice().getLastWhiteReference();
        getScioDevice().scan(new ScioDeviceScanHandler() {
            @Override
            public void onLightOff() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                        SoundUtils.getInstance().playResultReadySound(MultiScanActivity.this);
                    }
                });
            }

            @Override
            public void onSuccess(final ScioReading reading) {
                // Shown only when the firmware threshold setting is on; the reading status is
                // mapped to the labels in the switch, with any other value shown as unknown with
                // its number.
                if (getPrefs().isSetFirmwareThresholds()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String statusStr = "";
                            switch (reading.getStatus()) {
                                case 0:
                                    statusStr = "All good!";
                                    break;
                                case 1:
                                    statusStr = "Weak signal!";
                                    break;
                                case 2:
                                    statusStr = "High ambient!";
                                    break;
                                default:
                                    statusStr = "Unknown (" + reading.getStatus() + ")";
                                    break;
                            }
                            Toast.makeText(MultiScanActivity.this, "Firmware thresholds: " + statusStr, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Turns the start timestamp into the scan duration.
                scanTime = System.currentTimeMillis() - scanTime;
                clearScioTimoutAll();
                analyticsPrefs.setBTReceived(System.currentTimeMillis());

                final String sampleDark = reading.getDarkSample();
                final String sample = reading.getSample();
                final String sampleDateTime = DateUtils.getNow();
                final String sampleGradient = reading.getSampleGradient();

                // One thread per scan; performAnalyse posts its outcome back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        performAnalyse(sampleDark, sample, sampleDateTime, sampleGradient, whiteReference);
                    }
                }).start();

            }

            @Override
            public void onNeedCalibrate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCalibrate();
                        log.d("startCalibrate onNeedCalibrate " + isCalibrateNeeded());
                    }
                });

            }

        // Device errors and timeouts both clear the timers and show the timeout popup, which also
        // resets the screen.
        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearScioTimoutAll();
                    showScioTimeout();
                }
            });
        }

        @Override
        public void onTimeout() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearScioTimoutAll();
                    showScioTimeout();
                }
            });
        }
        });


    }

    /**
     * Same gate and progress UI as performScan, but showing only the sampling text and without
     * body fat counters. On success the screen is reset at once, keeping the counter, so the next
     * scan can start while this one uploads; a new pending child joins scanModels, or the rescan
     * target is reused, and its upload runs on its own thread, so several uploads may overlap.
     */
    private void performConsecutiveScans() {
        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            if (isCalibrating) {
                log.d("already calibrating. doing nothing.");
            } else {
                isCalibrating = true;
                startCalibrate();
                isAutoScan = false;
                log.d("startCalibrate performScan " + isCalibrateNeeded());
            }
            return;
        }
        requestScioTimout(1);
        setWorking(true);
        showBlockContent(true, false);
        viewById(R.id.scanning_in_progress).setVisibility(View.VISIBLE);
        spinnerAnimation.setEnterFadeDuration(500);
        spinnerAnimation.setExitFadeDuration(500);
        spinnerAnimation.start();
        processTextIndex = 0;
        changeProcessText(PROCESS_TEXT_WITHOUT_ANALYZE);
        analyticsPrefs.setBTSend(System.currentTimeMillis());
        scanTime = System.currentTimeMillis();
        final ScioInternalReading wr = getScioDevice().getLastWhiteReference();
        getScioDevice().scan(new ScioDeviceScanHandler() {
            @Override
            public void onLightOff() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                        SoundUtils.getInstance().playResultReadySound(MultiScanActivity.this);
                    }
                });
            }

            @Override
            public void onSuccess(final ScioReading reading) {
                resetScreen(false);

                ScanModel scan;
                if (rescanModel != null) {
                    scan = rescanModel;
                } else {
                    // Only new scans advance the counter; a rescan reuses its row.
                    numberOfScans++;
                    scan = new ScanModel();
                    scan.setBatchId(batchId);
                    scan.setFeedId(currentFeedModel.getId());
                    scan.setDate(DateUtils.getNow());
                    scan.setStatus(0);
                    scanModels.add(scan);
                    scanListAdapter.notifyDataSetChanged();
                }
                final ScanModel finalScan = scan;

                // With more than one scan listed, the extended offline text collapses and the down
                // arrow shows.
                if (scanListAdapter.getData().size() > 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.arrow_down).setVisibility(View.VISIBLE);
                            findViewById(R.id.arrow_up).setVisibility(View.GONE);
                            findViewById(R.id.extended_offline_text).setVisibility(View.GONE);

                        }
                    });
                }
                // Redraws the counters with the new pending scan before its upload starts.
                updateScansStateUI();

                scanTime = System.currentTimeMillis() - scanTime;

                clearScioTimoutAll();
                analyticsPrefs.setBTReceived(System.currentTimeMillis());

                final String sampleDark = reading.getDarkSample();
                final String sample = reading.getSample();
                final String sampleDateTime = DateUtils.getNow();
                final String sampleGradient = reading.getSampleGradient();

                // The model is captured as a final local, so later scans don't change which model
                // this upload updates.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        analyzeConsecutiveScans(finalScan, sampleDark, sample, sampleDateTime, sampleGradient, wr);
                    }
                }).start();

            }

            @Override
            public void onNeedCalibrate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCalibrate();
                        log.d("startCalibrate onNeedCalibrate " + isCalibrateNeeded());
                    }
                });

            }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearScioTimoutAll();
                    showScioTimeout();
                }
            });
        }

        @Override
        public void onTimeout() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearScioTimoutAll();
                    showScioTimeout();
                }
            });
        }
        });


    }

    /**
     * Passes only the parent row to storage; finish() reaches this through cleanUpScans.
     */
    private void deleteScansFromDB() {
        scanStorage.deleteScan(this, parentScanModel);
    }

    /**
     * Clears counters, collected facets, children and the rescan target for a new batch.
     */
    private void resetConsecutiveScans() {
        numberOfScans = 0;
        scanResults.clear();
        scanModels.clear();
        rescanModel = null;
    }

    /**
     * Takes one scan of a repeated series and labels it "Scan #n". On success its analysis is
     * queued on the single-thread executor and, while fewer than numberOfDolphinScans scans were
     * taken, the next scan is posted 500 ms later. Example: a target of 5 schedules scans 2 to 5
     * from the successes of 1 to 4 and nothing after the fifth. Any device error or calibration
     * request clears isDolphinScansOk, which stops both the chain and the queued analyses.
     */
    private void scanDolphin() {
        numberOfScans++;
        processTextIndex = 0;
        changeProcessText(PROCESS_TEXT_WITHOUT_ANALYZE);
        TextView t1 = (TextView) viewById(R.id.stopPointing);
        t1.setText("Scan #" + numberOfScans);
        t1.setVisibility(View.VISIBLE);
        if (getScioDevice() != null) {
            final ScioInternalReading wr = getScioDevice().getLastWhiteReference();
            getScioDevice().scan(new ScioDeviceScanHandler() {
                @Override
                public void onLightOff() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In this mode the stop-pointing label holds the scan number and is
                            // hidden when the light goes off; the sound plays only while the
                            // series is still valid.
                            viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
                            if (isDolphinScansOk) {
                                SoundUtils.getInstance().playResultReadySound(MultiScanActivity.this);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final ScioReading reading) {
                    scanTime = System.currentTimeMillis() - scanTime;
                    clearScioTimoutAll();
                    analyticsPrefs.setBTReceived(System.currentTimeMillis());

                    final String sampleDark = reading.getDarkSample();
                    final String sample = reading.getSample();
                    final String sampleDateTime = DateUtils.getNow();
                    final String sampleGradient = reading.getSampleGradient();

                    // After a failure, later samples are dropped and no further scan is scheduled.
                    if (isDolphinScansOk) {
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                performAnalyseMany(sampleDark, sample, sampleDateTime, sampleGradient, wr);
                            }
                        });

                        if (numberOfScans < numberOfDolphinScans) {
                            viewFlipper.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scanDolphin();
                                }
                            }, 500);
                        }
                    }
                }

                @Override
                public void onNeedCalibrate() {
                    isDolphinScansOk = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCalibrate();
                            log.d("startCalibrate onNeedCalibrate " + isCalibrateNeeded());
                        }
                    });

                }

            @Override
            public void onError() {
                isDolphinScansOk = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearScioTimoutAll();
                        showScioTimeout();
                    }
                });
            }

            @Override
            public void onTimeout() {
                isDolphinScansOk = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearScioTimoutAll();
                        showScioTimeout();
                    }
                });
            }
            });
        } else {
            // Without a device object the series ends at once with the timeout popup.
            isDolphinScansOk = false;
            clearScioTimoutAll();
            showScioTimeout();
        }


    }

    /**
     * Shows the next text and re-posts itself every 2000 ms until the array is used up or the
     * activity is inactive. Example with the three-entry array: the texts appear at 0, 2 and 4
     * seconds and no post follows the third. The single-entry array shows its text once and posts
     * nothing.
     */
    private void changeProcessText(final int[] texts) {
        if (!isActivityActive()) {
            return;
        }

        if (processTextIndex >= texts.length) {
            return;
        }

        processTextIndex++;

        int resId = texts[processTextIndex - 1];
        txtProcessText.setText(resId);

        if (processTextIndex < texts.length) {
            txtProcessText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeProcessText(texts);
                }
            }, 2000);
        }

    }

    /**
     * Runs on a worker thread for one sample and ends with a single UI-thread step. Unauthorized
     * logs out; a connection error opens the offline results screen for stored feeds, counted as
     * success but not posted, or shows a no-internet popup; a 422 error is a sample error and
     * other error codes a server error; a failure shows a general error and is logged; anything
     * else counts as posted. Only a posted result opens ResultsActivity, and every non-success
     * resets the screen.
     */
    protected void performAnalyse(final String sampleDark, final String sample, final String sampleDateTime, final String sampleGradient, final ScioInternalReading wr) {
        clearScioTimoutAll();
        errorType = "none";
        boolean isOk = false;
        boolean isPostToServer = false;

        // Counts the scan toward the produce selector series.
        if (iProduceSelector) {
            analyticsPrefs.incProduceSelectorSeriesScans(1);
        }

        try {
            JSONObject request = prepareRequest(sampleDark, sample, sampleDateTime, sampleGradient, wr);
            log.d("new record json:\n" + request);

            // serverTime first holds the start time and then the round trip in milliseconds.
            serverTime = System.currentTimeMillis();
            BaseServerResponse response = performAnalyzeApi(request);
            serverTime = System.currentTimeMillis() - serverTime;

            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            if (response.isUnAuthorized()) {
                // user unauthorized or token expired or invalid token sent
                log.d("unauthorized");

                // logout
                performLogout();
            } else if (response.isConnectionError()) {
                // For stored feeds performAnalyzeApi has already saved the scan as pending, so it
                // is handed to the offline results screen under request 1008.
                if (isSaveScan()) {
                    analyticsPrefs.incCachedNumberOfScans(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MultiScanActivity.this, OfflineResultsActivity.class);
                            intent.putExtra("scan.model", scanModel);
                            intent.putExtra("multi.scan.mode", true);
                            startActivityForResult(intent, 1008);
                        }
                    });
                    isOk = true;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messagePopup = ErrorUtils
                                    .showNoInternetError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            }, null);
                        }
                    });
                }
            } else if (response.isError()) {
                final BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
                // 422 marks a problem with the sample itself; showScanError also resets the screen
                // and sends the Scanned event.
                if (response.getCode() == 422) {
                    log.d("scan error");
                    analyticsPrefs.incSampleErrorNum();

                    showScanError(errorModel);

                } else {
                    log.d("server error");
                    analyticsPrefs.incUploadErrorNum();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messagePopup = ErrorUtils
                                    .showServerError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title),
                                            null, errorModel, false);
                        }
                    });
                }

            } else if (response.isFail()) {
                // show error message to the user
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messagePopup = ErrorUtils
                                .showGeneralError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null);
                    }
                });

                // report failure to crashlytics
                Crashlytics.logException(new ServerApiException(response));
            } else {
                log.d("response ok");
                isOk = true;
                isPostToServer = true;
            }
        } catch (Exception ex) {
            // Any exception, including a JSON error in prepareRequest, ends in a general error
            // popup and counts as a failure.
            Crashlytics.logException(ex);

            log.e("failed to post analyze to server", ex);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messagePopup = ErrorUtils
                            .showGeneralError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null);
                }
            });
        }

        // change UI thread
        final boolean allOk = isOk;
        final boolean allOkServer = isPostToServer;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // change UI thread
                showLoading(false);
                // Results kept offline count as successes but skip the results screen, since the
                // offline screen was opened above.
                if (allOk) {
                    analyticsPrefs.setAppFinishedNumberOfScans(
                            analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                    reportWidgetResultEvent();
                    if (allOkServer) {
                        startResultActivity();
                    }
                } else {
                    analyticsPrefs.setAppFinishedNumberOfError(
                            analyticsPrefs.getAppFinishedNumberOfError() + 1);
                    resetScreen();
                    setWorking(false);
                    log.w("something went wrong");
                }
            }
        });
    }

    /**
     * Consecutive-scan counterpart of performAnalyse for one child. Success means a response that
     * is neither unauthorized, a connection error, an error nor a failure; exceptions are only
     * logged, with no popup. Either way the list and counters are redrawn on the UI thread.
     */
    protected void analyzeConsecutiveScans(final ScanModel finalScan, final String sampleDark, final String sample, final String sampleDateTime, final String sampleGradient, final ScioInternalReading wr) {
        clearScioTimoutAll();
        boolean isOk = false;

        JSONObject request = null;

        try {
            request = prepareRequest(sampleDark, sample, sampleDateTime, sampleGradient, wr);
            // Set before performAnalyzeConsecutiveScansApi inserts the row, so the stored child
            // carries the raw request even when the upload fails.
            finalScan.setJson(request.toString());
            log.d("new record json:\n" + request);

            serverTime = System.currentTimeMillis();
            BaseServerResponse response = performAnalyzeConsecutiveScansApi(request, finalScan);
            serverTime = System.currentTimeMillis() - serverTime;

            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            if (response.isUnAuthorized()) {
                // user unauthorized or token expired or invalid token sent
                log.d("unauthorized");

                // logout
                performLogout();
            } else if (!response.isConnectionError() && !response.isError() && !response.isFail()) {
                log.d("response ok");
                isOk = true;
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            log.e("failed to post analyze to server", ex);

        }

        // change UI thread
        final boolean allOk = isOk;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // change UI thread
                if (allOk) {
                    analyticsPrefs.setAppFinishedNumberOfScans(
                            analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                    reportWidgetResultEvent();
                } else {
                    analyticsPrefs.setAppFinishedNumberOfError(
                            analyticsPrefs.getAppFinishedNumberOfError() + 1);
                    log.w("something went wrong");
                }
                // Redrawn in every outcome, since the child's status or result may have changed.
                scanListAdapter.notifyDataSetChanged();
                updateScansStateUI();
            }
        });
    }

    /**
     * Builds the analysis request from the device id, sample and white-reference times and
     * samples, the optional photo, last location, MAC address, the device's image-to-spectrum tag,
     * batch id, tagging attributes and applet inputs. A null device id is logged as a non-fatal
     * and, since JSONObject.put with a null value removes the key, the request then has no
     * device_id.
     */
    @NonNull
    private JSONObject prepareRequest(String sampleDark, String sample, String sampleDateTime, String sampleGradient, ScioInternalReading wr) throws JSONException {
        final Prefs prefs = getPrefs();

        final String sampleWhite = wr.getSample();
        final String sampleWhiteDark = wr.getDarkSample();
        final String sampleWhiteGradient = wr.getSampleGradient();
        JSONObject json = new JSONObject();
        if (prefs.getSCiOId() == null) {
            Crashlytics.logException(new Exception("Scan: prefs.getSCiOId() is NULL!!"));
        }
        json.put("device_id", prefs.getSCiOId());
        json.put("sampled_at", sampleDateTime);
        json.put("sampled_white_at", DateUtils.asISODate(wr.getTimestamp()));

        json.put("scio_edition", "scio_edition");

        // The photo is decoded from the intent's file path, scaled for upload and sent as JPEG at
        // quality 100, base64 encoded without line breaks.
        if (this.imageFileUri != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(this.imageFileUri.getPath());
            bitmap = Utils.scaleBitmapToServer(bitmap, 0);
            String encodedImage =
                    Utils.encodeTobase64(bitmap, Bitmap.CompressFormat.JPEG, 100, Base64.NO_WRAP);
            log.d("add photo length: " + encodedImage.length());
            json.put("photo", encodedImage);
        }

        Location location = LastLocationService.getLastKnownLocation();
        json.put("mobile_GPS", LastLocationService.getLocationJSONObject(LastLocationService
                .getLastKnownAddress(), location));
        json.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));

        json.put("sample", sample);
        json.put("sample_dark", sampleDark);
        json.put("sample_white", sampleWhite);
        json.put("sample_white_dark", sampleWhiteDark);
        json.put("sample_white_gradient", sampleWhiteGradient);
        json.put("sample_gradient", sampleGradient);
        json.put("i2s_tag_config", getScioDevice().getImage2SpecTag());
        json.put("batch_id", batchId);
        List<Map<String, Object>> attributes = new ArrayList<>();

        // Every attribute is treated as a UserTaggingModel. Example: a type 1 attribute with value
        // "x" and a type 2 attribute with an empty value give one entry, {id, value "x"}.
        for (ScanAttributeModel e : scanAttributes) {
            UserTaggingModel scanAttributeModel = (UserTaggingModel) e;
            // skip selector attributes (type 2) without a value
            if (scanAttributeModel.getType() == 2 && StringUtils
                    .isEmpty(scanAttributeModel.getValue())) {
                continue;
            }
            HashMap<String, Object> m = new HashMap<>();
            m.put("id", scanAttributeModel.getScanAttributeId());
            m.put("value", e.getValue());
            attributes.add(m);
        }

        // This local name hides the scanAttributes field for the rest of the method.
        JSONArray scanAttributes = new JSONArray(attributes);
        json.put("widget_scan_attributes", scanAttributes);

        // Applet-specific inputs are added last, with the guest flag.
        AppletsConstants.addAdditionalInputs(this, json, isGuestScan);
        return json;
    }

    /**
     * Analysis step for one sample of a repeated series, run on the executor; it returns at once
     * when the series was cancelled. Errors are handled like performAnalyse but also sent as
     * Scanned events, and the no-internet popup offers a retry. A success appends its
     * demo-adjusted facets to scanResults.
     */
    protected void performAnalyseMany(final String sampleDark, final String sample, final String sampleDateTime, final String sampleGradient, final ScioInternalReading wr) {
        if (!isDolphinScansOk) {
            return;
        }
        clearScioTimoutAll();
        errorType = "none";
        boolean isOk = false;
        try {
            final JSONObject request = prepareRequest(sampleDark, sample, sampleDateTime, sampleGradient, wr);
            log.d("new record json:\n" + request);

            serverTime = System.currentTimeMillis();
            BaseServerResponse response = performAnalyzeApi(request);
            serverTime = System.currentTimeMillis() - serverTime;

            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            if (response.isUnAuthorized()) {
                // user unauthorized or token expired or invalid token sent
                log.d("unauthorized");

                // logout
                performLogout();
            } else if (response.isConnectionError()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messagePopup = ErrorUtils
                                .showNoInternetError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The retry runs performAnalyse, not this method, so
                                                // a retried sample goes to the results screen on its
                                                // own rather than into the merge.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        performAnalyse(sampleDark, sample, sampleDateTime, sampleGradient, wr);
                                                    }
                                                }).start();
                                            }
                                        }, null, false);
                    }
                });
                errorType = "network_connectivity";
                reportToAnalyticsScanned();
            } else if (response.isError()) {
                final BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
                if (response.getCode() == 422) {
                    log.d("scan error");
                    analyticsPrefs.incSampleErrorNum();

                    showScanError(errorModel);

                } else {
                    log.d("server error");
                    analyticsPrefs.incUploadErrorNum();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messagePopup = ErrorUtils
                                    .showServerError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title),
                                            null, errorModel, false);
                        }
                    });
                    errorType = errorModel.getErrorType();
                    reportToAnalyticsScanned();
                }

            } else if (response.isFail()) {
                // show error message to the user
                errorType = "general_error";
                reportToAnalyticsScanned();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messagePopup = ErrorUtils
                                .showGeneralError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title),
                                        null, false);
                    }
                });

                // report failure to crashlytics
                Crashlytics.logException(new ServerApiException(response));
            } else {
                final AnalyzeResponseModel analyzeResponseModel =
                        (AnalyzeResponseModel) response.getModel();
                responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                // add demo data
                responseFacetModel =
                        DemoFacetsModelManipulatorManager.getInstance().manipulate(this, currentFeedModel, responseFacetModel);
                // Only successes are collected; the applet manipulator is not applied to the
                // per-scan facets here.
                scanResults.add(responseFacetModel);
                log.d("response ok");
                isOk = true;
            }
        } catch (final Exception ex) {
            Crashlytics.logException(ex);
            log.d("failed to post analyze to server", ex);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messagePopup = ErrorUtils
                            .showGeneralError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, false);
                }
            });
        }

        // change UI thread
        final boolean allOk = isOk;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // change UI thread
                showLoading(false);
                if (allOk) {
                    // Exact equality: nothing happens until the last of the series arrives.
                    // Example with 5: the first four successes only collect facets and the fifth
                    // triggers the merge; a failure anywhere stops the series, so the count never
                    // reaches 5.
                    if (scanResults.size() == numberOfDolphinScans) {
                        analyticsPrefs.setAppFinishedNumberOfScans(
                                analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                        // Any algorithm setting other than "Average" selects the median.
                        responseFacetModel = DolphinAlgoScanManipulations.getInstance()
                                .mergeResults(getPrefs().getDolphinAlgo().equals("Average")
                                        ? DolphinAlgoScanManipulations.Algorithm.AVERAGE : DolphinAlgoScanManipulations.Algorithm.MEDIAN, scanResults);
                        reportWidgetResultEvent();
                        startResultActivity();
                    }

                } else {
                    // A failure stops the rest of the series and resets the screen.
                    isDolphinScansOk = false;
                    analyticsPrefs.setAppFinishedNumberOfError(
                            analyticsPrefs.getAppFinishedNumberOfError() + 1);
                    resetScreen();
                    setWorking(false);
                    log.w("something went wrong");
                }
            }
        });

    }

    /**
     * Runs on the UI thread: takes the error type from the model, shows the server error popup,
     * resets the screen and sends the Scanned event.
     */
    private void showScanError(final BaseErrorModel errorModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                errorType = errorModel.getErrorType();
                messagePopup = ErrorUtils
                        .showServerError(MultiScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, errorModel);

                resetScreen();
                reportToAnalyticsScanned();
            }
        });

    }

    /**
     * Runs on the UI thread after a posted result; the Scanned event is sent even when the
     * activity is no longer active, but the demo data and results screen are skipped then.
     */
    private void startResultActivity() {
        setWorking(false);
        viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
        analyticsPrefs.incSampleNum();
        // The first error facet decides the reported error type. Without one, errorType stays
        // "none", as set when the analysis began.
        for (FacetModel facetModel : responseFacetModel.getFacets()) {
            if (facetModel.getType().equals("ErrorFacet")) {
                errorType = ((ErrorFacetModel) facetModel).getErrorType();
                break;
            }
        }

        reportToAnalyticsScanned();
        if (!isActivityActive()) {
            log.w("show results - activity not activity");
            return;
        }

        handleDemoMode();

        openResultActivity(scanModel, responseFacetModel);
    }

    /**
     * When demo data is allowed and the scan is verified, every other stored scan is deleted and
     * six backdated copies of this one are written, each result value and weight scaled by the
     * matching DemoDataConfig factor. It relies on a stored result row and on the age, gender and
     * weight attributes that initScanModel writes for body fat scans.
     */
    private void handleDemoMode() {
        if (getPrefs().isAllowDemoData() && scanModel.getStatus() == 1) {

            List<ScanModel> scans = scanStorage.getScans(this, true);

            //delete scans from DB
            for (ScanModel sm : scans) {
                if (!scanModel.equals(sm)) {
                    scanStorage.deleteScan(this, sm);
                }
            }

            double value = scanModel.getScanResultModel().getValue();
            DateTime scanDate = new DateTime(DateUtils.toDate(scanModel.getDate()));
            DateTime scanResultDate = new DateTime(DateUtils.toDate(scanModel.getScanResultModel().getDate()));
            String weight = BodyFatUtils.getWeight(this, isGuestScan);
            // The weight is a number and a unit separated by a space. Example: "70 kg" gives 70
            // here and "kg" below; a factor of 0.9 would write "63.0 kg".
            float currentWeight = Float.valueOf(weight.split(" ")[0]);
            // Each pass moves both dates one month earlier, so the copies are one to six months
            // older than the real scan.
            for (int i = 0; i < 6; i++) {
                scanResultDate = scanResultDate.minusMonths(1);
                scanDate = scanDate.minusMonths(1);
                ScanModel sm = new ScanModel();
                sm.setFeedId(scanModel.getFeedId());
                sm.setDate(DateUtils.asISODate(scanDate.toDate()));
                sm.setJson(scanModel.getJson());
                sm.setStatus(scanModel.getStatus());
                sm.setDemoMode(scanModel.isDemoMode());
                sm.setId((int) scanStorage.insertScan(this, sm));

                ScanResultModel rm = new ScanResultModel();
                sm.setScanResultModel(rm);
                rm.setFeedId(scanModel.getScanResultModel().getFeedId());
                JSONObject json = null;
                try {
                    json = new JSONObject(scanModel.getScanResultModel().getJson());
                    // Rewrites main_attribute_result and main_result of the first "res" entry with
                    // the scaled value as a string.
                    json.getJSONArray("res").getJSONObject(0)
                            .getJSONObject("main_attribute_result")
                            .put("value", String.valueOf(DemoDataConfig.BODY_FAT.get(i) * value));
                    json.getJSONArray("res").getJSONObject(0)
                            .getJSONObject("main_result")
                            .put("value", String.valueOf(DemoDataConfig.BODY_FAT.get(i) * value));
                } catch (JSONException e) {
                    // leave the remaining values unchanged
                }
                rm.setJson(json.toString());
                rm.setValue(DemoDataConfig.BODY_FAT.get(i) * value);
                rm.setDate(DateUtils.asISODate(scanResultDate.toDate()));
                rm.setRead(true);
                rm.setResult(scanModel.getScanResultModel().getResult());
                rm.setScanId(sm.getId());
                rm.setId((int) scanStorage.insertOrUpdateScanResult(this, rm));


                // insert weight attribute
                String newWeight = String.valueOf(DemoDataConfig.WEIGHT.get(i) * currentWeight)
                        + " " + weight.split(" ")[1];

                scanStorage.insertScanAttribute(this, sm,
                        "weight",
                        newWeight, true);

                // insert age, gender and guest attributes
                List<ScanAttributeModel> attributeModels = (List) scanModel.getAttributeModels()
                        .get("age");
                scanStorage.insertScanAttribute(this, sm, "age",
                        attributeModels.get(0).getValue(), true);
                attributeModels = (List) scanModel.getAttributeModels()
                        .get("gender");
                scanStorage.insertScanAttribute(this, sm, "gender",
                        attributeModels.get(0).getValue(), true);

                // Present only for guest scans; the null check skips it for own scans.
                attributeModels = (List) scanModel.getAttributeModels()
                        .get("guest");
                if (attributeModels != null) {
                    scanStorage.insertScanAttribute(this, sm, "guest",
                            attributeModels.get(0).getValue(), true);
                }
            }
        }
    }

    /**
     * Request 1008 routes the return to handleReturnFromResultScreen; subclasses can override this
     * to open another screen.
     */
    protected void openResultActivity(ScanModel scanModel, FacetsModel facetModels) {
        Intent intent = new Intent(getApplicationContext(), ResultsActivity.class);
        intent.putExtra("record.model", facetModels);
        intent.putExtra("scan.model", scanModel);
        intent.putExtra("multi.scan.mode", true);
        startActivityForResult(intent, 1008);
    }

    /**
     * Guards run in order: the subclass hook, the pressed timestamp used for response_time, the
     * hasBT check whose failure shows the Bluetooth error, the device connection (a scan while
     * disconnected is remembered for the next connection), and the working flag; then any open
     * popup is dismissed and the video hidden. Consecutive feeds go straight to
     * performConsecutiveScans; other feeds need a location permission on Android 6 and later
     * before performScan.
     */
    protected void doScan() {
        onScanStarted();

        analyticsPrefs.setScannedPressed(System.currentTimeMillis());

        if (!hasBT()) {
            viewById(R.id.scanning_in_progress).setVisibility(View.VISIBLE);
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
            scanButton.setEnabled(false);
            return;
        }

        if (!isConnected()) {
            scanOnConnect = true;
            log.w("do scan ignore: not connected");
            return;
        }

        // The working flag is set by the scan paths and released by resetScreen and the result
        // handling, so a second trigger during a scan is dropped.
        if (isWorking()) {
            log.d("do scan ignored: working");
            return;
        }

        if (messagePopup != null && messagePopup.isShowing()) {
            messagePopup.dismiss();
            messagePopup = null;
        }

        if (scanVideo != null) {
            if (viewById(R.id.scanVideoView) != null) {
                viewById(R.id.scanVideoView).setVisibility(View.GONE);
            }
        }

        if (AppletConfigurations.isUseConsecutiveScans(currentFeedModel)) {
            performConsecutiveScans();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
            scanButton.setEnabled(false);
        } else {
            performScan();
        }


    }

    /**
     * Posted to the UI thread because the analysis threads call it.
     */
    private void performLogout() {
        // logout the user
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.performLogout(MultiScanActivity.this.getApplicationContext());
            }
        });
    }

    /**
     * Sends the Scanned event and marks that this applet is past its first scan.
     */
    private void reportToAnalyticsScanned() {
        reportScannedEvent();
        analyticsPrefs.setFirstAppletScan(false);
    }

    /**
     * Names the event after the feed title and lets each facet of the latest result add its
     * fields.
     */
    private void reportWidgetResultEvent() {
        BaseAnalyticsEvent baseAnalyticsEvent =
                new BaseAnalyticsEvent(currentFeedModel.getTitle(null) + " Result Event");
        addSpecificApplicationData(responseFacetModel, baseAnalyticsEvent);

    }

    /**
     * Collects the applet name and the error and scan totals kept in analyticsPrefs for this
     * visit.
     */
    private void reportAppFinished() {
        BaseAnalyticsEvent baseAnalyticsEvent = new BaseAnalyticsEvent("Finished_applet_use");
        baseAnalyticsEvent.setValue("applet_name", analyticsPrefs.getAppFinishedAppletName());
        baseAnalyticsEvent.setValue("num_of_errors", analyticsPrefs.getAppFinishedNumberOfError());
        baseAnalyticsEvent.setValue("num_of_serial_scans", analyticsPrefs.getAppFinishedNumberOfScans());
    }

    /**
     * Gathers scan context for the Scanned event: button source, time and samples since
     * calibration, device temperatures, signal strength and battery when a device object exists,
     * Bluetooth round trip, mobile network, error type, response, scan and server times, request
     * id and the instruction and tooltip flags.
     */
    private void reportScannedEvent() {

        BaseAnalyticsEvent baseAnalyticsEvent = new BaseAnalyticsEvent("Scanned");
        baseAnalyticsEvent.setValue("button", scanFromAppButton ? "scan_screen_button" : "device_button");

        ScioDevicePreferences scioDevicePreferences = new ScioDevicePreferences(this);
        long whiteRefTs = scioDevicePreferences.getWhiteReferenceTimestamp();
        // A timestamp of -1 means no calibration is recorded, and the field is left out. Example:
        // 450000 ms since calibration gives 450 seconds, then 7 minutes after integer division.
        if (whiteRefTs != -1) {
            baseAnalyticsEvent.setValue("minutes_from_last_calibration", (System.currentTimeMillis() - whiteRefTs) / 1000 / 60);
        }

        baseAnalyticsEvent.setValue("number_of_samples_since_last_calibration", scioDevicePreferences.getNumberOfScansSinceLastCalibration());

        if (getScioDevice() != null) {
            TemperatureResponseCommandHandler.DeviceTemperature temperature = getScioDevice().getLastTemperature();
            baseAnalyticsEvent.setValue("temp_temp_sensor", temperature.getChipTemperature());
            baseAnalyticsEvent.setValue("temp_aptina", temperature.getAptinaTemperature());
            baseAnalyticsEvent.setValue("temp_sample", temperature.getObjectTemperature());

            baseAnalyticsEvent.setValue("ble_RSSI", getScioDevice().getRemoteRssi());

            // Battery fields are sent only when the device has reported its battery.
            if (getScioDevice().getScioInternalBattery() != null) {
                baseAnalyticsEvent.setValue("battery_state_of_charge", getScioDevice().getScioInternalBattery().getChargePercent());
                baseAnalyticsEvent.setValue("battery_health_percentage", getScioDevice().getScioInternalBattery().getHealthPercent());
                baseAnalyticsEvent.setValue("battery_state_of_health_status", getScioDevice().getScioInternalBattery().getHealthStatus());
                baseAnalyticsEvent.setValue("battery_charging_status", getScioDevice().getScioInternalBattery().getChargingStatus().name());
            }
        }

        baseAnalyticsEvent.setValue("bt_milsec_duration", analyticsPrefs.getBTReceived() - analyticsPrefs.getBTSend());
        baseAnalyticsEvent.setValue("mobile_RSSI", NetworkUtils.getMobileRssi(this));
        baseAnalyticsEvent.setValue("mobile_network_type", NetworkUtils.getMobileNetworkType(this));
        baseAnalyticsEvent.setValue("error_type", errorType);
        // Measured from the scan press to the server result, and also added to the running total
        // in analyticsPrefs.
        long responseTime = analyticsPrefs.getResultReceived() - analyticsPrefs.getScannedPressed();
        analyticsPrefs.incResTime(responseTime);
        baseAnalyticsEvent.setValue("response_time", responseTime);
        baseAnalyticsEvent.setValue("scan_time", scanTime);
        baseAnalyticsEvent.setValue("server_time", serverTime);
        baseAnalyticsEvent.setValue("x_request_id", xRequestId);

        baseAnalyticsEvent.setValue("instructions_viewed",
                isViewedInstruction ? "viewed" : "not_viewed");
        boolean isInfoToolTipClickedInHome =
                analyticsPrefs.getInfoToolTipClickedInHome(currentFeedModel);

        baseAnalyticsEvent.setValue("info_tooltip_viewed",
                isInfoToolTipClickedInHome ? "viewed" :
                        "not_viewed");
        baseAnalyticsEvent.setValue("applet_name", currentFeedModel.getTitle(null));
    }

    /**
     * A null result adds nothing; otherwise each facet writes its own fields.
     */
    private void addSpecificApplicationData(FacetsModel responseFacetModel,
            BaseAnalyticsEvent baseAnalyticsEvent) {
        if (responseFacetModel != null) {
            for (FacetModel f : responseFacetModel.getFacets()) {
                f.applyResultBI(baseAnalyticsEvent);
            }
        }
    }

    /**
     * Matches setupUI, which creates scanVideo only for pills and body fat feeds.
     */
    private boolean isShowVideo() {
        return AppletsConstants.isPills(currentFeedModel.getInternalName()) || AppletsConstants
                .isBodyFat(currentFeedModel.getInternalName());
    }

    // must be called after setContentView()
    private void setupTheme() {
        //  get divider color by feed color
        View divider = viewById(R.id.img_seperator);
        // Color.parseColor throws IllegalArgumentException for a theme string it can't parse.
        String color = currentFeedModel.getTheme();
        divider.setBackgroundColor(Color.parseColor(color));
    }


    /**
     * Marks calibration as started, plays the calibration sound on its own thread, resets the
     * screen with the counter, then opens CalibrateActivity under request 1001 with take_sample as
     * the source screen.
     */
    private void startCalibrate() {
        isCalibrationStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SoundUtils.getInstance().playCalibrationNeededSound(MultiScanActivity.this);
            }
        }).start();
        resetScreen();
        Intent intent = new Intent(this, CalibrateActivity.class);
        intent.putExtra("analytics.from.screen", "take_sample");
        startActivityForResult(intent, 1001);
    }

    /**
     * Shows the calibration entry, its need indicator from the current device state, and the
     * no-device indicator.
     */
    private void setupTitleBar() {
        getTitleBarView()
                .showCalibrate(true)
                .setSettingsExtras(new Bundle())
                .showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED)
                .showNoScio(true);
    }


    /**
     * Binds the views and adapts the scan area to the feed type: pills and body fat feeds get an
     * instructional video with a replay control, and pills, liquids and blends hide the distance
     * hint. Consecutive-scan feeds get a new stored parent scan here, so every creation of this
     * activity inserts one. Back navigation is disabled when this screen is the app's first
     * activity.
     */
    private void setupUI() {
        // isAutoScan is read from the intent before this runs, so an auto scan shows the progress
        // overlay from the start.
        if(isAutoScan){
            viewById(R.id.scanning_in_progress).setVisibility(View.VISIBLE);
        }
        viewById(R.id.multiscan_screen_container).setVisibility(View.VISIBLE);
        numberOfScansTextView = (TextView) viewById(R.id.numberOfScans);
        scanCounterTextView = (TextView) viewById(R.id.scan_counter);
        verifiedCounterTextView = (TextView) viewById(R.id.verified_counter);
        verifiedCounterTargetTextView = (TextView) viewById(R.id.verified_counter_target);
        multiScanProgressView = (ProgressBar) findViewById(R.id.multiscan_progress_bar);
        counterTipTitleTextView = (TextView) viewById(R.id.counter_tip_title);
        counterTipMessageTextView = (TextView) viewById(R.id.counter_tip_message);

        scanButton = (Button) viewById(R.id.scanButton);
        // The powered-by line stays visible only in the two single-app builds.
        if (!Global.IS_EUROFINS_SINGLE_APP && !Global.IS_REVEAL_SINGLE_APP) {
            viewById(R.id.powered_by).setVisibility(View.GONE);
        }


        scansList = (ListView) viewById(R.id.list);

        // The adapter reads scanModels directly, so changes to that list need
        // notifyDataSetChanged.
        scanListAdapter = new ListAdapter(getActivity().getLayoutInflater());
        scansList.setAdapter(scanListAdapter);

        additionalTop = (LinearLayout) viewById(R.id.additionalTop);

        if (AppletsConstants.isPills(currentFeedModel.getInternalName())) {
            scanVideo = new ScioVideoView((TextureView) viewById(R.id.scanVideo), R.raw.pillscan4);
            scanVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (isActivityActive()) {
                        viewById(R.id.replay_video).setVisibility(View.VISIBLE);
                    }

                }
            });

            TextView instructionsTextview = (TextView) viewById(R.id.scan_hold_scio);
            instructionsTextview.setText(R.string.scan_pills_text);


            ViewUtils.setVisibility(View.GONE, viewById(R.id.distanceScan));

        } else if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
            scanVideo = new ScioVideoView((TextureView) viewById(R.id.scanVideo), R.raw.fatscan_dark);
            scanVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (isActivityActive()) {
                        viewById(R.id.replay_video).setVisibility(View.VISIBLE);
                    }
                }
            });

            viewById(R.id.videoWrapper).setBackgroundColor(Color.TRANSPARENT);
            viewById(R.id.videoCircle).setVisibility(View.GONE);

        } else if (isLiquid(currentFeedModel)) {
            ((TextView) viewById(R.id.scan_hold_scio)).setText(R.string.scan_liquids_text);

            ViewUtils.setVisibility(View.GONE, viewById(R.id.distanceScan));
        } else if (AppletsConstants.isBlend(currentFeedModel.getInternalName())) {
            ViewUtils.setVisibility(View.GONE, viewById(R.id.distanceScan), viewById(R.id.scan_hold_scio));
        }

        txtScanTitle = (TextView) viewById(R.id.txtScanTitle);

        viewFlipper = (ViewFlipper) viewById(R.id.viewSwitcher);
        // Without auto start the flipper changes child only through switchDisplayView.
        viewFlipper.setAutoStart(false);
        slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slideOutRightAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        viewFlipper.setInAnimation(slideInLeftAnimation);
        viewFlipper.setOutAnimation(slideOutRightAnimation);

        setupTheme();

        txtProcessText = (TextView) viewById(R.id.txtProcessText);
        txtProcessText.setText("");

        txtScanTitle = (TextView) viewById(R.id.txtScanTitle);


        spinner = (ImageView) viewById(R.id.imgSpinner);
        spinnerAnimation = (AnimationDrawable) spinner.getBackground();


        txtScanTitle.setText(getScanTitle());
        setScanImage((ImageView) viewById(R.id.imgIllustration));

        // Only pills and body fat feeds pass here, and scanVideo was created above for exactly
        // those.
        if (isShowVideo()) {
            viewById(R.id.imgIllustrationWrapper).setVisibility(View.GONE);
            viewById(R.id.scanVideoView).setVisibility(View.VISIBLE);
            scanVideo.start(this);
        }

        if(AppletConfigurations.isUseConsecutiveScans(currentFeedModel)){
            initParentScan();
            updateScansStateUI();
        }

        if(isScanActivityIsTheFirstActivity()){
            getTitleBarView().setBackEnabled(false);
        }

        initHeader();
    }

    /**
     * Also true when the scan button module is enabled for this feed's title.
     */
    private boolean isLiquid(FeedModel feedModel) {
        return AppletsConstants.isLiquids(feedModel.getInternalName())
                || ScanButtonModule.isShowScanButton(this, feedModel.getTitle(null));
    }

    protected boolean isSetupScanInstructions() {
        return true;
    }

    /**
     * Compares the class name of the app's initial activity intent with this class.
     */
    private boolean isScanActivityIsTheFirstActivity() {
        return AppletsConstants.getInitialAppActivity(this, true).getComponent().getClassName()
                .equals(MultiScanActivity.class.getName());
    }

    /**
     * Tapping the offline header toggles the extended text and swaps the arrows; the header starts
     * visible when there is no connection.
     */
    private void initHeader() {
        noConnectionHeader = (RelativeLayout) viewById(R.id.no_connection_header);
        noConnectionHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = (TextView) findViewById(R.id.extended_offline_text);
                        if (tv.getVisibility() == View.VISIBLE) {
                            tv.setVisibility(View.GONE);
                            findViewById(R.id.arrow_up).setVisibility(View.GONE);
                            findViewById(R.id.arrow_down).setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.VISIBLE);
                            findViewById(R.id.arrow_up).setVisibility(View.VISIBLE);
                            findViewById(R.id.arrow_down).setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        if (!isNetworkConnected()) {
            showHeader(true);
        }
    }

    /**
     * Inserted at once so its id exists before any child is uploaded; each child's parent id is
     * this row's id. The minimum valid scans and the merge algorithm come from the feed
     * configuration.
     */
    private void initParentScan() {
        parentScanModel = new ScanModel();
        // status 5: multi-scan parent
        parentScanModel.setStatus(5);
        parentScanModel.setMinValidScans(AppletConfigurations.getMinValidScans(currentFeedModel));
        parentScanModel.setChildAlgo(AppletConfigurations.getAlgo(currentFeedModel));
        parentScanModel.setDate(DateUtils.getNow());
        parentScanModel.setFeedId(currentFeedModel.getId());
        parentScanModel.setBatchId(batchId);
        parentScanModel.setId((int) scanStorage.insertScan(this, parentScanModel));
    }

    /**
     * The firmware threshold item appears only when that setting is on, and acts only with a
     * connected device reporting firmware 150 or later. The help item needs feed info and a
     * created instructions WebView, and is marked sensitive to the network connection.
     */
    @Override
    public void setupContextualSettings() {
        if (getPrefs().isSetFirmwareThresholds()) {
            getTitleBarView().addContextualSettingsItem(
                    new ContextualSettingsItem(R.drawable.menu_icon_feedback, "Set Firmware Thresholds",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getScioDevice() != null && getScioDevice().isConnected() &&
                                            getPrefs().getDeviceFWVersion() >= 150) {
                                        getScioDevice().setFirmwareThresholds(
                                                getPrefs().getFirmwareThresholdSampleIntensity(),
                                                getPrefs().getFirmwareThresholdSampleIntensityDivisor());
                                    } else {
                                        Toast.makeText(MultiScanActivity.this, "CAN'T SET! (firmware version >= 150 ?, scio connected?)", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }));
        }

        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getScioSettingsItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this));


        if (currentFeedModel.hasInfo()) {
            if (scanInstructionsContent != null) {
                ContextualSettingsItem item = new ContextualSettingsItem(R.drawable.menu_icon_help,
                        getString(R.string.contexual_settings_help), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        analyticsPrefs.setInfoToolTipClickedInHome(currentFeedModel, true);
                        FeedModel.Info info = currentFeedModel.getInfo(MultiScanActivity.this);
                        if (info != null) {
                            Intent intent = new Intent(MultiScanActivity.this, AppletInfoActivity.class);
                            intent.putExtra("show_settings", false);
                            intent.putExtra("info_text", info);
                            intent.putExtra("title_text", currentFeedModel.getTitle(getApplicationContext()) + " " + getString(R.string.info_text));
                            startActivity(intent);
                        }
                    }
                });
                item.isNetworkConnectionSensitive = true;
                getTitleBarView().addContextualSettingsItem(item);
            }
        }

    }

    @SuppressLint("StringFormatInvalid")
    @NonNull
    protected String getScanTitle() {
        // The feed title fills the format argument of the scan title string.
        String title = getString(R.string.scan_title, currentFeedModel.getTitle(this));
        return title;
    }

    /**
     * Reads the launch extras: optional photo, auto-scan flag, optional theme, guest mode and
     * tagging attributes; the produce selector flag comes from the feed name.
     */
    private void setupIntentParameters() {
        Intent intent = getIntent();

        if (intent.hasExtra("image.file.uri")) {
            imageFileUri = intent.getParcelableExtra("image.file.uri");
        }

        isAutoScan = intent.getBooleanExtra("auto.action", false);

        iProduceSelector =
                AppletsConstants.isProduceSelectorChild(currentFeedModel.getInternalName());

        if (intent.hasExtra("theme")) {
            setTheme(intent.getIntExtra("theme", -1));
        }

        // Enum.valueOf throws IllegalArgumentException when the mode string isn't one of the
        // BodyFatMode names.
        if (intent.hasExtra("my.profile.mode") &&
                C.BodyFatMode
                        .valueOf(getIntent().getStringExtra("my.profile.mode"))
                        == C.BodyFatMode.GUEST) {
            isGuestScan = true;
        }
        if (intent.hasExtra("scan.attributes")) {
            scanAttributes = (List<ScanAttributeModel>) intent.getSerializableExtra("scan.attributes");
        }
    }

    /**
     * The body is rebuilt from the template's head up to and including "<body>" and field 1 of the
     * info. It ends with the template from "</body>" to its end. A
     * missing tag or field throws, which hides the instructions and reports the exception.
     */
    private void setupScanInstructions() {
        try {
            // Creating a WebView can throw; the exception is logged and the null check below hides
            // the instructions section.
            scanInstructionsContent = new WebView(this);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        if (scanInstructionsContent == null) {
            viewById(R.id.scanInstructions).setVisibility(View.GONE);
            return;
        }
        scanInstructionsContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        scanInstructionsContent.getSettings()
                .setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        scanInstructionsContent.getSettings().setAllowFileAccess(true);
        scanInstructionsContent.getSettings().setAppCacheEnabled(true);
        scanInstructionsContent.getSettings().setJavaScriptEnabled(true);

        // No info, or an empty field 1, hides the whole section.
        if (!currentFeedModel.hasInfo() ||
                StringUtils.isEmpty(currentFeedModel.getInfo(this).fields.get(1))) {

            scanInstructionsContent.setVisibility(View.GONE);

            viewById(R.id.scanInstructions).setVisibility(View.GONE);
            return;


        }

        FeedModel.Info info = currentFeedModel.getInfo(this);
        try {
            // Example: template "<html><head></head><body>x</body></html>" with field 1 "Hi" gives
            // "<html><head></head><body>Hi</body></html>".
            StringBuilder res = new StringBuilder(
                    info.template.substring(0, info.template.indexOf(BODY_START_TAG) +
                            BODY_START_TAG.length()));
            res.append(info.fields.get(1));
            res.append(info.template
                    .substring(info.template.indexOf(BODY_END_TAG)));
            // Loaded against the asset fonts base URL as text/html in UTF-8.
            scanInstructionsContent
                    .loadDataWithBaseURL(BASE_URL, res.toString(), TEXT_HTML_CHARSET,
                            "UTF-8", null);

            ((LinearLayout) viewById(R.id.lin)).addView(scanInstructionsContent);
        } catch (Exception e) {
            scanInstructionsContent.setVisibility(View.GONE);
            viewById(R.id.scanInstructions).setVisibility(View.GONE);
            Crashlytics.logException(e);
        }
    }

    /**
     * Starts this visit's analytics: clears the finished-applet totals, records the applet name
     * and home as the produce selector source, and marks a produce selector series to be sent.
     */
    private void setupAnalytics() {
        analyticsPrefs = new AnalyticsPrefs(getActivity());
        analyticsPrefs.resetFinishedApplet();
        analyticsPrefs.setAppFinishedAppletName(currentFeedModel.getTitle(null));
        analyticsPrefs.setProduceSelectorGeneratedBy("home");
        if (iProduceSelector) {
            analyticsPrefs.setProduceSelectorSeriesSendEvent(true);
        }
    }

    //---------------------------//
    //---------- ListAdapter ----------//
    //---------------------------//
    public class ListAdapter extends BaseAdapter<List<ScanModel>> {

        /**
         * Inflater for list rows; the adapter reads and counts scanModels directly, and
         * setInternalData does nothing.
         */
        private LayoutInflater inflater;
        /**
         * Rebuilt on every getView call, newest scan first; the error-row click listeners read
         * whichever copy is current.
         */
        private ArrayList<ScanModel> scanModelsReversed;

        public ListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public List<ScanModel> getData() {
            return scanModels;
        }

        /**
         * Row views are recycled through the ViewHolder, and position 0 is the newest scan.
         * Example with three scans in scanModels: the reversed copy is [third, second, first], so
         * position 0 shows the third scan labelled "Scan 3" (3 - 0).
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_multiscan_summary, parent, false);

                holder = new ViewHolder();
                holder.statusIcon = (ImageView) ViewUtils.viewById(v, R.id.status_icon);
                holder.scan = (TextView) ViewUtils.viewById(v, R.id.scan);
                holder.message = (TextView) ViewUtils.viewById(v, R.id.scan_message);
                holder.scanTime = (TextView) ViewUtils.viewById(v, R.id.scan_time);

                DrawableCompat
                        .setTint(holder.statusIcon.getDrawable(), getResources().getColor(R.color.primary_color));
                v.setTag(holder);
            } else {
                // A recycled row may have been an error row, so its texts go back to the default
                // color.
                holder = (ViewHolder) v.getTag();
                holder.scan.setTextColor(getResources().getColor(R.color.black_light));
                holder.scanTime.setTextColor(getResources().getColor(R.color.black_light));
                holder.message.setTextColor(getResources().getColor(R.color.black_light));
            }

            scanModelsReversed = new ArrayList<>();
            scanModelsReversed.addAll(scanModels);
            Collections.reverse(scanModelsReversed);

            final ScanModel scanModel = scanModelsReversed.get(position);

            // The icon may still animate or hold a listener from the row's previous scan.
            holder.statusIcon.clearAnimation();
            holder.statusIcon.setOnClickListener(null);

            // status 3 / 2: error from server / device, 0: pending, 1: verified
            if (scanModel.getStatus() == 3 || scanModel
                    .getStatus() == 2) {
                // Error rows get red texts and open MultiScanErrorActivity with the scan and its
                // number as shown in the list.
                setError(holder.statusIcon, holder.message, scanModel.getScanResultModel());
                holder.scan.setTextColor(getResources().getColor(R.color.red));
                holder.scanTime.setTextColor(getResources().getColor(R.color.red));

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), MultiScanErrorActivity.class);
                        intent.putExtra("scan.model", scanModel);
                        intent.putExtra("scan.number", scanModelsReversed.size() - position);
                        startActivity(intent);
                    }
                });
            } else if (scanModel.getStatus() == 0) {
                // Pending rows spin an uploading icon while online and show an offline icon
                // otherwise.
                if (isNetworkConnected() && !poorConnection) {
                    holder.statusIcon.setImageResource(R.drawable.quickscan_before_sent);
                    holder.statusIcon
                            .startAnimation(AnimationUtils.loadAnimation(MultiScanActivity.this, R.anim.pending_rotate));
                    holder.message.setText(getActivity().getString(R.string.uploading));
                } else {
                    holder.statusIcon.setImageResource(R.drawable.no_internet);
                    DrawableCompat
                            .setTint(holder.statusIcon.getDrawable(), (getResources().getColor(R.color.grey_dark2)));
                    holder.message.setText(getActivity().getString(R.string.will_upload_when_online));
                }
            } else if (scanModel.getStatus() == 1) {
                holder.statusIcon.setImageResource(R.drawable.quickscan_sent_success);
                DrawableCompat
                        .setTint(holder.statusIcon.getDrawable(), getResources().getColor(R.color.primary_color));
                holder.message.setText(getActivity().getString(R.string.verified));
            }

            holder.scan.setText(getActivity().getString(R.string.scan_summary_scan) + " " + (scanModelsReversed
                    .size() - position));
            Date scanDate = DateUtils.toDate(scanModel.getDate());

            Prefs prefs = new Prefs(MultiScanActivity.this);
            // The language comes from prefs and falls back to the first supported one; the time is
            // shown in 12-hour "hh:mm aa" form in that locale.
            String language = prefs.get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));
            if (!Global.SUPPORTED_LANGUAGES.contains(language)) {
                language = Global.SUPPORTED_LANGUAGES.get(0);
            }
            Locale locale = new Locale(language);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", locale);
            String scanDateFormat = sdf.format(scanDate);
            holder.scanTime.setText(scanDateFormat);

            return v;

        }

        /**
         * Matches the stored result text exactly against three known messages; anything else shows
         * the generic failed text.
         */
        private void setError(ImageView pic, TextView msg, ScanResultModel result) {
            String errorMessage = result.getResult();
            msg.setTextColor(getResources().getColor(R.color.red));
            if (errorMessage.equals("Material not recognized")) {
                pic.setImageResource(R.drawable.list_scan_not_recognized);
                msg.setText("Not Recognized\nScan Again");
            } else if (errorMessage.equals("Unsuccessful Scan: Weak Signal")) {
                pic.setImageResource(R.drawable.list_message_weak_signal);
                msg.setText("Weak Signal\nScan Again");
            } else if (errorMessage.equals("Unsuccessful Scan: Too Bright")) {
                pic.setImageResource(R.drawable.list_too_bright);
                msg.setText("Too Bright\nScan Again");
            } else {
                pic.setImageResource(R.drawable.list_error);
                msg.setText(R.string.scan_summary_scan_failed);
            }
        }

        @Override
        protected void setInternalData(List<ScanModel> data) {
        }

        /**
         * Counts scanModels directly.
         */
        @Override
        public int getCount() {
            return scanModels.size();
        }

        @Override
        public Object getItem(int position) {
            return scanModels.get(position);
        }

        private class ViewHolder {
            RelativeLayout listItemContainer;
            ImageView statusIcon;
            TextView scan;
            TextView message;
            TextView scanTime;
        }
    }


    /**
     * isSaveScan uses this and isComingSoon to skip storing scans.
     */
    public boolean isSpectroScan(FeedModel feedModel) {
        return FeedModel.Type.SPECTROMETER == feedModel.getType();
    }

    public boolean isComingSoon(FeedModel feedModel) {
        return FeedModel.Status.COMING_SOON == feedModel.getStatus();
    }


    /**
     * Forwards the change to an open summary popup, redraws the counters, hides the header and
     * starts background processing of pending scans; returns true.
     */
    @Override
    public boolean onNetworkConnectionRestored() {
        super.onNetworkConnectionRestored();

        if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
            scanSummaryPopup.onNetworkConnectionRestored();
            scanListAdapter.notifyDataSetChanged();
        }

        updateScansStateUI();
        showHeader(false);
        BackgroundIntentService.startOfflineProcessing(true);
        return true;
    }

    /**
     * Forwards to an open summary popup, shows the offline header and redraws the counters, so
     * pending scans show as offline; returns true.
     */
    @Override
    public boolean onNetworkConnectionLost() {
        super.onNetworkConnectionLost();

        if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
            scanSummaryPopup.onNetworkConnectionLost();
            scanListAdapter.notifyDataSetChanged();
        }

        showHeader(true);

        updateScansStateUI();
        return true;
    }

    /**
     * System connectivity combined with the last known upload quality. Example: Wi-Fi up but the
     * last consecutive upload timed out gives false.
     */
    @Override
    public boolean isNetworkConnected() {
        return NetworkUtils.isNetworkConnected(MultiScanActivity.this) && !poorConnection;
    }

    /**
     * The extras are read off the UI thread; the list is searched and updated on the UI thread.
     * Only the first scan with the broadcast id is updated; the
     * result model is replaced only when one is sent. An id of -1, or a missing one, is ignored.
     */
    private void handleRecordUpdate(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Missing extras read as -1 and null.
                final int scanId = intent.getIntExtra("id", -1);
                final int status = intent.getIntExtra("status", -1);
                final String recordId = intent.getStringExtra("record_id");
                final ScanResultModel result = (ScanResultModel) intent.getSerializableExtra("result");

                log.d("id: " + scanId + ", status: " + status);

                if (scanId != -1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ScanModel scan : scanModels) {
                                if (scan.getId() == scanId) {
                                    log.d("scan record found! updating...");
                                    // The status and record id are overwritten even when the
                                    // broadcast carried -1 or null for them.
                                    scan.setStatus(status);
                                    scan.setRecordId(recordId);
                                    if (result != null) {
                                        scan.setScanResultModel(result);
                                    }
                                    scanListAdapter.notifyDataSetChanged();
                                    updateScansStateUI();

                                    return;
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Nothing to clean when no child scans exist. Online, the server batch is deleted first and
     * the local rows only after it succeeds; offline, only the local rows are deleted and the
     * leftover count is logged.
     */
    private void cleanUpScans() {
        if (scanModels == null || scanModels.isEmpty()) {
            return;
        }

        // inform the server for cleanup
        if (isNetworkConnected()) {
            Log.d(TAG, "TESTING: going to deleteBatch");
            // If the server delete fails the callback never runs, so the local rows stay.
            deleteBatch(currentFeedModel.getId(), new Runnable() {
                @Override
                public void run() {
                    // delete all from DB
                    deleteScansFromDB();
                }
            });
        } else {
            Timber.e("TODO! Handle scans on server but not on device. " + scanModels.size() + " left on server.");
            Crashlytics
                    .log("TODO! Handle scans on server but not on device. " + scanModels.size() + " left on server.");

            // delete all from DB
            deleteScansFromDB();
        }
    }

    /**
     * Runs the delete request in the background with the loading view shown; it sends the batchId
     * field as it is at run time, and only a success runs the given callback.
     */
    private void deleteBatch(final String feedId, final Runnable runnable) {
        // delete from server too
        ServerAsyncTask.execute(new CPAsyncTask(this,
                getString(R.string.failed_to_delete_item_title)) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(true);
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance())
                        .deleteBatch(MultiScanActivity.this, feedId, batchId);
            }

            @Override
            protected void onPostExecute() {
                showLoading(false);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                runnable.run();
            }
        });
    }


    /**
     * Leaves the batch for later processing: the tagging attributes are attached to the parent and
     * stored with status 1, then OfflineResultsActivity opens for the parent under request 1008
     * and this screen finishes.
     */
    public void onPendingResult() {
        ScanStorage scanStorage = StorageManager.getStorage(getApplicationContext(), ScanStorage.class);
        parentScanModel.getAttributeModels().put("user_tagging", scanAttributes);
        // A null list is put in the map as null and no attribute rows are written.
        if (scanAttributes != null)
            for (ScanAttributeModel e : scanAttributes) {
                e.setStatus(1);
                e.setId(((int) scanStorage
                        .insertScanAttribute(getActivity(), parentScanModel, "user_tagging", e.getValue(), e.isMandatory(),
                                ((UserTaggingModel) e).getScanAttributeId(),
                                e.getStatus())));
            }
        Intent intent = new Intent(this, OfflineResultsActivity.class);
        intent.putExtra("scan.model", parentScanModel);
        intent.putExtra("multi.scan.mode", true);
        startActivityForResult(intent, 1008);

        finish();

    }

    /**
     * Marks the batch as chosen so finish keeps it. Offline, the parent becomes pending (status 0)
     * and goes to the offline screen. Online, the server aggregates the batch in the background;
     * success stores the parent's record id, status, attributes and result row and opens
     * ResultsActivity, while a connection error or timeout falls back to the pending path with
     * background processing started.
     */
    private void analyzeParent() {
        analyzeParentSelected = true;

        if (!isNetworkConnected()) {
            parentScanModel.setStatus(0);
            scanStorage.updateScan(getApplicationContext(), parentScanModel);

            onPendingResult();

            return;
        }

        // "Done" was pressed
        SimpleAsyncTask.execute(new CPAsyncTask(getActivity(),
                getActivity().getString(R.string.failed_to_analyze_scan_title)) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showBlockContent(true);
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI api =
                        new ServerAPI(
                                ConsumerModelParser.getInstance());

                // The aggregate is requested by the parent's batch id and the device id.
                BaseServerResponse response = api.aggregateResult(getActivity(),
                        currentFeedModel.getId(), getPrefs().getSCiOId(), parentScanModel.getBatchId());
                if (response != null && response.isSuccess()) {
                    AnalyzeResponseModel analyzeResponseModel =
                            (AnalyzeResponseModel) response.getModel();

                    FacetsModel facetsModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                    ErrorFacetModel errorFacetModel =
                            FacetsManager.getInstance().getErrorFacet(facetsModel);

                    parentScanModel.setRecordId(facetsModel.getRecordId());
                    // Status 3 when the aggregate carries an error facet, 1 otherwise.
                    parentScanModel.setStatus(errorFacetModel != null ? 3 : 1);
                    scanStorage.updateScan(getApplicationContext(), parentScanModel);

                    // add demo data
                    facetsModel = DemoFacetsModelManipulatorManager.getInstance()
                            .manipulate(getApplicationContext(), currentFeedModel, facetsModel);

                    // apply applet specific data
                    facetsModel = AppletsFacetsModelManipulatorManager.getInstance()
                            .manipulate(getApplicationContext(), currentFeedModel.getInternalName(),
                                    parentScanModel, facetsModel);

                    parentScanModel.getAttributeModels().put("user_tagging", scanAttributes);
                    if (scanAttributes != null)
                        for (ScanAttributeModel e : scanAttributes) {
                            e.setStatus(1);
                            e.setId(((int) scanStorage
                                    .insertScanAttribute(getActivity(), parentScanModel, "user_tagging", e.getValue(), e.isMandatory(),
                                            ((UserTaggingModel) e).getScanAttributeId(),
                                            e.getStatus())));
                        }

                    ScanResultModel scanResultModel = new ScanResultModel();
                    scanResultModel.setScanId(parentScanModel.getId());
                    scanResultModel.setFeedId(parentScanModel.getFeedId());
                    scanResultModel.setRead(true);
                    scanResultModel.setJson(response.getHcasString());
                    scanResultModel.setDate(DateUtils.getNow());
                    scanResultModel.setResult(FacetsManager.getInstance()
                            .getResult(getApplicationContext(), currentFeedModel, facetsModel,
                                    errorFacetModel));
                    scanResultModel.setValue(
                            FacetsManager.getInstance().getEstimationValue(facetsModel, errorFacetModel));

                    scanResultModel.setId((int) scanStorage
                            .insertOrUpdateScanResult(getApplicationContext(), scanResultModel));


                    parentScanModel.setScanResultModel(scanResultModel);
                }
                return response;
            }

            // on connection error -> mark as pending and process offline
            @Override
            protected void onConnectionError() {
                // Same pending fallback as the offline branch above, with background offline
                // processing started as well.
                parentScanModel.setStatus(0);
                scanStorage.updateScan(getApplicationContext(), parentScanModel);

                BackgroundIntentService.startOfflineProcessing(false);
                onPendingResult();
            }

            @Override
            protected void onFail(BaseServerResponse response) {
                // A timeout is treated like a connection error; other failures use the base
                // handling.
                if (response != null && response.isTimeOut()) {
                    parentScanModel.setStatus(0);
                    scanStorage.updateScan(getApplicationContext(), parentScanModel);

                    BackgroundIntentService.startOfflineProcessing(false);
                    onPendingResult();
                } else {
                    super.onFail(response);
                }
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                final AnalyzeResponseModel responseModel =
                        (AnalyzeResponseModel) response.getModel();
                if (responseModel != null) {
                    final Intent intent =
                            new Intent(getApplicationContext(), ResultsActivity.class);
                    // ScanAttributesFacet entries are linked to the parent scan before the results
                    // screen opens.
                    List<? extends FacetModel> facets = responseModel.getFacets();
                    for (FacetModel facetModel : facets) {
                        if ("ScanAttributesFacet".equals(facetModel.getType())) {
                            ScanAttributesFacetModel facetModel1 = (ScanAttributesFacetModel) facetModel;
                            facetModel1.setScanModel(parentScanModel);
                        }
                    }
                    intent.putExtra("record.model",
                            new FacetsModel(currentFeedModel, responseModel, parentScanModel));
                    intent.putExtra("scan.model", parentScanModel);
                    intent.putExtra("multi.scan.mode", true);
                    startActivityForResult(intent, 1008);

                    finish();
                } else {
                    // A success without a model shows a general error and keeps this screen open.
                    ErrorUtils.showGeneralError(getActivity(),
                            getActivity().getString(R.string.failed_to_analyze_scan_title), null);
                }
            }

            @Override
            protected void onPostExecute() {
                showBlockContent(false);
            }
        });
    }

    /**
     * Back asks for confirmation first; only the popup's OK goes back, through handleBackPressed.
     */
    @Override
    public void onBackPressed() {
        final MessagePopup messagePopup =
                new MessagePopup(this, MessagePopup.Type.ERROR, getBaseView());
        messagePopup.setTitle(getResources().getString(R.string.abort_scan_result_title))
                .setMessage(getResources().getString(R.string.abort_multiscan));
        messagePopup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messagePopup.dismiss();
                handleBackPressed();
            }
        });
        messagePopup.show();
    }

    /**
     * Public path to the framework back behavior, bypassing the confirmation.
     */
    public void handleBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getIgnoreScioSampler() {
        return true;
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    /**
     * Empty hook called first by doScan; subclasses may override it.
     */
    protected void onScanStarted() {
    }
}
