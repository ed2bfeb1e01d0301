/*
 * Runs one scanning screen: it waits for a connected device, takes a reading when the on-screen
 * button or the device button is pressed, and builds a JSON request from that reading and the last
 * white reference. It posts the request to the server on a background thread and then opens a
 * results screen or an offline results screen. There are three paths: a single scan (performScan,
 * scanRegular, performAnalyse, performAnalyzeApi); consecutive scans grouped under a batch id and
 * a parent scan, which are tallied in scanModels and shown in a summary popup; and a Dolphin
 * series that repeats readings and merges their results. Worker threads write scanModel,
 * responseFacetModel and the timing fields, and UI-thread runnables read them afterwards.
 * Calibration can interrupt any scan by launching CalibrateActivity with request code 1001, and
 * both results screens are started with request code 1008, so onActivityResult routes on these two
 * codes.
 */
package com.jalvotec.consumer.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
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
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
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
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.applets.AppletsFacetsModelManipulatorManager;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.config.DemoDataConfig;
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
import com.jalvotec.consumer.widgets.ObservableScrollView;
import com.jalvotec.consumer.widgets.ScanAttributesFacetModel;
import com.jalvotec.consumer.widgets.ScanButtonModule;
import com.jalvotec.consumer.widgets.ScioVideoView;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

/**
 * The base class delivers the device lifecycle callbacks overridden below and supplies the
 * connection, working-flag, timeout and title-bar helpers that every scan path depends on.
 */
public class ScanActivity extends BaseScioAwareActivity {

	/**
	 * Used as the MIME type when the instructions HTML is loaded into the WebView in
	 * setupScanInstructions.
	 */
	private static final String TEXT_HTML_CHARSET = "text/html";
	private static final String TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=UTF-8";
	/**
	 * Base URL given to loadDataWithBaseURL, so relative references in the instructions template
	 * resolve against the app's bundled asset fonts folder.
	 */
	private static final String BASE_URL = "file:///android_asset/fonts/";

	private static final Logger log = Logger.getLogger(ScanActivity.class).setLogLevel(1);
	/**
	 * Duration in milliseconds of the animated scroll that displayInstructions runs when the
	 * instructions are opened or closed.
	 */
	private static final int SCAN_INSTRUCTION_SCROLL_DURATION_ON_CLICK = 500;

	/**
	 * Child index of the ViewFlipper passed straight to setDisplayedChild, so it must match the
	 * order of the flipper's children in the layout: index 0 is the ready view.
	 */
	private static final int STATE_READY = 0;

	/**
	 * Child index 1 of the ViewFlipper, the view shown while a reading and its analysis are in
	 * progress.
	 */
	private static final int STATE_SCAN = 1;

	/**
	 * Messages stepped through by changeProcessText every two seconds during a single scan, so the
	 * last one shown is the analyze step while the server call runs.
	 */
	private static final int[] PROCESS_TEXT = { R.string.process_sampling, R.string.process_create_spectrum, R.string.process_analyze };

	/**
	 * Shorter message sequence used by the consecutive and Dolphin paths, which stop on the
	 * spectrum step.
	 */
	private static final int[] PROCESS_TEXT_WITHOUT_ANALYZE = { R.string.process_sampling, R.string.process_create_spectrum };

	/**
	 * Markers searched for in the feed's info template; setupScanInstructions keeps everything up
	 * to and including the start tag, inserts the instructions field, then appends from the end
	 * tag onward.
	 */
	private static final String BODY_START_TAG = "<body>";
	private static final String BODY_END_TAG = "</body>";

	/**
	 * Latest server result after the demo and applet manipulators. It is written on worker threads
	 * in performAnalyzeApi, performAnalyzeConsecutiveScansApi and performAnalyseMany, and read on
	 * the UI thread by startResultActivity and reportWidgetResultEvent.
	 */
	protected FacetsModel responseFacetModel;

    private TextView numberOfScansTextView;

    /**
     * Registered in onStart and unregistered in onStop, so record updates for batch scans only
     * reach this screen while it is visible.
     */
    private BroadcastReceiver scanUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("received update from server!");
            handleRecordUpdate(intent);
        }
    };

    /**
     * A single thread runs the Dolphin analyses one at a time in the order the readings arrive.
     * onDestroy shuts it down, and tasks still queued then return early because isDolphinScansOk
     * has been cleared.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private ViewFlipper viewFlipper;

    private WebView scanInstructionsContent;

    private ObservableScrollView scrollView;

    private TextView txtScanTitle;

    /**
     * Tracks whether the scroll view is showing the instructions; displayInstructions and the
     * end-of-scroll listener both flip it.
     */
    private boolean isInstructionsOpen = false;
    private ImageView instructionsArrow;
    private ImageView spinner;
    /**
     * Set when a scan is requested while the device is disconnected or when an auto-scan is armed;
     * onScioConnected consumes it and starts the scan.
     */
    private boolean scanOnConnect = false;
    private TextView txtProcessText;
    private boolean isViewedInstruction = false;
    /**
     * Error category reported in the Scanned analytics event. Each analysis resets it to "none",
     * and error branches overwrite it before reporting.
     */
    private String errorType = "none";
    /**
     * Database row for the current single scan. initScanModel replaces it only when isSaveScan is
     * true and the response was saved, so otherwise it keeps its earlier value, possibly null.
     */
    private ScanModel scanModel;
    private MessagePopup messagePopup;
    /**
     * Position in the message array that changeProcessText shows next; each scan resets it to 0
     * before starting a new chain.
     */
    private int processTextIndex = 0;
    private Animation slideInLeftAnimation;
    private Animation slideOutRightAnimation;
    private AnimationDrawable spinnerAnimation;
    /**
     * Taken from the "auto.action" intent extra. onResume consumes it once and starts a scan if
     * the scan button is still enabled.
     */
    private boolean isAutoScan = false;
    private LinearLayout additionalTop;
    /**
     * Optional photo passed in the intent; when present, prepareRequest scales it and adds it to
     * the request as base64 JPEG.
     */
    private Uri imageFileUri;
    /**
     * Prevents a second calibration launch while one is already open; onActivityResult clears it
     * for any returning activity.
     */
    private boolean isCalibrating = false;
    private Button scanButton;
    /**
     * onScioButton uses tryLock, so a device-button press that arrives while another thread still
     * holds the lock is dropped rather than queued.
     */
    private Lock scanLock = new ReentrantLock();
    /**
     * Set in the overridden finish() and checked in onResume; it is separate from the framework's
     * isFinishing() method, which onResume also calls.
     */
    private boolean isFinishing = false;
    /**
     * Holds the start timestamp while a reading is pending, and onSuccess overwrites it with the
     * elapsed time: for example, started at 1000 and succeeded at 3500 gives 2500 ms.
     */
    private long scanTime;
    /**
     * Same pattern as scanTime, but around the blocking server call: the timestamp is taken before
     * the call and the elapsed milliseconds replace it afterwards.
     */
    private long serverTime;
    private String xRequestId;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Once startCalibrate has run, onResume stops launching calibration on its own, so returning
     * from the calibration screen does not reopen it.
     */
    private boolean isCalibrationStarted = false;
    private ScioVideoView scanVideo;

    /**
     * Collects facet results that will be combined: error-free consecutive results and every
     * successful Dolphin result. When its size reaches numberOfDolphinScans, the Dolphin results
     * are merged into one.
     */
    private List<FacetsModel> scanResults = new ArrayList<FacetsModel>();
    /**
     * Number of readings in a Dolphin series; performScan replaces this default with the value
     * stored in preferences before the first reading.
     */
    private int numberOfDolphinScans = 5;
    /**
     * Cleared by any Dolphin error, timeout, calibration request or failed analysis, and by
     * onDestroy. While false, no further Dolphin readings are analysed and no next reading is
     * scheduled.
     */
    private boolean isDolphinScansOk = true;
    /**
     * Chooses the "button" value of the Scanned event: true means the on-screen button, false
     * means the device button.
     */
    private boolean scanFromAppButton;
    private ScanSummaryPopup scanSummaryPopup;
    /**
     * Counts new readings in the current consecutive batch (rescans are not counted) and readings
     * in the current Dolphin series; resetScreen(true) and resetConsecutiveScans set it back to 0.
     */
    private int numberOfScans = 0;
    /**
     * Child scans of the current batch in the order they were taken. The summary popup displays
     * it, and handleRecordUpdate updates entries as the server reports on them.
     */
    private List<ScanModel> scanModels = new ArrayList<ScanModel>();
    /**
     * Batch parent row created by initParentScan; every consecutive child gets its id as parent
     * id, so it must exist before the first consecutive result is stored.
     */
    private ScanModel parentScanModel;
    private boolean iProduceSelector = false;
    private boolean isGuestScan = false;
    /**
     * Random id for this activity instance's batch, kept across recreation by onSaveInstanceState.
     * onResume sets it to null for feeds without consecutive scans, and a null value leaves
     * "batch_id" out of the request because org.json's put removes a key whose value is null.
     */
    private String batchId = UUID.randomUUID().toString();
    /**
     * When set, the next consecutive reading is attached to this existing model instead of
     * creating a new one. It stays set until resetConsecutiveScans clears it.
     */
    private ScanModel rescanModel;
    /**
     * Tag values from the "scan.attributes" extra. They are forwarded to MultiScanActivity, sent
     * as widget_scan_attributes, and stored as "user_tagging" attributes; every entry is cast to
     * UserTaggingModel wherever it is used.
     */
    private List<ScanAttributeModel> _userTaggingModels;
	
	@Override
	protected boolean isKeepScreenOn() {
		return true;
	}

	/**
	 * Hook checked in onCreate; a subclass returning false skips loading the instructions WebView
	 * entirely.
	 */
	protected boolean isSetupScanInstructions() {
		return true;
	}

	/**
	 * Hook called first in every doScan, before the Bluetooth, connection and busy checks, so it
	 * also runs for scans that are then refused.
	 */
	protected void onScanStarted() {

	}

	public ScanModel getScanModel() {
		return scanModel;
	}
	
	/**
	 * Only the batch id survives recreation; counters, the batch list and the parent scan start
	 * afresh.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (batchId != null) {
			outState.putString("batchId", batchId);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// A missing key yields null, which the rest of the code treats as no batch.
		batchId = savedInstanceState.getString("batchId", null);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// If the base class's setupTheme returns true, onCreate stops here, before super.onCreate
		// and before any view or field is set up.
		if (setupTheme(savedInstanceState))
			return;

		super.onCreate(savedInstanceState);
		// Starts location updates so prepareRequest can read the last known location; onDestroy
		// stops them.
		LastLocationService.requestUpdate(this);
		setContentView(R.layout.activity_scan);

		// Order matters: setupIntentParameters sets isAutoScan and the guest flag that setupUI
		// reads, and setupUI creates the WebView that setupScanInstructions fills.
		setupIntentParameters();

		setupUI();

		if (isSetupScanInstructions()) {
			setupScanInstructions();
		}

		setupTitleBar();

		setupAnalytics();
	}

	/**
	 * Stores the current time in seconds before showing the warning, so the two-week check in
	 * onResume stays quiet until that interval has passed.
	 */
	public void showSilageWarning() {
	    Prefs prefs = new Prefs(getApplicationContext());
        long nowSec = System.currentTimeMillis() / 1000;
        prefs.setLastWarning(nowSec);
        showMessageWarning(getString(R.string.warning), getString(R.string.silage_piles_warning));
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // The current feed is read from the shared repository under the "feed" key; almost every
        // method below repeats this lookup and assumes it returns a FeedModel.
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        if (AppletConfigurations.isShowSafetyMessage(currentFeedModel)) {
            final Prefs prefs = new Prefs(getApplicationContext());
            long nowSec = System.currentTimeMillis() / 1000;
            long otegoSafetyLastWarning = prefs.getLastWarning();

            // Two weeks in seconds: 60 × 60 × 24 × 14 = 1,209,600. With a stored warning time of
            // 0, the difference always exceeds this, so the warning shows.
            long twoWeeks = 60 * 60 * 24 * 14;

            if ((nowSec - otegoSafetyLastWarning) > twoWeeks) {
                showSilageWarning();
            }
        }

		// Uses the framework's isFinishing(); when the activity is already closing, the device,
		// calibration and auto-scan checks below are skipped.
		if (isFinishing()) return;
		
		// Any Bluetooth support status other than ALL_GOOD shows the no-Bluetooth banner in
		// additionalTop and disables the scan button until a connection callback enables it again.
		if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
			ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
			scanButton.setEnabled(false);
		}

		// Calibration is launched from here at most once per instance, and never while an
		// auto-scan is pending; the auto-scan goes through performScan, which starts calibration
		// itself when needed.
		if (!isCalibrationStarted && !isFinishing && isCalibrateNeeded() != CalibrateStatus.NO_NEED && !isAutoScan) {
			startCalibrate();
			log.d("startCalibrate onResume" + isCalibrateNeeded());
			return;
		}
		
		// checkPermission may disable the button when location permission is missing; the
		// auto-scan runs only while the button is still enabled, and isAutoScan is cleared so it
		// runs once.
		if (isAutoScan && !isFinishing) {
			checkPermission();
			if (scanButton.isEnabled()) {
				isAutoScan = false;
				doScan();
			}
		}

        // Consecutive feeds refresh the required-scans label; other feeds drop the batch id so
        // their requests and stored rows carry none.
        if (AppletConfigurations.isUseConsecutiveScans(currentFeedModel)) {
            updateScanCounter();
        } else {
            batchId = null;
        }
	}

    /**
     * Shows the required number of scans read from preferences for this feed, with the feed's
     * maximum passed along, through the requires_x_scans string.
     */
    private void updateScanCounter() {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        int currentCount = getPrefs().getNumberOfScans(currentFeedModel, AppletConfigurations.getMaxScans(currentFeedModel));
        numberOfScansTextView.setText(getResources().getString(R.string.requires_x_scans, currentCount));
    }

    /**
     * Posted so the scroll view has been laid out and has a real height; the main container is
     * then given that height, so the instructions appended below begin exactly one screen down,
     * where displayInstructions scrolls to.
     */
    private void setupScrollHeight() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				
				int height = scrollView.getHeight();
				
				LinearLayout lin = (LinearLayout) findViewById(R.id.main);
				ViewGroup.LayoutParams params = lin.getLayoutParams();
				params.height = height;
				
				lin.requestLayout();
				lin.invalidate();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The replay button is hidden on pause; resetScreen shows the video again when the screen
		// is next reset.
		if (scanVideo != null && viewById(R.id.replay_video) != null) {
			scanVideo.pause();
			viewById(R.id.replay_video).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {
        super.onStart();
        // The action string must match the one sent by whatever broadcasts record updates;
        // handleRecordUpdate reads "id", "status", "record_id" and "result" from it.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanUpdatedReceiver,
                new IntentFilter("com.jalvotec.consumer.action.RECORD_UPDATED"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanUpdatedReceiver);

		// Stopping abandons any scan in progress: timeouts are cleared, the counter is zeroed, the
		// first process message is restored and the screen goes back to ready.
		clearScioTimoutAll();
        numberOfScans = 0;
		txtProcessText.setText(PROCESS_TEXT[0]);
        
        if (scanVideo!= null && viewById(R.id.replay_video) != null) {
    		scanVideo.stop();
    		viewById(R.id.replay_video).setVisibility(View.GONE);
        }
        
        // resetScreen(true) also zeroes numberOfScans and refreshes the counter label, on top of
        // the reset above.
        resetScreen();
	}

	@Override
	protected void onDestroy() {

        // Built from analyticsPrefs before super.onDestroy, using the counters kept since
        // setupAnalytics.
        reportAppFinished();

		super.onDestroy();

        if (scanVideo != null)
            scanVideo.destroy();

		// Clearing the flag stops any Dolphin callbacks and queued analyses that are still in
		// flight; after shutdown the executor accepts no new tasks.
		isDolphinScansOk = false;
		executorService.shutdown();

		LastLocationService.stop(this);
	}

	@Override
	public void onScioServicesDiscovered() {
		super.onScioServicesDiscovered();
	}
	
	/**
	 * Runtime permissions exist only from API 23. The button is disabled only when both fine and
	 * coarse location are denied, and this method never re-enables it.
	 */
	public void checkPermission() {
		if (Build.VERSION.SDK_INT >= 23) {

			int hasFineLocation_RC;
			int hasCoarseLocation_RC;
	
			hasFineLocation_RC = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			hasCoarseLocation_RC = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
	
			if (hasFineLocation_RC != PackageManager.PERMISSION_GRANTED &&
				hasCoarseLocation_RC != PackageManager.PERMISSION_GRANTED) {
				ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
				scanButton.setEnabled(false);
			}
		}
	}

	/**
	 * Order matters: the button is enabled first and checkPermission may then disable it again, so
	 * a missing location permission still blocks scanning after a reconnect.
	 */
	@Override
	public void onScioConnected() {
		super.onScioConnected();
		ScioConnectionUtils.resetErrorView(this, additionalTop);
		scanButton.setEnabled(true);
		updateCalibrationThresholds();
		checkPermission();

		// A posted runnable with zero delay runs doScan after this callback returns, on the UI
		// thread that owns the flipper.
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
	protected void onScioTimeout(int timeout) {
		super.onScioTimeout(timeout);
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
	
	/**
	 * A disconnect during a scan resets the screen through a runnable posted to the title bar
	 * view, because this callback may not run on the UI thread.
	 */
	@Override
	public void onScioDisconnected() {
		super.onScioDisconnected();
		log.d("scio disconnected while working - cancel work");
		ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
		scanButton.setEnabled(false);
		if (isWorking()) {
			getTitleBarView().post(new Runnable() {
				@Override
				public void run() {
					resetScreen();
				}
			});
		}
	}


	/**
	 * With no device object, this reports NO_NEED, so the calibration checks in onResume,
	 * performScan and performConsecutiveScans let the scan proceed.
	 */
	@Override
	protected CalibrateStatus isCalibrateNeeded() {
		if (getScioDevice() != null)
			return getScioDevice().isCalibrationNeeded();
		return CalibrateStatus.NO_NEED;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every returning activity, so a calibration that was cancelled or finished
		// does not block later scans.
		isCalibrating = false;

		// 1001 is the request code startCalibrate uses; 1008 is used for both the results and the
		// offline results screens. A 1008 result without data is ignored.
		if (requestCode == 1001) {
			handleReturnFromCalibrationScreen(resultCode);
		} else if (requestCode == 1008) {
			if (data != null)
				handleReturnFromResultScreen(resultCode, data.getBooleanExtra("start_auto_scan", false));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onScioButton() {
		super.onScioButton();
		// The device button is ignored while the batch summary popup is showing, while the
		// activity is inactive, and during calibration.
		if ((scanSummaryPopup == null || !scanSummaryPopup.isShowing()) && isActivityActive() && !isCalibrating) {
			if (scanLock.tryLock()) {
				try {
					FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
					boolean useConsecutiveScans = AppletConfigurations.isUseConsecutiveScans(currentFeedModel);
					// Consecutive feeds hand the press over to MultiScanActivity with auto.action
					// set and the tags attached, then close this screen; the finally block still
					// releases the lock after the return.
					if (useConsecutiveScans) {
						Intent multiScanIntent = new Intent(getApplicationContext(), MultiScanActivity.class);
						multiScanIntent.putExtra("auto.action", true);
						if (_userTaggingModels != null) {
							multiScanIntent.putExtra("scan.attributes", (Serializable) _userTaggingModels);
						}
						startActivity(multiScanIntent);
						
						finish();
						return;
					} else {
						// Marks the scan as coming from the device button for the Scanned event.
						scanFromAppButton = false;
						log.d("doScan onScioButton. calibration: " + isCalibrateNeeded() );
						doScan();
					}
				}
				finally {
					scanLock.unlock();
				}
			}
		}
	}

	@Override
	public void clickHandler(View v) {

		switch (v.getId()) {

		case R.id.replay_video:
			viewById(R.id.replay_video).setVisibility(View.GONE);
			scanVideo.replay();
			break;

		case R.id.scanInstructions:
		case R.id.arrow:
		case R.id.i:
			displayInstructions();
			break;

		case R.id.scanButton:
			doScanFromAppButton();
			break;

        // Taps on the illustration and the touch view are consumed here so they do not fall
        // through to the base click handler.
        case R.id.imgIllustration:
        case R.id.touch:
            break;

		default:
			super.clickHandler(v);
			break;
		}
	}



	@Override
	protected MessagePopup showScioTimeout() {
		// Posted to the UI thread because device callbacks can call this from another thread; the
		// base class then builds and returns the timeout popup.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetScreen();
			}
		});

		return super.showScioTimeout();
	}

	/**
	 * Runs on a worker thread and blocks on the network. It posts the request for the current feed
	 * and builds responseFacetModel from a successful response. When the feed saves scans, it also
	 * stores the scan row, the result row and the tags; a timeout or connection error is stored as
	 * status 0 with a network error status. The raw response is returned so the caller can choose
	 * the UI branch.
	 */
	protected BaseServerResponse performAnalyzeApi(final JSONObject json) {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
		
		final ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
		final BaseServerResponse response = api.scan(getApplicationContext(), currentFeedModel.getId(), json);

        // isSaveScan is false for Dolphin mode, for coming-soon feeds and for spectrometer feeds;
        // those only build facets and store nothing.
        if (isSaveScan()) {
            if (response != null && response.isSuccess()) {
                final AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) response.getModel();
                responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel, scanModel);
                ErrorFacetModel errorFacetModel = FacetsManager.getInstance().getErrorFacet(responseFacetModel);
                final ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);

                // Status 1 when the response has no error facet and 3 when it has one; the failure
                // branch below stores 0.
                int status = (errorFacetModel == null) ? 1 : 3;
                // Must run before the manipulators below, because the applet manipulator receives
                // this.scanModel, which initScanModel replaces.
                initScanModel(scanStorage, json, status, responseFacetModel.getRecordId(), null);
                
                // The demo manipulator runs before the applet manipulator, and each returns the
                // model that replaces the previous one.
                responseFacetModel = DemoFacetsModelManipulatorManager.getInstance().manipulate(this, currentFeedModel, this.responseFacetModel);

                responseFacetModel = AppletsFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel.getInternalName(), scanModel,
						this.responseFacetModel);

                ScanResultModel scanResultModel = new ScanResultModel();
                scanResultModel.setScanId(scanModel.getId());
                scanResultModel.setFeedId(scanModel.getFeedId());
                scanResultModel.setRead(true);
                scanResultModel.setJson(response.getHcasString());
                scanResultModel.setDate(DateUtils.getNow());
                
                // A null estimation skips the body-fat analytics and leaves the stored result
                // value null.
                Double value = FacetsManager.getInstance().getEstimationValue(responseFacetModel, errorFacetModel);
                if (value != null) {
                    handleBodyFatAnalytics(value);
                }
                
                String result = FacetsManager.getInstance().getResult(this, currentFeedModel, responseFacetModel, errorFacetModel);
                scanResultModel.setResult(result);
                scanResultModel.setValue(value);
                
                // The generated row id is written back so later edits target the same result row.
                long scanResultId = scanStorage.insertOrUpdateScanResult(this, scanResultModel);
                scanResultModel.setId((int)scanResultId);

                scanModel.setScanResultModel(scanResultModel);
                
                // The tag list is put into the attribute map even when it is null.
                scanModel.getAttributeModels().put("user_tagging", (List)_userTaggingModels);

                // Each tag is marked status 1 before it is stored, and its new row id is written
                // back to the shared model, which the connection-error branch of performAnalyse
                // also uses.
                if (_userTaggingModels != null) {
	                for (ScanAttributeModel m : _userTaggingModels) {
	        			m.setStatus(1);
	        			long id = scanStorage.insertScanAttribute(getActivity(), scanModel, "user_tagging", m.getValue(), m.isMandatory(), ((UserTaggingModel) m).getScanAttributeId(), m.getStatus());
	        			m.setId((int)id);
	                }
                }

                // add scan model attributes to attribute facet model
				for (FacetModel facet : responseFacetModel.getFacets()) {
					// Any attributes facet gets the stored scan so it can show that scan's
					// attributes.
					if ("ScanAttributesFacet".equals(facet.getType())) {
						((ScanAttributesFacetModel) facet).setScanModel(scanModel);
					}
				}
                
            } else if (response != null && !response.isParseServerDataError() && !response.isUnAuthorized()) {

                // Unauthorized and parse-error responses store nothing. A timeout is saved as
                // "poor_connectivity" and a connection error as "disconnected", both with status 0
                // and no record id; other errors are only logged, so scanModel keeps its previous
                // value.
                final ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);

                if (response.isTimeOut()) {
                    initScanModel(scanStorage, json, 0, null, "poor_connectivity");
                } else if (response.isConnectionError()) {
                    initScanModel(scanStorage, json, 0, null, "disconnected");
                } else if (response.isError()) {
                    log.d("got error response. discarding scan...");
                } else {
                    log.d("got error response. discarding scan...");
                }
            }
        } else {
            // Without saving, facets are built without a scan model, but the applet manipulator
            // still receives the existing scanModel field.
            if (response != null && response.isSuccess()) {
                final AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) response.getModel();
                responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                responseFacetModel = DemoFacetsModelManipulatorManager.getInstance().manipulate(this, currentFeedModel, this.responseFacetModel);

                responseFacetModel = AppletsFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel.getInternalName(), scanModel, this.responseFacetModel);
            }
        }

		return response;
	}

    /**
     * Worker-thread counterpart of performAnalyzeApi for one child of a batch. The child is linked
     * to the parent and stored whatever the outcome of a non-null response. A success gets status
     * 1 or 3 and a result row; an error or fail gets status 3 and a result row holding the error
     * text; a connection error or any other response stores the row with the status it already
     * had, 0 for new and rescanned children. A null response stores nothing.
     */
    protected BaseServerResponse performAnalyzeConsecutiveScansApi(final JSONObject json, ScanModel scanModel) {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        final ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
        final BaseServerResponse response = api.scan(getApplicationContext(), currentFeedModel.getId(), json);
        if (response != null) {
            final ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);

            // Requires initParentScan to have created parentScanModel first; the parent id is set
            // before any branch so every stored child points to the parent.
            scanModel.setParentId(parentScanModel.getId());

            if (response.isSuccess()) {
                final AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) response.getModel();
                responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel);
                ErrorFacetModel errorFacetModel = FacetsManager.getInstance().getErrorFacet(responseFacetModel);

                scanModel.setRecordId(responseFacetModel.getRecordId());
                // Same rule as the single scan: 1 without an error facet, 3 with one.
                scanModel.setStatus((errorFacetModel == null) ? 1 : 3);
                long id = scanStorage.insertScan(this, scanModel);
                scanModel.setId((int) id);

                responseFacetModel = DemoFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel, this.responseFacetModel);

                responseFacetModel = AppletsFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel.getInternalName(), scanModel,
                                this.responseFacetModel);

                // Only error-free results go into scanResults, so results with an error facet are
                // never combined.
                if (errorFacetModel == null) {
                    scanResults.add(responseFacetModel);
                }

                ScanResultModel scanResultModel = new ScanResultModel();
                scanResultModel.setScanId(scanModel.getId());
                scanResultModel.setFeedId(scanModel.getFeedId());
                scanResultModel.setRead(true);
                scanResultModel.setJson(response.getHcasString());
                scanResultModel.setDate(DateUtils.getNow());

                String result = FacetsManager.getInstance().getResult(this, currentFeedModel, responseFacetModel, errorFacetModel);
                scanResultModel.setResult(result);

                scanModel.setScanResultModel(scanResultModel);
                scanStorage.insertOrUpdateScanResult(this, scanResultModel);

            } else if (response.isConnectionError()) {
                long id = scanStorage.insertScan(this, scanModel);
                scanModel.setId((int) id);
            } else if (response.isError()) {
                // Server errors mark the child failed and store the server's message as its result
                // text.
                scanModel.setStatus(3);
                scanModel.setId((int) scanStorage.insertScan(this, scanModel));

                BaseErrorModel errorModel = (BaseErrorModel)response.getModel();

                ScanResultModel scanResultModel = new ScanResultModel();
                scanResultModel.setScanId(scanModel.getId());
                scanResultModel.setFeedId(scanModel.getFeedId());
                scanResultModel.setRead(true);
                scanResultModel.setJson(response.getHcasString());
                scanResultModel.setDate(DateUtils.getNow());
                scanResultModel.setResult(errorModel.getErrorMessage());

                scanModel.setScanResultModel(scanResultModel);
                scanStorage.insertOrUpdateScanResult(this, scanResultModel);

            } else if (response.isFail()) {
                // A fail response stores the generic unknown-error string instead of a server
                // message.
                scanModel.setStatus(3);
                scanModel.setId((int)scanStorage.insertScan(this, scanModel));

                ScanResultModel scanResultModel = new ScanResultModel();
                scanResultModel.setScanId(scanModel.getId());
                scanResultModel.setFeedId(scanModel.getFeedId());
                scanResultModel.setRead(true);
                scanResultModel.setJson(response.getHcasString());
                scanResultModel.setDate(DateUtils.getNow());
                scanResultModel.setResult(getString(R.string.result_error_unknown));

                scanModel.setScanResultModel(scanResultModel);
                scanStorage.insertOrUpdateScanResult(this, scanResultModel);

            } else {
                scanModel.setId((int) scanStorage.insertScan(this, scanModel));
            }
        }

        return response;
    }

	/**
	 * Creates a new scan row for the current feed and batch, replacing this.scanModel, and inserts
	 * it to get an id. The network error status is applied to the model after the insert, and
	 * updateScanStatus is the last write. For body-fat feeds it also stores the age, gender and
	 * weight attributes, plus a guest flag for guest scans.
	 */
	@NonNull
    private void initScanModel(ScanStorage scanStorage, JSONObject json, int status, String recordId, String networkErrorStatus) {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        this.scanModel = new ScanModel();
        this.scanModel.setFeedId(currentFeedModel.getId());
        this.scanModel.setJson(json.toString());
        this.scanModel.setDate(DateUtils.getNow());
        this.scanModel.setStatus(status);
        this.scanModel.setRecordId(recordId);
        this.scanModel.setBatchId(batchId);

        long id = scanStorage.insertScan(this, scanModel);
        scanModel.setId((int)id);

        if (networkErrorStatus != null) {
            this.scanModel.setNetworkErrorStatus(networkErrorStatus);
        }
        
        // Each attribute is inserted and then read back into the model's attribute map;
        // handleDemoMode later reads the first entry of the "age" and "gender" lists and the
        // optional "guest" list.
        if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
			// we need to save scan attributes
			if (isGuestScan) {
				scanStorage.insertScanAttribute(this, scanModel, "guest", String.valueOf(isGuestScan), true);
				scanModel.getAttributeModels().put("guest", scanStorage.getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "guest"));
			}
			
			scanStorage.insertScanAttribute(this, scanModel, "age", String.valueOf(BodyFatUtils.getAge(this, isGuestScan)), true);
			scanStorage.insertScanAttribute(this, scanModel, "gender", BodyFatUtils.getGender(this, isGuestScan), true);
			scanStorage.insertScanAttribute(this, scanModel, "weight", BodyFatUtils.getWeight(this, isGuestScan), true);
	
			scanModel.getAttributeModels().put("age", scanStorage.getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "age"));
			scanModel.getAttributeModels().put("gender", scanStorage.getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "gender"));
			scanModel.getAttributeModels().put("weight", scanStorage.getScanAttributes(this, scanModel.getFeedId(), scanModel.getId(), "weight"));
        }
        
        scanStorage.updateScanStatus(this, scanModel);
    }
	
	/**
	 * Dolphin mode is checked first and never saves; other feeds save unless they are coming soon
	 * or are spectrometer feeds.
	 */
	private boolean isSaveScan() {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (DemoConstants.isDolphin(getPrefs(), currentFeedModel.getTitle(this))) return false;
        
        return !isComingSoon(currentFeedModel) && !isSpectroScan(currentFeedModel);
	}


	/**
	 * Keeps a running sum and the lowest and highest body-fat values, with separate keys for guest
	 * and user scans. For example, a stored sum of 20.5 and a result of 18 gives 38.5. The first
	 * result always becomes the minimum because the default minimum is Float.MAX_VALUE.
	 */
	private void handleBodyFatAnalytics(double result) {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
			if (isGuestScan) {
			    float guestResult = analyticsPrefs.get("body.fat.guest.result", 0F);
                analyticsPrefs.set("body.fat.guest.result", guestResult + (float)result);
                
                float guestMinResult = analyticsPrefs.get("body.fat.guest.min.result", Float.MAX_VALUE);
                float guestMaxResult = analyticsPrefs.get("body.fat.guest.max.result", Float.MIN_VALUE);
                
                if (result < guestMinResult) {
                	analyticsPrefs.set("body.fat.guest.min.result", (float)result);
                }
                
                if (result > guestMaxResult) {
                	analyticsPrefs.set("body.fat.guest.max.result", (float)result);
                }
            } else {
			    float bodyFatResult = analyticsPrefs.get("body.fat.result", 0F);
                analyticsPrefs.set("body.fat.result", bodyFatResult + (float)result);
                
                float minResult = analyticsPrefs.get("body.fat.min.result", Float.MAX_VALUE);
                float maxResult = analyticsPrefs.get("body.fat.max.result", Float.MIN_VALUE);
                
                if (result < minResult) {
                	analyticsPrefs.set("body.fat.min.result", (float)result);
                }
                
                if (result > maxResult) {
                	analyticsPrefs.set("body.fat.max.result", (float)result);
                }
            }
		}
	}

	protected void setScanImage(final ImageView img) {
		FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
		// default_image is passed twice, as the image shown while loading and the image shown on
		// failure.
		ImageFetcher.fetch(this, currentFeedModel.getScanImageUrl(), img, R.drawable.default_image, R.drawable.default_image);
	}

	/**
	 * The flag is set to the opposite of the wanted state because displayInstructions toggles it:
	 * with open=true the flag becomes false, the view scrolls to the instructions, and the flag
	 * ends true.
	 */
	protected void displayInstructions(boolean open) {
		isInstructionsOpen = !open;
		displayInstructions();
	}

	protected void resetScreen() {
        resetScreen(true);
	}

    /**
     * Returns the screen to ready: the video restarts when present, timeouts are cleared, the
     * flipper shows the ready view without animation, and the working and loading flags are
     * cleared. Passing false keeps the batch counter, which the consecutive success path relies
     * on.
     */
    protected void resetScreen(boolean resetCounter) {
        if (scanVideo != null) {
            if (viewById(R.id.scanVideoView) != null)
                viewById(R.id.scanVideoView).setVisibility(View.VISIBLE);
            if (viewById(R.id.replay_video) != null)
                viewById(R.id.replay_video).setVisibility(View.GONE);
            scanVideo.start(this, false);
        }

        if (resetCounter) {
            numberOfScans = 0;
            updateScanCounter();
        }

        viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
        clearScioTimoutAll();
        switchDisplayView(STATE_READY, false);
        setWorking(false);
        showLoading(false);
    }

	@Override
	public void finish() {
		super.finish();
		isFinishing = true;

		final ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);
		scanStorage.dumpScans(this);
        if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
            // The popup is flagged with setDismiss(true) before dismiss is called, then the
            // reference is dropped so later checks see no popup.
            scanSummaryPopup.setDismiss(true);
            scanSummaryPopup.dismiss();
            scanSummaryPopup = null;
        }
	}

	/**
	 * Result 1006 and any unlisted result close this screen; 1005 only recomputes the scroll
	 * height; RESULT_OK also refreshes the needs-calibration marker in the title bar.
	 */
	private void handleReturnFromCalibrationScreen(int resultCode) {
		if (resultCode == 1006) {
			finish();
		} else if (resultCode == 1005) {
			setupScrollHeight();
		} else if (resultCode == Activity.RESULT_OK) {
			getTitleBarView().showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED);
			setupScrollHeight();
		} else {
			finish();
		}
	}

	/**
	 * Return from a results screen: 1001 resets and opens the instructions, 1002 arms an automatic
	 * scan, 1017 starts a new batch, 1003 and 1010 just reset, and any other code closes the
	 * screen.
	 */
	private void handleReturnFromResultScreen(int resultCode, final boolean startAutoScan) {
		if (resultCode == 1001) {
			resetScreen();
			displayInstructions(true);
		} else if (resultCode == 1002) {
			log.d("auto scio requested from in app");
			// Trace for 1002: the scan view is shown, and scanOnConnect is set only when no
			// calibration is needed. If startAutoScan is false, the view flips back and
			// scanOnConnect is cleared, so only startAutoScan true with no calibration needed
			// waits for onScioConnected to scan.
			viewFlipper.post(new Runnable() {
				@Override
				public void run() {
					switchDisplayView(STATE_SCAN, false);
					if (isCalibrateNeeded() == CalibrateStatus.NO_NEED)
						scanOnConnect = true;
					if (!startAutoScan) {
						switchDisplayView(STATE_READY, false);
						scanOnConnect = false;
					}
				}
			});
		} else if (resultCode == 1017) {
            FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
            boolean useConsecutiveScans = AppletConfigurations.isUseConsecutiveScans(currentFeedModel);
            // A new batch id is created before initParentScan, because the parent row stores the
            // current batch id.
            if (useConsecutiveScans) {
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
	 * Flips only when the requested child differs from the one shown; animated flips use the
	 * preloaded slide animations. The title is refreshed on every call, even when no flip happens.
	 */
	private void switchDisplayView(final int newState, boolean scanTitle) {
		if (viewFlipper.getDisplayedChild() != newState) {
			log.d("flipping view from " + viewFlipper.getDisplayedChild() +
					" to " + newState);

			if (scanTitle) {
				log.d("flipping view WITH animation");

				// manually set animation durations
				viewFlipper.setFlipInterval(3000);
				viewFlipper.setInAnimation(slideInLeftAnimation);
				viewFlipper.setOutAnimation(slideOutRightAnimation);
			} else {
				log.d("flipping view WITHOUT animation");
				viewFlipper.setFlipInterval(0);
				viewFlipper.setInAnimation(null);
				viewFlipper.setOutAnimation(null);
			}
			viewFlipper.setDisplayedChild(newState);
		}
		txtScanTitle.setText(getScanTitle());
	}

	/**
	 * Does nothing without the WebView. Otherwise it scrolls to the instructions' top, or back to
	 * 0 when they are open, over 500 ms, flips the open flag, and marks the instructions as viewed
	 * for analytics.
	 */
	private void displayInstructions() {

        if (scanInstructionsContent == null)
            return;

		isViewedInstruction = true;
		
		if (!isInstructionsOpen) {
			ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", (int) scanInstructionsContent.getY());
			objectAnimator.setDuration(SCAN_INSTRUCTION_SCROLL_DURATION_ON_CLICK);
			objectAnimator.start();
		} else {
			ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", 0);
			objectAnimator.setDuration(SCAN_INSTRUCTION_SCROLL_DURATION_ON_CLICK);
			objectAnimator.start();
		}
		isInstructionsOpen = !isInstructionsOpen;
	}

	/**
	 * Entry point for the on-screen scan button. Consecutive feeds move to MultiScanActivity just
	 * as the device button does; otherwise the scan is tagged as coming from the app button.
	 */
	private void doScanFromAppButton() {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        boolean useConsecutiveScans = AppletConfigurations.isUseConsecutiveScans(currentFeedModel);
        if (useConsecutiveScans) {
			Intent multiScanIntent = new Intent(getApplicationContext(), MultiScanActivity.class);
			multiScanIntent.putExtra("auto.action", true);
			if (_userTaggingModels != null) {
				multiScanIntent.putExtra("scan.attributes", (Serializable) _userTaggingModels);
			}
			startActivity(multiScanIntent);
			finish();
		} else {
            scanFromAppButton = true;
            // With no connection, the Scanned event is sent at once with error type
            // "device_connectivity", and no scan is attempted or deferred.
            if (!isConnected()) {
                errorType = "device_connectivity";
                reportToAnalyticsScanned();
                ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
                scanButton.setEnabled(false);
                return;
            }

            checkPermission();

            doScan();
        }
	}

	/**
	 * Starts a single or Dolphin scan once no calibration is needed. If calibration is needed it
	 * launches calibration at most once and drops any pending auto-scan. Otherwise it arms the
	 * device timeout, marks the screen busy, starts the spinner and progress messages, records
	 * analytics timestamps, and branches on Dolphin mode.
	 */
	private void performScan() {


        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            if (isCalibrating) {
                log.d("already calibrating. doing nothing.");
                return;
            }
            isCalibrating = true;
            startCalibrate();
            isAutoScan = false;
            log.d("startCalibrate performScan " + isCalibrateNeeded());
            return;
        }

        // The base-class timeout armed here is cleared when a reading arrives, on errors, and by
        // resetScreen.
        requestScioTimout(1);

		setWorking(true);

		showBlockContent(true, false);
        switchDisplayView(STATE_SCAN, true);

        spinnerAnimation.setEnterFadeDuration(500);
        spinnerAnimation.setExitFadeDuration(500);
        spinnerAnimation.start();

        processTextIndex = 0;
        changeProcessText(PROCESS_TEXT);

        // Taken when the request is sent to the device; reportScannedEvent subtracts it from the
        // receive time to give bt_milsec_duration.
        analyticsPrefs.setBTSend(System.currentTimeMillis());

        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
			// The body-fat totals count every started scan, split into guest and user counts.
			analyticsPrefs.increment("body.fat.total.scans");
			
			if (isGuestScan) {
				analyticsPrefs.increment("body.fat.guest.num.scans");
				analyticsPrefs.increment("body.fat.guest.scans");
			} else {
				analyticsPrefs.increment("body.fat.user.scans");
			}
		}
        
        scanTime = System.currentTimeMillis();
        
        // Each Dolphin series reloads its length from preferences, re-enables the flag and empties
        // the previous results before the first reading.
        if (DemoConstants.isDolphin(getPrefs(), currentFeedModel.getTitle(this))) {
        	numberOfDolphinScans = getPrefs().getDolphinNumberOfScans();
            isDolphinScansOk = true;
            scanResults.clear();
        	scanDolphin();
        } else {
        	scanRegular();
        }

    }

	/**
	 * Triggers one device reading. The white reference is captured before the scan so the request
	 * pairs this reading with the reference that was current when it was taken. UI work in the
	 * callbacks is posted with runOnUiThread, and the network step runs on a new thread.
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
                        SoundUtils.getInstance().playResultReadySound(ScanActivity.this);
                    }
                });
            }

            @Override
            public void onSuccess(final ScioReading reading) {
                // Debug feedback when firmware thresholds are enabled: reading status 0, 1 and 2
                // map to fixed messages, and any other value is shown as a number.
                if (getPrefs().isSetFirmwareThresholds()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String status;
                            switch (reading.getStatus()) {
                                case 0:
                                    status = "All good!";
                                    break;
                                case 1:
                                    status = "Weak signal!";
                                    break;
                                case 2:
                                    status = "High ambient!";
                                    break;
                                default:
                                    status = "Unknown (" + reading.getStatus() + ")";
                                    break;
                            }

                            Toast.makeText(ScanActivity.this, "Firmware thresholds: " + status, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                scanTime = System.currentTimeMillis() - scanTime;
			    clearScioTimoutAll();
                
                analyticsPrefs.setBTReceived(System.currentTimeMillis());

                final String darkSample = reading.getDarkSample();
                final String sample = reading.getSample();
                final String sampleDateTime = DateUtils.getNow();
                final String sampleGradient = reading.getSampleGradient();


                // performAnalyse blocks on the server call, so it runs on its own thread and
                // reports back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        performAnalyse(darkSample, sample, sampleDateTime, sampleGradient, whiteReference);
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
	 * Consecutive-scan counterpart of performScan: it applies the same calibration gate and busy
	 * setup, but uses the shorter message list and skips the body-fat counters. Each successful
	 * reading becomes a child of the batch, and its analysis runs on a new thread while the screen
	 * is already back in the ready state.
	 */
	private void performConsecutiveScans() {
        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            if (isCalibrating) {
                log.d("already calibrating. doing nothing.");
                return;
            }
            isCalibrating = true;
            startCalibrate();
            isAutoScan = false;
            log.d("startCalibrate performScan " + isCalibrateNeeded());
            return;
        }

        requestScioTimout(1);

        setWorking(true);

        showBlockContent(true, false);
        switchDisplayView(STATE_SCAN, true);

        spinnerAnimation.setEnterFadeDuration(500);
        spinnerAnimation.setExitFadeDuration(500);
        spinnerAnimation.start();

        processTextIndex = 0;
        changeProcessText(PROCESS_TEXT_WITHOUT_ANALYZE);

        analyticsPrefs.setBTSend(System.currentTimeMillis());

        scanTime = System.currentTimeMillis();

        final ScioInternalReading whiteReference = getScioDevice().getLastWhiteReference();

        getScioDevice().scan(new ScioDeviceScanHandler() {

            @Override
            public void onLightOff() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                        SoundUtils.getInstance().playResultReadySound(ScanActivity.this);
                    }
                });
            }

            @Override
            public void onSuccess(final ScioReading reading) {
                // All of the success handling runs on the UI thread, so the batch list, counter
                // and popup are only touched there; the network work is started from inside it.
                runOnUiThread(new Runnable() {
                @Override
                public void run() {
                // The counter is kept, so only the views and flags are reset.
                resetScreen(false);
                final FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(ScanActivity.this, "feed");

                final ScanModel scanModel;
                // While a rescan target is set, the reading is attached to that model and
                // numberOfScans does not change; otherwise a new status-0 child is created for the
                // current batch and appended to the list.
                if (rescanModel != null) {
                    scanModel = rescanModel;
                } else {
                    numberOfScans++;
                    scanModel = new ScanModel();
                    scanModel.setBatchId(batchId);
                    scanModel.setFeedId(currentFeedModel.getId());
                    scanModel.setDate(DateUtils.getNow());
                    scanModel.setStatus(0);

                    scanModels.add(scanModel);
                }

                // For example, with 3 required scans the first and second readings update the
                // label and the third opens the summary popup; a rescan with the count already at
                // 3 opens it again.
                int currentCount = getPrefs().getNumberOfScans(currentFeedModel, AppletConfigurations.getMaxScans(currentFeedModel));
                if (numberOfScans >= currentCount) {
                    showScanSummaryPopup();
                } else {
                    updateScanCounter();
                }

                scanTime = System.currentTimeMillis() - scanTime;
                clearScioTimoutAll();

                analyticsPrefs.setBTReceived(System.currentTimeMillis());

                final String darkSample = reading.getDarkSample();
                final String sample = reading.getSample();
                final String sampleDateTime = DateUtils.getNow();
                final String sampleGradient = reading.getSampleGradient();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        analyzeConsecutiveScans(scanModel, darkSample, sample, sampleDateTime, sampleGradient,
								whiteReference);
                    }
                }).start();
                }
                });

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
     * Builds the batch summary popup over scanModels and the parent scan. The popup is told the
     * current network state before it is shown, and it is shown only while the activity is active.
     */
    private void showScanSummaryPopup() {
        final FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        scanSummaryPopup = new ScanSummaryPopup(this, getRootView(), scanModels, currentFeedModel, parentScanModel);
        scanSummaryPopup.setOnActionListener(new ScanSummaryPopup.OnActionListener() {

            // Clears the chosen child in memory, then deletes its stored result and rewrites its
            // row on a background thread; the next reading fills it through rescanModel.
            @Override
            public void onRescan(ScanModel scanModel, int index) {

                rescanModel = scanModel;
                rescanModel.setScanResultModel(null);
                rescanModel.setRecordId(null);
                rescanModel.setStatus(0);
                rescanModel.setJson("");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ScanStorage scanStorage = StorageManager.getStorage(ScanActivity.this, ScanStorage.class);
                        scanStorage.deleteScanResult(ScanActivity.this, rescanModel);
                        scanStorage.updateScan(ScanActivity.this, rescanModel);
                    }
                }).start();

                // The label shows the position being rescanned over the required count: index 1
                // with 3 required gives "2/3".
                numberOfScansTextView.setText((index + 1) + "/" + getPrefs().getNumberOfScans(currentFeedModel, AppletConfigurations.getMaxScans(currentFeedModel)));
            }

            // Opens the results screen for one child with request code 1008, then clears the batch
            // state; a new parent and batch id are created only when that screen returns result
            // 1017.
            @Override
            public void onResult(ScanModel scanModel, AnalyzeResponseModel analyzeResponseModel) {
                Intent resultsIntent = new Intent(getApplicationContext(), ResultsActivity.class);
                resultsIntent.putExtra("record.model", new FacetsModel(currentFeedModel, analyzeResponseModel));
                resultsIntent.putExtra("scan.model", scanModel);
                resultsIntent.putExtra("multi.scan.mode", false);

                startActivityForResult(resultsIntent, 1008);

                resetConsecutiveScans();
            }

            // Opens the offline results screen for the parent scan when results are still pending,
            // then clears the batch state in the same way.
            @Override
            public void onPendingResult() {
                Intent scanIntent = new Intent(ScanActivity.this, OfflineResultsActivity.class);
                scanIntent.putExtra("scan.model", parentScanModel);
                startActivityForResult(scanIntent, 1008);

                resetConsecutiveScans();
            }

            @Override
            public void onAbort() {
                finish();
            }
        });

        if (isNetworkConnected()) {
            scanSummaryPopup.onNetworkConnectionRestored();
        } else {
            scanSummaryPopup.onNetworkConnectionLost();
        }

        if (isActivityActive())
            scanSummaryPopup.show();
    }

    /**
     * Deletes the parent row from storage and closes the screen.
     */
    private void deleteScansFromDB() {
        final ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);
        scanStorage.deleteScan(this, parentScanModel);
        finish();
    }

    /**
     * Clears the per-batch counters and lists, but leaves parentScanModel and batchId untouched.
     */
    private void resetConsecutiveScans() {
        numberOfScans = 0;
        scanResults.clear();
        scanModels.clear();
        rescanModel = null;
    }

    /**
     * Takes one reading of a Dolphin series and labels it "Scan #n". After each successful
     * reading, the analysis is queued on the single-thread executor and the next reading is
     * scheduled 500 ms later until numberOfScans reaches numberOfDolphinScans. For example, with 5
     * scans the labels run from #1 to #5, and nothing is scheduled after the fifth.
     */
    private void scanDolphin() {
        numberOfScans ++;
    	processTextIndex = 0;
        changeProcessText(PROCESS_TEXT_WITHOUT_ANALYZE);
        
        TextView stopPointing = (TextView)viewById(R.id.stopPointing);
        stopPointing.setText("Scan #" + numberOfScans);
        stopPointing.setVisibility(View.VISIBLE);
        
        if (getScioDevice() != null) {
        	final ScioInternalReading whiteReference = getScioDevice().getLastWhiteReference();
        	
            getScioDevice().scan(new ScioDeviceScanHandler() {

                @Override
                public void onLightOff() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
                            // After a failure the flag is false, so the completion sound is
                            // skipped for readings that arrive later.
                            if (isDolphinScansOk) {
                            	SoundUtils.getInstance().playResultReadySound(ScanActivity.this);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final ScioReading reading) {
                	scanTime = System.currentTimeMillis() - scanTime;
                    clearScioTimoutAll();
                	analyticsPrefs.setBTReceived(System.currentTimeMillis());
                	
                    final String darkSample = reading.getDarkSample();
                    final String sample = reading.getSample();
                    final String sampleDateTime = DateUtils.getNow();
                    final String sampleGradient = reading.getSampleGradient();
                    
                    // Readings that arrive after any failure in the series are neither analysed
                    // nor followed by another reading, which ends the chain.
                    if (isDolphinScansOk) {
	                    executorService.execute(new Runnable() {
	                        @Override
	                        public void run() {
	                            performAnalyseMany(darkSample, sample, sampleDateTime, sampleGradient, whiteReference);
	                        }
	                    });
	                    
	                    if ( numberOfScans < numberOfDolphinScans) {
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
                    // A calibration request stops the series before calibration is launched on the
                    // UI thread.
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
            // Without a device object, the series is stopped at once and the timeout popup is
            // shown.
            isDolphinScansOk = false;
            clearScioTimoutAll();
            showScioTimeout();
        }
    	
    }

    /**
     * Shows the message at processTextIndex and reposts itself every 2000 ms until the last entry
     * is shown. With PROCESS_TEXT that gives sampling at 0 s, spectrum at 2 s and analyze at 4 s.
     * The chain stops early once the activity is inactive.
     */
    private void changeProcessText(final int[] structure) {
        if (!isActivityActive())
            return;

        if (processTextIndex >= structure.length)
            return;

        int currentProcessPrefix = structure[processTextIndex++];
        txtProcessText.setText(currentProcessPrefix);

        if (processTextIndex < structure.length) {
            txtProcessText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    changeProcessText(structure);
                }
            }, 2000);
        }
    }

	/**
	 * Worker-thread analysis of one single-scan reading: it builds the request, calls
	 * performAnalyzeApi, and chooses a branch from the response. ok means the scan counts as
	 * finished; saveOffline means the offline screen has already been opened. The final UI
	 * runnable either opens the results or resets the screen.
	 */
	protected void performAnalyse(final String darkSample, final String sample, final String sampleDateTime, final String sampleGradient,
                                  final ScioInternalReading whiteReference) {

        clearScioTimoutAll();
        errorType = "none";

		// Produce-selector child feeds add each analysed scan to the series count.
		if (iProduceSelector) {
			analyticsPrefs.incProduceSelectorSeriesScans(1);
		}

	    boolean ok = false;
        boolean saveOffline = false;

		try {

			final JSONObject json = prepareRequest(darkSample, sample, sampleDateTime, sampleGradient, whiteReference);

			log.d("new record json:\n" + json);

            serverTime = System.currentTimeMillis();
			final BaseServerResponse response = performAnalyzeApi(json);
            serverTime = System.currentTimeMillis() - serverTime;

            // A null response from performAnalyzeApi throws here, and the catch block below
            // handles it as a general error.
            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

			// An unauthorized response triggers logout on the UI thread; ok stays false, so the
			// error count is also incremented.
			if (response.isUnAuthorized()) {
				log.d("unauthorized");
                performLogout();
			} else if (response.isConnectionError()) {
                // For saving feeds, performAnalyzeApi has already stored scanModel with a
                // "disconnected" status. The tags are stored against it, and the offline results
                // screen opens with request code 1008.
                if (isSaveScan()) {
                    analyticsPrefs.incCachedNumberOfScans(1);
                    final ScanStorage scanStorage = StorageManager.getStorage(getApplicationContext(), ScanStorage.class);
                    scanModel.getAttributeModels().put("user_tagging", (List)_userTaggingModels);
                    if (_userTaggingModels != null) {
                        for (ScanAttributeModel m : _userTaggingModels) {
                            m.setStatus(1);
                            long id = scanStorage.insertScanAttribute(getActivity(), scanModel, "user_tagging", m.getValue(), m.isMandatory(), ((UserTaggingModel) m).getScanAttributeId(), m.getStatus());
                            m.setId((int)id);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent offlineIntent = new Intent(ScanActivity.this, OfflineResultsActivity.class);
                            offlineIntent.putExtra("scan.model", scanModel);
                            startActivityForResult(offlineIntent, 1008);
                        }
                    });
                    ok = true;
                    saveOffline = true;
                } else {
                    // Feeds that do not save only show the no-internet popup, whose click listener
                    // does nothing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messagePopup = ErrorUtils.showNoInternetError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                }, null);
                        }
                    });
                }
			} else if (response.isError()) {
                final BaseErrorModel errorModel = (BaseErrorModel)response.getModel();
				// HTTP 422 counts as a sample error, shows a popup and reports through
				// showScanError; any other error code counts as an upload error and shows the
				// server error popup.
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
							messagePopup = ErrorUtils.showServerError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, (BaseErrorModel) errorModel, false);
						}
					});
				}
			} else if (response.isFail()) {

                // A timeout on a saving feed goes offline in the same way as a connection error;
                // any other fail shows a general error and is logged to Crashlytics.
                if (response.isTimeOut() && isSaveScan()) {
                    analyticsPrefs.incCachedNumberOfScans(1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent offlineIntent = new Intent(ScanActivity.this, OfflineResultsActivity.class);
                            offlineIntent.putExtra("scan.model", scanModel);
                            startActivityForResult(offlineIntent, 1008);
                        }
                    });
                    ok = true;
                    saveOffline = true;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messagePopup = ErrorUtils.showGeneralError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null);
                        }
                    });
                    Crashlytics.logException(new ServerApiException(response));
                }
			} else {
				log.d("response ok");
				ok = true;
			}

		} catch (Exception ex) {
			Crashlytics.logException(ex);
			log.e("failed to post analyze to server", ex);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					messagePopup = ErrorUtils.showGeneralError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null);
				}
			});
		}

		// Copied to final locals so the UI runnable below can read them.
		final boolean allOk = ok;
        final boolean isOffline = saveOffline;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLoading(false);
				// On success, the finished-scan count goes up and the results screen opens, unless
				// the offline screen was already started. On failure, the error count goes up and
				// the screen resets.
				if (allOk) {
					analyticsPrefs.setAppFinishedNumberOfScans(analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                    reportWidgetResultEvent();
                    if (!isOffline) {
                        startResultActivity();
                    }
				} else {
					analyticsPrefs.setAppFinishedNumberOfError(analyticsPrefs.getAppFinishedNumberOfError() + 1);
					resetScreen();
					setWorking(false);
					log.w("something went wrong");
				}
			}
		});
	}


    /**
     * Worker-thread analysis of one batch child. The request JSON is stored on the child before
     * the call, so the stored row carries it whatever the response. Only a response that is not a
     * connection error, error or fail counts as ok. No error popup or screen reset happens here;
     * the popup is only told to refresh.
     */
    protected void analyzeConsecutiveScans(ScanModel scanModel, final String darkSample, final String sample, final String sampleDateTime, final String sampleGradient,
                                  ScioInternalReading whiteReference) {

        clearScioTimoutAll();

        boolean ok = false;

        try {


            JSONObject json = prepareRequest(darkSample, sample, sampleDateTime, sampleGradient, whiteReference);
            scanModel.setJson(json.toString());

            log.d("new record json:\n" + json);

            serverTime = System.currentTimeMillis();
            final BaseServerResponse response = performAnalyzeConsecutiveScansApi(json, scanModel);
            serverTime = System.currentTimeMillis() - serverTime;

            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            if (response.isUnAuthorized()) {
                log.d("unauthorized");
                performLogout();
            } else if (!response.isConnectionError() && !response.isError() && !response.isFail()) {
                log.d("response ok");
                ok = true;
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            log.e("failed to post analyze to server", ex);
        }

        final boolean allOk = ok;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (allOk) {
                    analyticsPrefs.setAppFinishedNumberOfScans(analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                    reportWidgetResultEvent();
                } else {
                    analyticsPrefs.setAppFinishedNumberOfError(analyticsPrefs.getAppFinishedNumberOfError() + 1);
                    log.w("something went wrong");
                }

                // touchScan lets a showing popup pick up the child's new status and result.
                if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
                    scanSummaryPopup.touchScan();
                }
            }
        });
    }

    /**
     * Builds the analyze request from the reading and the white reference, which must not be null:
     * device id, timestamps, samples and gradients, optional photo, location, tags and
     * applet-specific inputs. A null device id is logged, and org.json's put then omits the
     * "device_id" key, as it does for a null batch id.
     */
    @NonNull
    private JSONObject prepareRequest(String darkSample, String sample, String sampleDateTime, String sampleGradient,
                                      ScioInternalReading whiteReference) throws JSONException {
        Prefs prefs = getPrefs();
        final String refSample = whiteReference.getSample();
        final String refDarkSample = whiteReference.getDarkSample();
        final String sampleRefGradient = whiteReference.getSampleGradient();

        JSONObject json = new JSONObject();

        if (prefs.getSCiOId() == null)
            Crashlytics.logException(new Exception("Scan: prefs.getSCiOId() is NULL!!"));

        json.put("device_id", prefs.getSCiOId());
        json.put("sampled_at", sampleDateTime);
        json.put("sampled_white_at", DateUtils.asISODate(whiteReference.getTimestamp()));
        json.put("scio_edition", "scio_edition");

        if (imageFileUri != null) {
            // The photo is decoded from the file path, scaled for the server, and encoded as JPEG
            // at quality 100 with base64 NO_WRAP, so the string has no line breaks.
            final Bitmap originalBitmap = BitmapFactory.decodeFile(imageFileUri.getPath());
            Bitmap scaleBitmap = Utils.scaleBitmapToServer(originalBitmap, 0);
            String base64JpegString = Utils.encodeTobase64(scaleBitmap, Bitmap.CompressFormat.JPEG, 100, Base64.NO_WRAP);
            log.d("add photo length: " + base64JpegString.length());
            json.put("photo", base64JpegString);
        }

        final Location lastKnownLocation = LastLocationService.getLastKnownLocation();
        json.put("mobile_GPS", LastLocationService.getLocationJSONObject(LastLocationService.getLastKnownAddress(), lastKnownLocation));
        json.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));

        json.put("sample", sample);
        json.put("sample_dark", darkSample);
        json.put("sample_white", refSample);
        json.put("sample_white_dark", refDarkSample);
        json.put("sample_white_gradient", sampleRefGradient);
        json.put("sample_gradient", sampleGradient);

        json.put("i2s_tag_config", getScioDevice().getImage2SpecTag());
        json.put("batch_id", batchId);

        // Each tag becomes an id/value map. Type-2 tags with an empty value are left out, while
        // other types are sent even when empty: type 2 "" is skipped, type 2 "x" is sent, and type
        // 1 "" is sent.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (_userTaggingModels != null) {
        	for (ScanAttributeModel model : _userTaggingModels) {
				UserTaggingModel m = (UserTaggingModel) model;
				// empty values of type 2 are not sent
				if (m.getType() != 2 || !StringUtils.isEmpty(model.getValue())) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", m.getScanAttributeId());
					map.put("value", model.getValue());
					
					list.add(map);
				}
			}
        }
		// An empty array is still sent when there are no tags.
		json.put("widget_scan_attributes", new JSONArray(list));
        
        // Applet-specific inputs are added last, after every field above.
        AppletsConstants.addAdditionalInputs(this, json, isGuestScan);
        
		return json;
    }

    /**
     * Analysis of one Dolphin reading, run on the single-thread executor. A successful response is
     * rebuilt into facets with only the demo manipulator applied and added to scanResults. When
     * the last expected result arrives, the results are merged and the results screen opens; any
     * failure ends the series.
     */
    protected void performAnalyseMany(final String darkSample, final String sample, final String sampleDateTime, final String sampleGradient,
                                  final ScioInternalReading whiteReference) {

        // Returns at once once the series has been stopped, so queued readings are dropped.
        if (!isDolphinScansOk) return;

        clearScioTimoutAll();
        errorType = "none";

        boolean ok = false;

        try {

        	JSONObject json = prepareRequest(darkSample, sample, sampleDateTime, sampleGradient, whiteReference);

            log.d("new record json:\n" + json);

            serverTime = System.currentTimeMillis();
            final BaseServerResponse response = performAnalyzeApi(json);
            serverTime = System.currentTimeMillis() - serverTime;
            
            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            if (response.isUnAuthorized()) {
                log.d("unauthorized");
                performLogout();
            } else if (response.isConnectionError()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                messagePopup = ErrorUtils.showNoInternetError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The retry button sends the same reading through the single-scan
                                // performAnalyse on a new thread.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        performAnalyse(darkSample, sample, sampleDateTime, sampleGradient, whiteReference);
                                    }
                                }).start();
                            }
                        }, null, false);
                    }
                });
                errorType = "network_connectivity";
                reportToAnalyticsScanned();
            } else if (response.isError()) {
                final BaseErrorModel errorModel = (BaseErrorModel)response.getModel();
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
                            messagePopup = ErrorUtils.showServerError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, errorModel, false);
                        }
                    });

                    errorType = errorModel.getErrorType();
                    reportToAnalyticsScanned();
                }
            } else if (response.isFail()) {

                errorType = "general_error";
                reportToAnalyticsScanned();

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        messagePopup = ErrorUtils.showGeneralError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, false);
                    }
                });
                Crashlytics.logException(new ServerApiException(response));
            } else {
            	// This rebuilds the facets from the raw response and replaces what
            	// performAnalyzeApi left in responseFacetModel; the applet manipulator is not
            	// applied here.
            	FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
    			
            	AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) response.getModel();
            	
    			responseFacetModel = new FacetsModel(currentFeedModel, analyzeResponseModel);

                responseFacetModel = DemoFacetsModelManipulatorManager.getInstance()
                        .manipulate(this, currentFeedModel, this.responseFacetModel);

                scanResults.add(responseFacetModel);
                
                log.d("response ok");
                ok = true;
            }

        } catch (Exception ex) {
        	Crashlytics.logException(ex);
            log.d("failed to post analyze to server", ex);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    messagePopup = ErrorUtils.showGeneralError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, false);
                }
            });
        }

        final boolean allOk = ok;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showLoading(false);
                if (allOk) {

                    // Nothing happens until the list holds the full count. For example, with 5
                    // scans results 1 to 4 only hide the loading indicator, and the fifth triggers
                    // the merge; the "Average" setting selects AVERAGE and any other value MEDIAN.
                    if(scanResults.size() == numberOfDolphinScans)
                    {
                        analyticsPrefs.setAppFinishedNumberOfScans(analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                        responseFacetModel = DolphinAlgoScanManipulations.getInstance().mergeResults(getPrefs().getDolphinAlgo().equals("Average") ? DolphinAlgoScanManipulations.Algorithm.AVERAGE : DolphinAlgoScanManipulations.Algorithm.MEDIAN, scanResults);
                        reportWidgetResultEvent();
                        startResultActivity();
                    }
                } else {
                	isDolphinScansOk = false;
                    analyticsPrefs.setAppFinishedNumberOfError(analyticsPrefs.getAppFinishedNumberOfError() + 1);
                    resetScreen();
                    setWorking(false);
                    log.w("something went wrong");
                }
            }
        });
    }

    /**
     * Posted to the UI thread. It records the server's error type before showing the popup, resets
     * the screen, then sends the Scanned event with that type.
     */
    private void showScanError(final BaseErrorModel errorModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	errorType = errorModel.getErrorType();
            	messagePopup = ErrorUtils.showServerError(ScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, (BaseErrorModel) errorModel);
            	resetScreen();
                reportToAnalyticsScanned();
            }
        });
    }

    /**
     * Stops the busy state and counts the sample. The first error facet's type becomes errorType,
     * and the Scanned event is sent even if the activity is no longer active; only opening the
     * results screen is skipped in that case.
     */
    private void startResultActivity() {
		setWorking(false);
		viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
		analyticsPrefs.incSampleNum();
		
		for (FacetModel pairFacets : responseFacetModel.getFacets()) {
			if (pairFacets.getType().equals("ErrorFacet")) {
				ErrorFacetModel model = (ErrorFacetModel) pairFacets;
				errorType = model.getErrorType();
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
     * For stored scans with status 1 when demo data is allowed, every other stored scan returned
     * by getScans is deleted. Six back-dated copies are then created, one per month back, with
     * value and weight multiplied by the i-th DemoDataConfig factor. The method needs a result
     * value, a weight string of the form "number unit", and age and gender attributes, which
     * initScanModel stores for body-fat feeds.
     */
    private void handleDemoMode() {
        if (getPrefs().isAllowDemoData() && scanModel.getStatus() == 1) {
            final ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);

            List<ScanModel> models = scanStorage.getScans(this, true);
            for (ScanModel model : models) {
                if (!scanModel.equals(model)) {
                    scanStorage.deleteScan(this, model);
                }
            }
            final double result = scanModel.getScanResultModel().getValue();
            DateTime scanModelDateTimeDate = new DateTime(DateUtils.toDate(scanModel.getDate()));
            DateTime scanResultModelDateTimeDate = new DateTime(DateUtils.toDate(scanModel.getScanResultModel().getDate()));
            String weightStr = BodyFatUtils.getWeight(this, isGuestScan);
            // For a weight string "70 kg", the number is 70 and the unit "kg"; with a factor f,
            // each copy stores "70·f kg".
            float weight = Float.valueOf(weightStr.split(" ")[0]);

            // Both dates move back one more month on each pass, so the first copy is dated one
            // month before the original and the sixth six months before.
            for (int i = 0; i < 6; i++) {
                scanResultModelDateTimeDate = scanResultModelDateTimeDate.minusMonths(1);
                scanModelDateTimeDate = scanModelDateTimeDate.minusMonths(1);
                ScanModel demoScanModel = new ScanModel();
                demoScanModel.setFeedId(scanModel.getFeedId());
                demoScanModel.setDate(DateUtils.asISODate(scanModelDateTimeDate.toDate()));
                demoScanModel.setJson(scanModel.getJson());
                demoScanModel.setStatus(scanModel.getStatus());
                demoScanModel.setDemoMode(scanModel.isDemoMode());

                long id = scanStorage.insertScan(this, demoScanModel);
                demoScanModel.setId((int) id);

                ScanResultModel scanResultModel = new ScanResultModel();
                demoScanModel.setScanResultModel(scanResultModel);
                scanResultModel.setFeedId(scanModel.getScanResultModel().getFeedId());

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(scanModel.getScanResultModel().getJson());
                    JSONObject mainAttrJsonObject = jsonObject.getJSONArray("res").getJSONObject(0).getJSONObject("main_attribute_result");
                    // Both the main attribute value and the main result value inside res[0] are
                    // replaced with result × factor; for example, a result of 20 with a factor of
                    // 1.1 gives 22.
                    mainAttrJsonObject.put("value", String.valueOf(result * DemoDataConfig.BODY_FAT.get(i).floatValue()));

                    JSONObject mainResultJsonObject = jsonObject.getJSONArray("res").getJSONObject(0).getJSONObject("main_result");
                    mainResultJsonObject.put("value", String.valueOf(result * DemoDataConfig.BODY_FAT.get(i).floatValue()));
                } catch (JSONException ex) {
                    Crashlytics.logException(ex);
                }

                // If parsing fails, the original JSON string is reused; if a path is missing, the
                // parsed object, edited up to that point, is stored.
                scanResultModel.setJson(jsonObject != null ? jsonObject.toString() : scanModel.getScanResultModel().getJson());
                scanResultModel.setValue(result * DemoDataConfig.BODY_FAT.get(i).floatValue());
                scanResultModel.setDate(DateUtils.asISODate(scanResultModelDateTimeDate.toDate()));
                scanResultModel.setRead(true);
                scanResultModel.setResult(scanModel.getScanResultModel().getResult());
                scanResultModel.setScanId(demoScanModel.getId());

                id = scanStorage.insertOrUpdateScanResult(this, scanResultModel);
                scanResultModel.setId((int) id);

                scanStorage.insertScanAttribute(this, demoScanModel, "weight",
						String.valueOf(weight * DemoDataConfig.WEIGHT.get(i).floatValue()) + " " + ((String) weightStr.split(" ")[1]), true);

				// copy attributes from original one
				List<ScanAttributeModel> attributeModels1 = (List) scanModel.getAttributeModels().get("age");
				List<ScanAttributeModel> attributeModels2 = (List) scanModel.getAttributeModels().get("gender");
				List<ScanAttributeModel> attributeModels3 = (List) scanModel.getAttributeModels().get("guest");
				
				// Takes the first stored value of each copied attribute; the guest attribute is
				// copied only when the original has one.
				scanStorage.insertScanAttribute(this, demoScanModel, "age", attributeModels1.get(0).getValue(), true);
				scanStorage.insertScanAttribute(this, demoScanModel, "gender", attributeModels2.get(0).getValue(), true);
				if (attributeModels3 != null) {
					scanStorage.insertScanAttribute(this, demoScanModel, "guest", attributeModels3.get(0).getValue(), true);
				}
            }
        }
    }

    /**
     * Protected so a subclass can change how results are shown; request code 1008 sends the return
     * to handleReturnFromResultScreen.
     */
    protected void openResultActivity(ScanModel scanModel, final FacetsModel responseFacetModel) {
        Intent resultsIntent = new Intent(getApplicationContext(), ResultsActivity.class);
        resultsIntent.putExtra("record.model", responseFacetModel);
        resultsIntent.putExtra("scan.model", scanModel);
        resultsIntent.putExtra("multi.scan.mode", false);

        startActivityForResult(resultsIntent, 1008);
    }

	/**
	 * Common scan entry point. The checks run in order: no Bluetooth shows an error; no connection
	 * defers the scan to onScioConnected; a scan already in progress drops the request. Then any
	 * open message popup is closed, the video is hidden, and the consecutive or single path is
	 * chosen.
	 */
	protected void doScan() {
		onScanStarted();
		analyticsPrefs.setScannedPressed(System.currentTimeMillis());

		// first check bluetooth
		if (!hasBT()) {
			switchDisplayView(STATE_READY, true);
			ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
			scanButton.setEnabled(false);
			return;
		}

		if (!isConnected()) {
			switchDisplayView(STATE_READY, true);
			// The deferred scan runs from onScioConnected once the device connects.
			scanOnConnect = true;
			log.w("do scan ignore: not connected");
			return;
		}

		if (isWorking()) {
			log.d("do scan ignored: working");
			return;
		}

		if (messagePopup != null && messagePopup.isShowing()) {
			messagePopup.dismiss();
			messagePopup = null;
		}

        if (scanVideo != null && viewById(R.id.scanVideoView) != null)
            viewById(R.id.scanVideoView).setVisibility(View.GONE);

        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        boolean useConsecutiveScans = AppletConfigurations.isUseConsecutiveScans(currentFeedModel);

        if (useConsecutiveScans) {
            performConsecutiveScans();
        } else {
            performScan();
        }
	}

	/**
	 * Posted to the UI thread because the analysis methods call this from worker threads.
	 */
	private void performLogout() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Utils.performLogout(getApplicationContext());
			}
		});
	}

	/**
	 * Sends the Scanned event, then clears the first-applet-scan flag, so only the first report
	 * for an applet carries it.
	 */
	private void reportToAnalyticsScanned() {
        reportScannedEvent();
        analyticsPrefs.setFirstAppletScan(false);

	}

    /**
     * The event is named after the feed title followed by " Result Event", and each facet of the
     * current result adds its own fields.
     */
    private void reportWidgetResultEvent() {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        final BaseAnalyticsEvent event = new BaseAnalyticsEvent(currentFeedModel.getTitle(null) + " Result Event");
        addSpecificApplicationData(responseFacetModel, event);
    }
    
    private void reportAppFinished() {
    	final BaseAnalyticsEvent event = new BaseAnalyticsEvent("Finished_applet_use");
    	event.setValue("applet_name", analyticsPrefs.getAppFinishedAppletName());
    	event.setValue("num_of_errors", analyticsPrefs.getAppFinishedNumberOfError());
    	event.setValue("num_of_serial_scans", analyticsPrefs.getAppFinishedNumberOfScans());
		
	}

    /**
     * Builds the Scanned event from the device, network and timing state. The minutes since
     * calibration use integer division: 150,000 ms gives 2, and a stored timestamp of -1 leaves
     * the field out. response_time is result-received minus scan-pressed, and it is also added to
     * a running total.
     */
    private void reportScannedEvent() {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        final BaseAnalyticsEvent event = new BaseAnalyticsEvent("Scanned");

        String btn = (scanFromAppButton) ? "scan_screen_button" : "device_button";
        event.setValue("button", btn);

        final ScioDevicePreferences sharedPreferences = new ScioDevicePreferences(this);

        final Long whiteReferenceTimestamp = sharedPreferences.getWhiteReferenceTimestamp();

        if (whiteReferenceTimestamp != -1) {
            long now = System.currentTimeMillis();
            event.setValue("minutes_from_last_calibration", ((now - whiteReferenceTimestamp) / 1000 / 60));
        }
        event.setValue("number_of_samples_since_last_calibration", sharedPreferences.getNumberOfScansSinceLastCalibration());

        // Temperature, signal strength and battery fields are added only when a device object
        // exists; the battery fields also need the device to report a battery.
        if (getScioDevice() != null) {

            TemperatureResponseCommandHandler.DeviceTemperature deviceTemperature = getScioDevice().getLastTemperature();
            event.setValue("temp_temp_sensor", deviceTemperature.getChipTemperature());
            event.setValue("temp_aptina", deviceTemperature.getAptinaTemperature());
            event.setValue("temp_sample", deviceTemperature.getObjectTemperature());

            event.setValue("ble_RSSI", getScioDevice().getRemoteRssi());

            if (getScioDevice().getScioInternalBattery() != null) {
                event.setValue("battery_state_of_charge", getScioDevice().getScioInternalBattery().getChargePercent());
                event.setValue("battery_health_percentage", getScioDevice().getScioInternalBattery().getHealthPercent());
                event.setValue("battery_state_of_health_status", getScioDevice().getScioInternalBattery().getHealthStatus());
                event.setValue("battery_charging_status", getScioDevice().getScioInternalBattery().getChargingStatus().name());
            }
        }
        event.setValue("bt_milsec_duration", analyticsPrefs.getBTReceived() - analyticsPrefs.getBTSend());

        event.setValue("mobile_RSSI", NetworkUtils.getMobileRssi(this));
        event.setValue("mobile_network_type", NetworkUtils.getMobileNetworkType(this));

        event.setValue("error_type", errorType);

        long response_time = analyticsPrefs.getResultReceived() - analyticsPrefs.getScannedPressed();
        analyticsPrefs.incResTime(response_time);
        event.setValue("response_time", response_time);

        event.setValue("scan_time", scanTime);
        event.setValue("server_time", serverTime);

        event.setValue("x_request_id", xRequestId);

        event.setValue("instructions_viewed", (isViewedInstruction) ? "viewed" : "not_viewed");
        event.setValue("info_tooltip_viewed", (analyticsPrefs.getInfoToolTipClickedInHome(currentFeedModel)) ? "viewed" : "not_viewed");

        event.setValue("applet_name", currentFeedModel.getTitle(null));
    }

    /**
     * A null model adds nothing; otherwise each facet writes its own fields into the event.
     */
    private void addSpecificApplicationData(final FacetsModel model, final BaseAnalyticsEvent event) {
        if (model != null) {
            List<FacetModel> facets = model.getFacets();
            for (FacetModel facet : facets) {
                facet.applyResultBI(event);
            }
        }
    }


    /**
     * True only for pills and body-fat feeds, which are the two feeds for which setupUI creates
     * scanVideo, so the video exists whenever this returns true.
     */
    private boolean isShowVideo() {
		FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
		if (AppletsConstants.isPills(currentFeedModel.getInternalName()) || AppletsConstants.isBodyFat(currentFeedModel.getInternalName()))
			return true;
		return false;
	}

    private void setupTheme() {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        View separator = viewById(R.id.img_seperator);
        // Color.parseColor throws IllegalArgumentException if the feed's theme string is not a
        // color it can parse.
        separator.setBackgroundColor(Color.parseColor(currentFeedModel.getTheme()));
    }

	/**
	 * Marks calibration as started so onResume does not repeat it, plays the sound on a separate
	 * thread, resets the screen, and opens CalibrateActivity with request code 1001.
	 */
	private void startCalibrate() {
		isCalibrationStarted = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				SoundUtils.getInstance().playCalibrationNeededSound(ScanActivity.this);
			}
		}).start();

		resetScreen();

		final Intent calibrateIntent = new Intent(this, CalibrateActivity.class);
		calibrateIntent.putExtra("analytics.from.screen", "take_sample");
		startActivityForResult(calibrateIntent, 1001);
	}

	private void setupTitleBar() {
		getTitleBarView().showCalibrate(true).
			setSettingsExtras(new Bundle()).
			showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED).
			showNoScio(true);
	}

	/**
	 * Binds the views and prepares the feed-specific variants. The instructions WebView is built
	 * inside a try; if its constructor throws, the field stays null and setupScanInstructions
	 * hides the instructions section.
	 */
	private void setupUI() {

        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        numberOfScansTextView = (TextView) viewById(R.id.numberOfScans);
		scanButton = (Button) viewById(R.id.scanButton);

		scrollView = (ObservableScrollView) viewById(R.id.scrollView);
		additionalTop = (LinearLayout) viewById(R.id.additionalTop);

		try {
			scanInstructionsContent = new WebView(this);
			scanInstructionsContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			scanInstructionsContent.setBackgroundColor(0xFFFFFFFF);
			scanInstructionsContent.setPadding(10, 0, 10, 16);
			scanInstructionsContent.setFocusable(false);
			scanInstructionsContent.setFocusableInTouchMode(false);
			setupScanInstructionAnimation();
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}

		instructionsArrow = (ImageView) viewById(R.id.arrow);
		// The arrow starts at 180 degrees, which matches the start of the range the scroll
		// listener sets.
		instructionsArrow.setRotation(180f);

		// Pills and body-fat feeds get a looping demo video with a replay button shown when
		// playback ends; liquid and blend feeds only change or hide the hint texts.
		if (AppletsConstants.isPills(currentFeedModel.getInternalName())) {
			scanVideo = new ScioVideoView((TextureView)viewById(R.id.scanVideo), R.raw.pillscan4);
			scanVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isActivityActive())
                        viewById(R.id.replay_video).setVisibility(View.VISIBLE);
                }
            });

			TextView scanHoldScio = ((TextView)viewById(R.id.scan_hold_scio));
			scanHoldScio.setText(R.string.scan_pills_text);

			ViewUtils.setVisibility(View.GONE, viewById(R.id.distanceScan));
		} else if (AppletsConstants.isBodyFat(currentFeedModel.getInternalName())) {
			scanVideo = new ScioVideoView((TextureView)viewById(R.id.scanVideo), R.raw.fatscan_dark);
			scanVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isActivityActive())
                        viewById(R.id.replay_video).setVisibility(View.VISIBLE);
                }
            });
			
			viewById(R.id.videoWrapper).setBackgroundColor(Color.TRANSPARENT);
			viewById(R.id.videoCircle).setVisibility(View.GONE);
		} else if (isLiquid(currentFeedModel)) {
			TextView scanHoldScio = ((TextView)viewById(R.id.scan_hold_scio));
			scanHoldScio.setText(R.string.scan_liquids_text);

			ViewUtils.setVisibility(View.GONE, viewById(R.id.distanceScan));
		} else if (AppletsConstants.isBlend(currentFeedModel.getInternalName())) {
		    ViewUtils.setVisibility(View.GONE, viewById(R.id.distanceScan), viewById(R.id.scan_hold_scio));
		}

		txtScanTitle = (TextView) viewById(R.id.txtScanTitle);

		viewFlipper = (ViewFlipper) viewById(R.id.viewSwitcher);
		// Auto-start is off, so the flipper changes only through switchDisplayView.
		viewFlipper.setAutoStart(false);

		// create the animations only once
		slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		slideOutRightAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.slide_out_right);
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

		if (isShowVideo()) {
		    viewById(R.id.imgIllustrationWrapper).setVisibility(View.GONE);
			viewById(R.id.scanVideoView).setVisibility(View.VISIBLE);
			scanVideo.start(this);
		}



        // Only consecutive feeds show the required-scans label.
        if (AppletConfigurations.isUseConsecutiveScans(currentFeedModel)) {
            numberOfScansTextView.setVisibility(View.VISIBLE);
            updateScanCounter();
        }

		// An auto-scan opens straight on the scan view, before onResume starts the scan.
		if (isAutoScan) {
			switchDisplayView(STATE_SCAN, false);
		}

		// if the scan activity is first activity then we want to to hide the back button
		if (isScanActivityIsTheFirstActivity())
			getTitleBarView().setBackEnabled(false);
	}

	/**
	 * Counts as liquid when the feed is a liquids applet or when the scan-button module is shown
	 * for the feed title.
	 */
	private boolean isLiquid(FeedModel currentFeedModel) {
		return AppletsConstants.isLiquids(currentFeedModel.getInternalName())
					|| ScanButtonModule.isShowScanButton(this, currentFeedModel.getTitle(null));
	}

	private boolean isScanActivityIsTheFirstActivity() {
		// Compares the class name of the app's initial activity with this class; when they match,
		// setupUI disables the back button.
		return AppletsConstants.getInitialAppActivity(this, true).getComponent().getClassName().equals(ScanActivity.class.getName());
	}

	/**
	 * Creates and stores the batch parent with the feed's minimum valid scans, child algorithm,
	 * date and current batch id; the generated id is what performAnalyzeConsecutiveScansApi
	 * assigns to every child.
	 */
	private void initParentScan() {
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

		parentScanModel = new ScanModel();
		parentScanModel.setMinValidScans(AppletConfigurations.getMinValidScans(currentFeedModel));
        parentScanModel.setChildAlgo(AppletConfigurations.getAlgo(currentFeedModel));
		parentScanModel.setDate(DateUtils.getNow());
		parentScanModel.setFeedId(currentFeedModel.getId());
		parentScanModel.setBatchId(batchId);

		final ScanStorage scanStorage = StorageManager.getStorage(this, ScanStorage.class);
        long scanId = scanStorage.insertScan(this, parentScanModel);
        parentScanModel.setId((int) scanId);
	}

	/**
	 * Adds the title-bar menu items. The firmware-threshold item appears only when enabled in
	 * preferences and acts only with a connected device on firmware 150 or later. The help item
	 * needs feed info and a working WebView.
	 */
	@Override
    public void setupContextualSettings() {
        if (getPrefs().isSetFirmwareThresholds()) {
            final ContextualSettingsItem firmwareItem = new ContextualSettingsItem(
                    R.drawable.menu_icon_feedback, "Set Firmware Thresholds",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (getScioDevice() != null && getScioDevice().isConnected() && getPrefs().getDeviceFWVersion() >= 150) {
                                getScioDevice().setFirmwareThresholds(getPrefs().getFirmwareThresholdSampleIntensity(),
                                        getPrefs().getFirmwareThresholdSampleIntensityDivisor());
                            } else {
                                Toast.makeText(ScanActivity.this, "CAN'T SET! (firmware version >= 150 ?, scio connected?)", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            getTitleBarView().addContextualSettingsItem(firmwareItem);
        }

        final FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");

        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getScioSettingsItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this));

        if (currentFeedModel.hasInfo() && scanInstructionsContent != null) {
            final ContextualSettingsItem howToUseItem = new ContextualSettingsItem(
                    R.drawable.menu_icon_help, getString(R.string.contexual_settings_help),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            analyticsPrefs.setInfoToolTipClickedInHome(currentFeedModel, true);

                            FeedModel.Info info = currentFeedModel.getInfo(ScanActivity.this);

                            if (info != null) {
                                Intent infoIntent = new Intent(ScanActivity.this, AppletInfoActivity.class);
                                infoIntent.putExtra("show_settings", false);
                                infoIntent.putExtra("info_text", info);
                                infoIntent.putExtra("title_text", currentFeedModel.getTitle(getApplicationContext()) + " " + getString(R.string.info_text));

                                startActivity(infoIntent);
                            }
                        }
                    });

            howToUseItem.isNetworkConnectionSensitive = true;

            getTitleBarView().addContextualSettingsItem(howToUseItem);
        }
    }

	@SuppressLint("StringFormatInvalid")
	@NonNull
	protected String getScanTitle() {
        // The feed title is filled into the scan_title string.
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
		String scanStatus = getString(R.string.scan_title, currentFeedModel.getTitle(this));
		return scanStatus;
	}

	/**
	 * Ties the arrow and snapping to scroll position. Rotation is 180 + min(180, scrollY /
	 * contentHeight × 180), where contentHeight is the smaller of the WebView's measured height
	 * and the scroll view's height. For example, scrolling 400 of 800 gives 90, so the arrow is
	 * set to -270.
	 */
	private void setupScanInstructionAnimation() {
		scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				final int scrollY = scrollView.getScrollY();
				final int scrollViewHeight = scrollView.getHeight();
				final int scrollContentHeight = Math.min(scanInstructionsContent.getMeasuredHeight(), scrollViewHeight);

				final float progress = scrollY / (float)scrollContentHeight;
				final float progressScaled = progress * 180.0f;
				final float limit = Math.min(180.0f, progressScaled);
				final float rotation = 180.0f + Math.max(0, limit);

				isViewedInstruction = true;

				instructionsArrow.setRotation(-rotation);
			}
		});

		scrollView.setOnEndScrollListener(new ObservableScrollView.OnEndScrollListener() {
			@Override
			public void onEndScroll() {
				final int scrollY = scrollView.getScrollY();
				final int scrollViewHeight = scrollView.getHeight();
				final int scrollContentHeight = Math.min(scanInstructionsContent.getMeasuredHeight(), scrollViewHeight);

				final float progress = scrollY / (float)scrollContentHeight;

				// When a scroll ends past the halfway point, the view snaps to the instructions if
				// they are not already open; when it ends at or before halfway, it snaps back to
				// the top.
				final boolean scrollPastHalf = progress > 0.5f;

				if (scrollPastHalf && !isInstructionsOpen) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							isInstructionsOpen = true;
							scrollView.smoothScrollTo(0, (int)scanInstructionsContent.getY());
						}
					});
				} else if (!scrollPastHalf) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							isInstructionsOpen = false;
							scrollView.smoothScrollTo(0, 0);
						}
					});
				}
			}
		});
	}

	/**
	 * Reads the optional photo uri, the auto-scan flag, the theme and the profile mode from the
	 * intent; "my.profile.mode" must name a C.BodyFatMode constant, because valueOf throws for any
	 * other string. It also reads the tags and flags produce-selector child feeds.
	 */
	private void setupIntentParameters() {
		final Intent intent = getIntent();

		if (intent.hasExtra("image.file.uri")) {
			imageFileUri = intent.getParcelableExtra("image.file.uri");
		}

		isAutoScan = intent.getBooleanExtra("auto.action", false);

        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
		iProduceSelector = AppletsConstants.isProduceSelectorChild(currentFeedModel.getInternalName());

        if (intent.hasExtra("theme")) {
			setTheme(intent.getIntExtra("theme", -1));
        }
        
        if (getIntent().hasExtra("my.profile.mode")) {
            C.BodyFatMode mode = C.BodyFatMode.valueOf(getIntent().getStringExtra("my.profile.mode"));
            if (mode == C.BodyFatMode.GUEST) {
            	isGuestScan = true;
            }
        }
        
        // A missing extra leaves the tag list null, which every user of the list checks for.
        _userTaggingModels = (List<ScanAttributeModel>) getIntent().getSerializableExtra("scan.attributes");
    }

	/**
	 * Configures the WebView and hides the instructions section when the feed has no info or an
	 * empty field 1. Otherwise field 1 is spliced into the template's body:
	 * "<html><body>X</body></html>" with "Hold" becomes "<html><body>Hold</body></html>". A
	 * template without the end tag makes substring(-1) throw, and the catch hides the section.
	 */
	private void setupScanInstructions() {
		if (scanInstructionsContent == null) {
            viewById(R.id.scanInstructions).setVisibility(View.GONE);
            return;
        }

		scanInstructionsContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		scanInstructionsContent.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
		scanInstructionsContent.getSettings().setAllowFileAccess(true);
		scanInstructionsContent.getSettings().setAppCacheEnabled(true);
		scanInstructionsContent.getSettings().setJavaScriptEnabled(true);
        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
		if (!currentFeedModel.hasInfo() || StringUtils.isEmpty(currentFeedModel.getInfo(this).fields.get(1))) {
			scanInstructionsContent.setVisibility(View.GONE);
			viewById(R.id.scanInstructions).setVisibility(View.GONE);
			return;
		}
		FeedModel.Info info = currentFeedModel.getInfo(this);

        try {
            // insert the instructions field into the body of the info template
            StringBuilder sb = new StringBuilder(info.template.substring(0, info.template.indexOf(BODY_START_TAG) + BODY_START_TAG.length()));
            sb.append(info.fields.get(1));
            sb.append(info.template.substring(info.template.indexOf(BODY_END_TAG)));
            scanInstructionsContent.loadDataWithBaseURL(BASE_URL, sb.toString(), TEXT_HTML_CHARSET, "UTF-8", null);
            LinearLayout lin = (LinearLayout) viewById(R.id.lin);
            lin.addView(scanInstructionsContent);
            setupScrollHeight();
        } catch (Exception ignored) {
            scanInstructionsContent.setVisibility(View.GONE);
            viewById(R.id.scanInstructions).setVisibility(View.GONE);
            Crashlytics.logException(ignored);
        }
	}

	/**
	 * Resets the finished-applet counters and records the applet name; the completion handlers
	 * increment these counters and reportAppFinished reads them.
	 */
	private void setupAnalytics() {
		analyticsPrefs = new AnalyticsPrefs(getActivity());
		analyticsPrefs.resetFinishedApplet();

        FeedModel currentFeedModel = (FeedModel) Repository.getInstance().get(this, "feed");
		analyticsPrefs.setAppFinishedAppletName(currentFeedModel.getTitle(null));

        // Saving produce selector generated by screen
        analyticsPrefs.setProduceSelectorGeneratedBy("home");
        if (iProduceSelector) {
            analyticsPrefs.setProduceSelectorSeriesSendEvent(true);
        }

	}
    
    public boolean isSpectroScan(FeedModel model) {
        return FeedModel.Type.SPECTROMETER == model.getType();
    }

    public boolean isComingSoon(FeedModel model) {
        return FeedModel.Status.COMING_SOON == model.getStatus();
    }

    /**
     * Refreshes a showing summary popup, and asks the background service to start offline
     * processing on every restore, whether or not a popup is showing.
     */
    @Override
    public boolean onNetworkConnectionRestored() {
        super.onNetworkConnectionRestored();
        if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
            scanSummaryPopup.onNetworkConnectionRestored();
            scanSummaryPopup.touchScan();
        }
        BackgroundIntentService.startOfflineProcessing(true);
        return true;
    }

    @Override
    public boolean onNetworkConnectionLost() {
        super.onNetworkConnectionLost();
        if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
            scanSummaryPopup.onNetworkConnectionLost();
            scanSummaryPopup.touchScan();
        }
        return true;
    }

    /**
     * Runs on the UI thread and updates the first batch model whose local id matches. Status and
     * record id are always overwritten, and the result only when one was sent. An id of -1
     * (missing extra) updates nothing.
     */
    private void handleRecordUpdate(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int id = intent.getIntExtra("id", -1);
                int status = intent.getIntExtra("status", -1);
                String recordId = intent.getStringExtra("record_id");
                ScanResultModel scanModel = (ScanResultModel) intent.getSerializableExtra("result");

                log.d("id: " + id + ", status: " + status);
                if (id != -1) {
                    // Only children in the current batch list are matched; entries cleared by
                    // resetConsecutiveScans are no longer updated.
                    for (ScanModel model : scanModels) {
                        if (model.getId() == id) {
                            log.d("scan record found! updating...");
                            model.setStatus(status);
                            model.setRecordId(recordId);
                            if (scanModel != null) {
                                model.setScanResultModel(scanModel);
                            }
                            // This code already runs on the UI thread, so runOnUiThread performs
                            // the popup refresh immediately rather than queuing it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (scanSummaryPopup != null && scanSummaryPopup.isShowing()) {
                                        scanSummaryPopup.touchScan();
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            }
        });

    }

    /**
     * Deletes the current batch on the server on a background thread while a loading indicator is
     * shown, then runs the given runnable on success. batchId is read when the background step
     * runs, not when this method is called.
     */
    private void deleteBatch(final String feedId, final Runnable runnable) {
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_delete_item_title)) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(true);
            }

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
                return api.deleteBatch(ScanActivity.this, feedId, batchId);

            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                runnable.run();
            }

            @Override
            protected void onPostExecute() {
                showLoading(false);
            }
        });
    }

    @Override
    protected boolean getIgnoreScioSampler() {
        return true;
    }
}
