/*
 * Runs a scan screen for one collection. It loads a workshop model from a shared repository and
 * waits for a connected scanning device, sending the user through calibration when needed. It then
 * scans and uploads the readings to the server for analysis. Scans can start from the device's
 * hardware button, the on-screen button, an automation-only button, a request left pending until
 * the device connects, or an auto-scan flag. Every route reaches doScan, which checks Bluetooth
 * support, connection, busy state and location permission before calling performScan. On success,
 * performAnalyse runs on a worker thread, posts the JSON payload and either opens the result
 * screen or shows an error popup, pushing UI work through runOnUiThread. Flags such as
 * isCalibrating, isAutoScan, scanOnConnect and isReturnFromActivity carry state between lifecycle
 * callbacks, device callbacks and activity results.
 */
package com.jalvotec.consumer.activities.workshop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.HowToScanActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.sciosettings.CalibrateActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.WorkshopModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.LastLocationService;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class MiniAppletScanActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(ScanActivity.class).setLogLevel(1);

    private TextView collectionName;

    /**
     * Filled from the repository in setupIntentParameters; onCreate finishes the activity when it
     * or its collection model is null, so later code reads both without checks.
     */
    private WorkshopModel workshopModel;

    private ImageView collectionImage;

    /**
     * Dark reading from the last successful device scan, written in onSuccess and read by
     * performAnalyse on a worker thread.
     */
    private String sampleDark = null;

    private String sample = null;

    /**
     * Capture time of the sample, sent to the server as "sampled_at".
     */
    private String sampleDateTime;
    /**
     * Set by doScan when a scan is requested while disconnected; onScioConnected consumes it and
     * retries the scan once.
     */
    private boolean scanOnConnect = false;
    /**
     * Set when returning from the calibration or result screen, which lets doScan skip its
     * not-connected branch; startCalibrate clears it again.
     */
    private boolean isReturnFromActivity = false;
    private LinearLayout additionalTop;
    private View scanningView;
    private ImageView imgSpinner;
    private TextView txtProcessText;
    /**
     * Status messages shown in this order by changeProcessText, one every 2 seconds; onStop puts
     * the first one back.
     */
    private static final int[] PROCESS_TEXT = new int[]{R.string.process_sampling, R.string.process_create_spectrum, R.string.process_analyze};
    private AnimationDrawable spinnerAnimation;
    private MessagePopup messagePopup;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Analytics label for the last analysis, reset to "none" in performAnalyse and overwritten by
     * showScanError.
     */
    private String errorType = "none";
    /**
     * Count of PROCESS_TEXT entries already shown, from 0 up to PROCESS_TEXT.length.
     */
    private int processTextIndex = 0;
    /**
     * Requests a scan on the next onResume; it comes from the "auto.action" intent extra or from
     * result code 1 of the result screen.
     */
    private boolean isAutoScan = false;
    /**
     * Set by performScan when it launches calibration and cleared by every onActivityResult; while
     * true, scan() ignores presses.
     */
    private boolean isCalibrating = false;
    /**
     * Taken with tryLock in scan(), so a concurrent press returns at once instead of waiting.
     */
    private Lock scanLock = new ReentrantLock();
    /**
     * Set by the finish override so onResume does no calibration or scanning once finish has been
     * called.
     */
    private boolean isFinishing = false;
    /**
     * Only ever set to true (in startCalibrate), so onResume launches calibration by itself at
     * most once per activity instance.
     */
    private boolean isCalibrationStarted = false;
    /**
     * Optional gradient reading; when null, both gradient fields are left out of the upload.
     */
    private String sampleGradient = null;
    private static final boolean IS_KEEP_SCREEN_ON = true;
    /**
     * Holds the start time first and is then replaced with the elapsed milliseconds of the server
     * call.
     */
    private long serverTime;
    /**
     * Same pattern as serverTime, for the device scan: start time first, then elapsed milliseconds
     * in onSuccess.
     */
    private long scanTime;
    /**
     * Request id of the last server response, reported in the scanned analytics event.
     */
    private String xRequestId;
    private boolean isViewedInstruction = false;
    /**
     * True only for the automation button; scan() resets it to false, so device and on-screen
     * presses report "device_button".
     */
    private boolean scanFromInternalButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts location updates early so performAnalyse can read a last known location;
        // onDestroy stops them.
        LastLocationService.requestUpdate(this);

        setContentView(R.layout.activity_scan_mini_applet);

        // Must run before the null check below, because this is where workshopModel gets its
        // value.
        setupIntentParameters();

        // Returning after finish keeps setupUI from dereferencing a missing collection;
        // analyticsPrefs stays null in that case.
        if (workshopModel == null || workshopModel.getCollectionModel() == null) {
            finish();
            return;
        }

        setupUI();
        setupTitleBar();

        analyticsPrefs = new AnalyticsPrefs(getActivity());
        // Clears the per-visit counters and names the applet; reportAppFinished reads them back
        // when the activity is destroyed.
        analyticsPrefs.resetFinishedApplet();
        analyticsPrefs.setAppFinishedAppletName("mini-applet");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The activity is already finishing (for example after a calibration result), so nothing
        // new is started.
        if (isFinishing) {
            return;
        }

        // Shows the Bluetooth error banner but does not return; the calibration and auto-scan
        // checks still run.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
        }

        // Auto-calibration is skipped when an auto-scan is pending; in that case performScan still
        // launches calibration itself if the device needs it.
        if (!isCalibrationStarted && !isFinishing && isCalibrateNeeded() != CalibrateStatus.NO_NEED && !isAutoScan) {
            startCalibrate();
            log.d("startCalibrate onResume" + isCalibrateNeeded());
        } else if (isAutoScan && !isFinishing) {
            // On Android 6 and later a scan needs at least one of the two location permissions;
            // without both the banner is shown and isAutoScan stays set, so the next onResume
            // tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
            } else {
                // The flag is cleared before posting, so a later onResume does not queue a second
                // scan; the 500 ms delay lets the screen settle first.
                isAutoScan = false;
                collectionImage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doScan();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissPopup();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels any pending scan timeout so it cannot fire while the screen is hidden.
        clearScioTimoutAll();
        txtProcessText.setText(PROCESS_TEXT[0]);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the analytics preferences are still reachable;
        // reportAppFinished recreates them if onCreate finished early.
        reportAppFinished();
        super.onDestroy();
        LastLocationService.stop(this);
    }

    @Override
    public void onScioServicesDiscovered() {
        super.onScioServicesDiscovered();
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        // A fresh connection clears any error banner left from an earlier disconnect.
        ScioConnectionUtils.resetErrorView(this, additionalTop);

        updateCalibrationThresholds();

        // Only a scan requested while disconnected is replayed here; an ordinary connection does
        // not start a scan.
        if (scanOnConnect && isConnected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
            } else {
                log.d("scan on connected true");
                scanOnConnect = false;
                // A zero delay still defers doScan until this callback returns, running it from
                // the view's message queue.
                scanningView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doScan();
                    }
                }, 0);
            }
        }
    }

    @Override
    protected void onScioTimeout(int id) {
        super.onScioTimeout(id);
        showScioTimeout();
    }

    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        log.d("scio disconnected while working - cancel work");
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);

        // The scanning UI is reset only when a scan is in progress; the reset is posted, so this
        // callback can come from any thread.
        if (isWorking()) {
            getTitleBarView().post(new Runnable() {
                @Override
                public void run() {
                    resetScreen();
                }
            });
        }
    }

    @Override
    protected CalibrateStatus isCalibrateNeeded() {
        // With no device the answer is NO_NEED, so performScan goes on and reaches its own
        // null-device branch, which shows the timeout popup.
        if (getScioDevice() != null) {
            return getScioDevice().isCalibrationNeeded();
        } else {
            return CalibrateStatus.NO_NEED;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, including codes handled by the base class, so any return from
        // a launched screen re-enables scan().
        isCalibrating = false;
        // 1001 is the request code used by startCalibrate and 1008 the one used by
        // startTestModelActivity.
        if (requestCode == 1001) {
            handleReturnFromCalibrationScreen(resultCode);
        } else if (requestCode == 1008) {
            handleReturnFromResultScreen(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onScioButton() {
        super.onScioButton();

        scan();
    }

    private void scan() {
        dismissPopup();

        // Returns silently while calibration is being launched or another caller holds the lock;
        // the finally block unlocks only after tryLock succeeded.
        if (isCalibrating || !scanLock.tryLock()) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
            } else {
                // This path serves the device button and the on-screen button, so the
                // automation-button flag is reset before reporting.
                scanFromInternalButton = false;
                log.d("doScan onScioButton. calibration: " + isCalibrateNeeded());
                doScan();
            }
        } finally {
            scanLock.unlock();
        }

    }

    private void dismissPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is nulled after dismissal so later checks do not treat a stale popup
                // as still showing.
                if (messagePopup != null && messagePopup.isShowing()) {
                    messagePopup.dismiss();
                    messagePopup = null;
                }
            }
        });
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.edit:
                // Opens the items editor in edit mode and closes this screen, so editing does not
                // return here.
                Intent intent = new Intent(this, ItemsEditorActivity.class);
                intent.putExtra("edit.collection",true);
                startActivity(intent);
                finish();
                break;
            case R.id.howToScan:
                displayInstructions();
                break;
            case R.id.btnScan:
                scan();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    @Override
    protected MessagePopup showScioTimeout() {
        // Tears down the spinner and busy state before the base class shows its timeout popup.
        resetScreen();
        return super.showScioTimeout();
    }

    protected void resetScreen() {
        // Posted through runOnUiThread so worker-thread callers such as performAnalyse and the
        // device callbacks can call it directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
                spinnerAnimation.stop();
                scanningView.setVisibility(View.GONE);
                clearScioTimoutAll();
                setWorking(false);
                showLoading(false);
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        // Recorded after super.finish; onResume checks it to avoid starting calibration or a scan
        // on a closing screen.
        isFinishing = true;
    }

    private void handleReturnFromCalibrationScreen(int resultCode) {
        // Lets the next doScan skip its not-connected branch even if the device has not reported a
        // connection yet.
        isReturnFromActivity = true;
        // Result 1006 and any result other than RESULT_OK or 1005 close the screen; 1005 leaves it
        // as it is; RESULT_OK refreshes the calibration indicator in the title bar.
        if (resultCode == 1006) {
            finish();
        } else if (resultCode == 1005) {
            // do nothing
        } else if (resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            getTitleBarView().showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED);
        }
    }

    private void handleReturnFromResultScreen(int resultCode) {
        isReturnFromActivity = true;
        // The result screen was opened mid-scan, so the spinner and busy flags are cleared first.
        resetScreen();

        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 1) {
            // Result 1 asks for another scan; onResume, which runs after onActivityResult, sees
            // the flag and scans after 500 ms.
            isAutoScan = true;
        } else if (resultCode == 1001) {
            displayInstructions();
        }
    }

    private void displayInstructions() {
        // Recorded for the "instructions_viewed" analytics value.
        isViewedInstruction = true;
        startActivity(new Intent(this, HowToScanActivity.class));
    }

    private void showServerError(final String title, final int code, final BaseErrorModel errorMessage) {
        log.e("server error: " + code + " " + errorMessage);

        // Checked here and again inside the runnable, because the activity can become inactive
        // before the posted code runs; code is only used in the log line.
        if (!isActivityActive()) {
            log.w("activity not active");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityActive()) {
                    log.w("activity not active");
                    return;
                }

                // The server's error model supplies the popup message, and resetScreen then clears
                // the scanning UI.
                ErrorUtils.showServerError(MiniAppletScanActivity.this, title, null, errorMessage);
                setWorking(false);
                showLoading(false);
                resetScreen();
            }
        });
    }

    private void performScan() {
        // Calibration comes before any scan; isCalibrating stops a second calibration screen from
        // being launched, and isAutoScan is cleared so no automatic scan follows the return.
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

        // Timeout id 1 guards the device scan; if it fires, onScioTimeout resets the screen
        // through showScioTimeout.
        requestScioTimout(1);
        setWorking(true);

        showBlockContent(true, false);
        scanningView.setVisibility(View.VISIBLE);
        spinnerAnimation.setEnterFadeDuration(500);
        spinnerAnimation.setExitFadeDuration(500);
        spinnerAnimation.start();

        // The status messages restart from the first entry for every scan.
        processTextIndex = 0;
        changeProcessText();

        // Paired with the BT received time set in onSuccess to give "bt_milsec_duration".
        analyticsPrefs.setBTSend(System.currentTimeMillis());
        scanTime = System.currentTimeMillis();

        // The spinner is already running here, so the null-device case goes through
        // showScioTimeout, which resets it.
        if (getScioDevice() == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearScioTimoutAll();
                    showScioTimeout();
                }
            });
            return;
        }

        getScioDevice().scan(new ScioDeviceScanHandler() {
            @Override
            public void onLightOff() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device has finished reading light, so the "stop pointing" hint and a
                        // sound tell the user they can move the device.
                        viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                        SoundUtils.getInstance().playResultReadySound(MiniAppletScanActivity.this);
                    }
                });
            }

            @Override
            public void onSuccess(ScioReading scioReading) {
                // Turns the start time into a duration; for example, a start at 10000 and
                // completion at 13500 gives 3500 ms.
                scanTime =  System.currentTimeMillis()-  scanTime;
                clearScioTimoutAll();
                analyticsPrefs.setBTReceived(System.currentTimeMillis());

                sampleDark = scioReading.getDarkSample();
                sample = scioReading.getSample();
                sampleDateTime = DateUtils.getNow();
                sampleGradient = scioReading.getSampleGradient();

                // The upload in performAnalyse is a blocking network call, so it runs on its own
                // thread rather than in this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        performAnalyse();
                    }
                }).start();
            }

            @Override
            public void onNeedCalibrate() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The device reports that calibration is needed mid-scan; the calibration
                        // screen must be started from the UI thread.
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
                        // Device errors and device timeouts get the same handling: cancel pending
                        // timeouts and show the timeout popup, which resets the screen.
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

    private void changeProcessText() {
        if (!isActivityActive()) {
            return;
        }

        // Stops once every message has been shown, which ends the chain of delayed calls.
        if (processTextIndex >= PROCESS_TEXT.length) {
            return;
        }

        // The index is incremented before use; starting at 0, messages 0, 1 and 2 appear at about
        // 0, 2 and 4 s, and after the third the index equals the length, so nothing more is
        // posted.
        processTextIndex += 1;
        int titleText = PROCESS_TEXT[processTextIndex - 1];
        txtProcessText.setText(titleText);

        if (processTextIndex < PROCESS_TEXT.length) {
            txtProcessText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeProcessText();
                }
            }, 2000);
        }
    }

    @Override
    protected boolean getIgnoreScioSampler() {
        return true;
    }

    @Override
    protected boolean isKeepScreenOn() {
        return IS_KEEP_SCREEN_ON;
    }

    protected void performAnalyse() {
        // Runs on the worker thread started in onSuccess; everything that touches views below goes
        // through runOnUiThread or resetScreen.
        clearScioTimoutAll();
        errorType = "none";

        JSONObject json = new JSONObject();
        boolean ok = false;
        try {

            Prefs prefs = getPrefs();
            ScioDevicePreferences scioDevicePreferences = new ScioDevicePreferences(this);

            // White reference values stored during calibration are sent together with the sample
            // readings.
            String sampleWhite = scioDevicePreferences.getWhiteReferenceSample();
            String sampleWhiteDark = scioDevicePreferences.getWhiteReferenceDarkSample();
            String sampleWhiteGradient = scioDevicePreferences.getWhiteReferenceSampleGradient();

            json.put("device_id", prefs.getSCiOId());
            json.put("sampled_at", sampleDateTime);
            json.put("sampled_white_at", DateUtils.asISODate(scioDevicePreferences.getWhiteReferenceTimestamp()));
            json.put("scio_edition", "scio_edition");
            json.put("collection_id", workshopModel.getCollectionModel().getId());


            Location location = LastLocationService.getLastKnownLocation();
            json.put("mobile_GPS", LastLocationService.getLocationJSONObject(LastLocationService.getLastKnownAddress(), location));
            json.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));

            json.put("sample", sample);
            json.put("sample_dark", sampleDark);

            json.put("sample_white", sampleWhite);
            json.put("sample_white_dark", sampleWhiteDark);

            // The two gradient fields are sent together and only when the scan produced a
            // gradient.
            if (sampleGradient != null) {
                json.put("sample_gradient", sampleGradient);
                json.put("sample_white_gradient", sampleWhiteGradient);
            }

            json.put("i2s_tag_config", getScioDevice().getImage2SpecTag());

            log.d("new record json:\n" + json);

            serverTime = System.currentTimeMillis();
            // A synchronous server call; serverTime brackets it to measure the round trip in
            // milliseconds.
            BaseServerResponse response = new ServerAPI(ConsumerModelParser.getInstance()).testModel(getApplicationContext(), json);
            serverTime = System.currentTimeMillis() - serverTime;
            xRequestId = response.getxRequestId();
            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            // Unauthorized responses log the user out; ok stays false, so the visit is counted as
            // an error.
            if (response.isUnAuthorized()) {
                log.d("unauthorized");
                performLogout();
            } else if (response.isError()) {
                startTestModelActivity(response.getModel());
                ok = true;
                log.d("response with error ok");
            } else if (response.isFail()) {
                Crashlytics.logException(new ServerApiException(response));

                BaseErrorModel errorMessage = (BaseErrorModel) response.getModel();

                // Status 422 is handled as a problem with the sample and classified by
                // showScanError; any other failure counts as an upload error and shows a general
                // popup.
                if (response.getCode() == 422) {
                    log.d("scan error 422 - " + errorMessage);
                    analyticsPrefs.incSampleErrorNum();
                    showScanError(errorMessage);
                } else {
                    log.d("server error");
                    analyticsPrefs.incUploadErrorNum();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetScreen();
                            messagePopup = ErrorUtils.showGeneralError(MiniAppletScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, false);
                        }
                    });
                }
            } else {
                startTestModelActivity(response.getModel());
                ok = true;
                log.d("response ok");
            }
        } catch (Exception e) {
            log.e("failed to post analyze to server", e);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messagePopup = ErrorUtils.showGeneralError(MiniAppletScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, false);
                }
            });

            resetScreen();
        }

        // A final copy is needed for the runnable; it decides whether this attempt counts as a
        // scan or as an error in the applet tally.
        final boolean allOk = ok;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                if (allOk) {
                    analyticsPrefs.setAppFinishedNumberOfScans(analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                } else {
                    analyticsPrefs.setAppFinishedNumberOfError(analyticsPrefs.getAppFinishedNumberOfError() + 1);
                    setWorking(false);
                    log.w("something went wrong");
                }
            }
        });
    }

    private void showScanError(final BaseErrorModel model) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Two known server error types get specific popups; anything else is labelled
                // "network_connectivity" and shows the server message if one exists, otherwise a
                // generic popup.
                if ("SampleHighAmbient".equals(model.getErrorType())) {
                    errorType = "SampleHighAmbient";
                    messagePopup = ErrorUtils.showError(MiniAppletScanActivity.this, getString(R.string.result_error_high_signal), getString(R.string.result_error_high_signal_content), false);
                } else if ("InvalidScan".equals(model.getErrorType())) {
                    errorType = "InvalidScan";
                    messagePopup = ErrorUtils.showError(MiniAppletScanActivity.this, getString(R.string.result_error_weak_signal), getString(R.string.result_error_weak_signal_content), false);
                } else {
                    errorType = "network_connectivity";
                    if (model.getErrorMessage() != null) {
                        showServerError(getString(R.string.failed_to_analyze_scan_title), 422, model);
                    } else {
                        messagePopup = ErrorUtils.showGeneralError(MiniAppletScanActivity.this, getString(R.string.failed_to_analyze_scan_title), null, false);
                    }
                }

                // Runs for every error type, so each failed sample is still reported as a scan in
                // analytics.
                resetScreen();
                reportToAnalyticsScanned();
            }
        });
    }


    private void doScan() {
        // The press time is recorded even when the checks below stop the scan; it is the start
        // point of "response_time".
        analyticsPrefs.setScannedPressed(System.currentTimeMillis());

        // The checks run in this order: Bluetooth support, connection, busy state, then location
        // permission.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            scanningView.setVisibility(View.GONE);
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
        } else if (!isConnected() && !isReturnFromActivity) {
            scanOnConnect = true;
            scanningView.setVisibility(View.GONE);
            log.d("do scan ignore: not connected");
        } else if (isWorking()) {
            log.d("do scan ignored: working");
        } else {
            // Dismissed synchronously here, unlike dismissPopup, so the popup is gone before the
            // scan UI appears.
            if (messagePopup != null && messagePopup.isShowing()) {
                messagePopup.dismiss();
                messagePopup = null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
            } else {
                performScan();
            }
        }
    }

    private void performLogout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logout runs on the UI thread because performAnalyse calls this from its worker
                // thread.
                Utils.performLogout(getApplicationContext());
            }
        });
    }

    private void reportToAnalyticsScanned() {
        reportScannedEvent();
        // After the first reported scan, later scans are no longer marked as the applet's first.
        analyticsPrefs.setFirstAppletScan(false);
    }

    private void reportScannedEvent() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Scanned");
        event.setValue("button", scanFromInternalButton ? "scan_screen_button" : "device_button");

        ScioDevicePreferences devicePreferences = new ScioDevicePreferences(this);
        Long whiteReferenceTimestamp = devicePreferences.getWhiteReferenceTimestamp();
        // A timestamp of -1 means no white reference is stored and the field is left out;
        // otherwise milliseconds become whole minutes, so 600000 ms gives 10.
        if (whiteReferenceTimestamp != -1) {
            event.setValue("minutes_from_last_calibration", (System.currentTimeMillis() - whiteReferenceTimestamp) / 1000 / 60);
        }

        event.setValue("number_of_samples_since_last_calibration", devicePreferences.getNumberOfScansSinceLastCalibration());

        // Device temperature, signal and battery values are added only while a device object
        // exists; the battery fields also need battery data to be available.
        if (getScioDevice() != null) {
            TemperatureResponseCommandHandler.DeviceTemperature temperature = getScioDevice().getLastTemperature();
            event.setValue("temp_temp_sensor", temperature.getChipTemperature());
            event.setValue("temp_aptina", temperature.getAptinaTemperature());
            event.setValue("temp_sample", temperature.getObjectTemperature());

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
        // Measured from the scan press to the server result; for example, a press at 1000 and a
        // result at 6200 give 5200 ms, which is also added to the running total.
        long responseTime = analyticsPrefs.getResultReceived() - analyticsPrefs.getScannedPressed();
        analyticsPrefs.incResTime(responseTime);
        event.setValue("response_time", responseTime);
        event.setValue("scan_time", scanTime);
        event.setValue("server_time", serverTime);
        event.setValue("x_request_id", xRequestId);
        event.setValue("instructions_viewed", isViewedInstruction ? "viewed" : "not_viewed");
        event.setValue("applet_name", "mini_applet");
    }

    private void startCalibrate() {
        // Marks that calibration was launched, which stops onResume from launching it again.
        isCalibrationStarted = true;

        // The sound is played on its own thread so it does not hold up launching the calibration
        // screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SoundUtils.getInstance().playCalibrationNeededSound(MiniAppletScanActivity.this);
            }
        }).start();

        resetScreen();
        Intent intent = new Intent(this, CalibrateActivity.class);
        intent.putExtra("analytics.from.screen", "take_sample");
        // Request code 1001 routes the result to handleReturnFromCalibrationScreen.
        startActivityForResult(intent, 1001);
        // Cleared after launching, and set again by onActivityResult when calibration returns.
        isReturnFromActivity = false;
    }

    private void setupTitleBar() {
        // The calibration indicator reflects the status at creation;
        // handleReturnFromCalibrationScreen refreshes it after a successful calibration.
        getTitleBarView()
                .showCalibrate(true)
                .setSettingsExtras(new Bundle())
                .showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED)
                .showNoScio(true);
    }

    @Override
    public void setupContextualSettings() {
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getScioSettingsItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getOnlineHelpItem(this));
    }

    private void setupUI() {
        additionalTop = (LinearLayout) viewById(R.id.additionalTop);

        collectionName = (TextView) viewById(R.id.collectionName);
        collectionName.setText(workshopModel.getCollectionModel().getName());

        collectionImage = (ImageView) viewById(R.id.collectionImage);
        String imageUrl = workshopModel.getCollectionModel().getPhotoUrl();
        // The default icon is used both while the image loads and if it fails to load.
        ImageFetcher.fetch(this, imageUrl, collectionImage, R.drawable.home_default_icon, R.drawable.home_default_icon);

        scanningView = viewById(R.id.scanningView);
        imgSpinner = (ImageView) viewById(R.id.imgSpinner);
        // The spinner's background must be an animation drawable for this cast; performScan starts
        // it and resetScreen stops it.
        spinnerAnimation = (AnimationDrawable) imgSpinner.getBackground();
        txtProcessText = (TextView) viewById(R.id.txtProcessText);
        txtProcessText.setText("");

        // Automation users get an extra button that calls doScan directly, bypassing scan()'s lock
        // and its check for calibration in progress.
        if (getPrefs().getUserModel().isAutomationUser()) {
            viewById(R.id.internalScanButton).setVisibility(View.VISIBLE);
            viewById(R.id.internalScanButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scanFromInternalButton = true;
                    doScan();
                }
            });
        }
    }

    private void setupIntentParameters() {
        Intent intent = getIntent();
        // The workshop model comes from the shared repository, not from the intent; only the
        // auto-scan flag is read from the intent extras.
        workshopModel = (WorkshopModel) Repository.getInstance().get(this, "workshop");
        isAutoScan = intent.getBooleanExtra("auto.action", false);
    }

    private void startTestModelActivity(BaseModel model) {
        // Analytics are reported before leaving for the result screen, while the timing fields
        // still hold this scan's values.
        reportToAnalyticsScanned();

        Intent intent = new Intent(getApplicationContext(), MiniAppletResultActivity.class);
        intent.putExtra("record.model", model);
        // Request code 1008 routes the result to handleReturnFromResultScreen.
        startActivityForResult(intent, 1008);
    }


    private void reportAppFinished() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Finished_applet_use");
        // analyticsPrefs is null when onCreate finished before creating it, so it is created here
        // before the counters are read.
        if (analyticsPrefs == null) {
            analyticsPrefs = new AnalyticsPrefs(getActivity());
        }

        event.setValue("applet_name", analyticsPrefs.getAppFinishedAppletName());
        event.setValue("num_of_errors", analyticsPrefs.getAppFinishedNumberOfError());
        event.setValue("num_of_serial_scans", analyticsPrefs.getAppFinishedNumberOfScans());
    }


}
