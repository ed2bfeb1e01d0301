/*
 * Runs the onboarding step where the user takes a first scan with the paired device, sends the
 * reading to the server for analysis, and opens a result, error or calibration screen. A press of
 * the on-screen button or the device button enters scan(), which is guarded by a lock and the
 * calibration flag. doScan() then checks Bluetooth support and the connection, and while
 * disconnected it sets a pending scan that onScioConnected() runs later. performScan() either
 * hands off to calibration or starts the device scan with a timeout and a spinner. Its success
 * callback stores the samples and runs performAnalyse() on a new thread, which builds the JSON
 * request, sorts the server response and returns to the UI thread to open results or reset the
 * screen. Flags for calibration, the pending scan and return-from-activity link these steps, and
 * the onboarding analytics counters are saved in onPause().
 */
package com.jalvotec.consumer.activities.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.manager.OnBoardingManager;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.WidgetPortionSizeModel;
import com.jalvotec.consumer.model.WidgetThemeModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.LastLocationService;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.OnboardingScioConnectionUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on BaseScioAwareActivity for getScioDevice(), isConnected(), isWorking()/setWorking(),
 * timeout requests and the title bar, and overrides its connection callbacks to drive this screen.
 */
public class OnBoarding6ScanActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(OnBoarding6ScanActivity.class).setLogLevel(1);
    /**
     * Used as child indices of viewFlipper (0 is the ready child, 1 the scanning child), so the
     * child order in the layout must match these values.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_SCAN = 1;
    private LinearLayout additionalTop;
    private ViewFlipper viewFlipper;
    private Animation slideInLeftAnimation;
    private Animation slideOutRightAnimation;
    private ImageView spinner;
    private AnimationDrawable spinnerAnimation;
    private AnalyticsPrefs analyticsPrefs;
    private AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics;
    /**
     * The three sample strings are written in the scan success callback and read by
     * performAnalyse() on its worker thread; they stay null until the first successful reading.
     */
    private String sampleDark = null;
    private String sample = null;
    private String sampleGradient = null;
    /**
     * Set by doScan() when a scan is asked for while disconnected, and consumed once by
     * onScioConnected().
     */
    private boolean scanOnConnect = false;
    /**
     * Set after returning from the calibration screen so doScan() skips the connection check;
     * cleared by startCalibrate() and after the result screen opens.
     */
    private boolean isReturnFromActivity = false;
    /**
     * Holds the start time first, then the elapsed milliseconds: a scan started at 1000 and
     * succeeding at 3500 leaves 2500.
     */
    private long scanTime;
    private Uri imageFileUri;
    /**
     * Same pattern as scanTime, measuring the round trip of performAnalyzeApi().
     */
    private long serverTime;
    private String xRequestId;
    private String sampleDateTime;
    private FacetsModel responseFacetModel;
    /**
     * Stays "none" until a server error or an error facet sets it; startResultActivity() switches
     * on it to pick the error screen.
     */
    private String errorType = "none";
    /**
     * Taken with tryLock in scan(), so a call from another thread while one holds it returns
     * without scanning; because the lock is reentrant, it does not stop a nested call on the same
     * thread.
     */
    private Lock scanLock = new ReentrantLock();
    /**
     * Set by the finish() override; onResume() reads it so a finishing activity does not launch
     * calibration.
     */
    private boolean isFinishing = false;
    /**
     * When true, the next onResume() skips its calibration check and clears the flag again.
     */
    private boolean isSkipOnResume = false;
    /**
     * True from the moment performScan() launches calibration until onActivityResult(); scan()
     * returns early while it is set.
     */
    private boolean isCalibrating = false;
    /**
     * Set by startCalibrate() so onResume() launches calibration at most once for this activity.
     */
    private boolean isCalibrationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate so onboardingAnalytics is non-null before any base-class
        // work; the callbacks increment its counters and onPause() writes them back.
        analyticsPrefs = new AnalyticsPrefs(this);
        onboardingAnalytics = analyticsPrefs.getOnboardingAnalytics();
        super.onCreate(savedInstanceState);

        getTitleBarView().hide();

        // Starts location updates early so performAnalyse() can read a last known location;
        // onDestroy() stops them.
        LastLocationService.requestUpdate(this);
        setContentView(R.layout.activity_onboarding_scan);

        // Reads the optional photo uri before any scan can run, since performAnalyse() only
        // attaches a photo when imageFileUri is set.
        setupIntentParameters();

        // Must come before any callback touches viewFlipper, additionalTop or spinnerAnimation,
        // which setupUI() assigns.
        setupUI();
        setupTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume so a permission or adapter change shows the Bluetooth error
        // banner; the calibration check below still runs.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            OnboardingScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), null, null);
        }

        if (!isSkipOnResume) {
            // Launches calibration only if it was not already started here, the activity is not
            // finishing and the device reports it is needed; with no device, isCalibrateNeeded()
            // returns NO_NEED and nothing happens.
            if (!isCalibrationStarted && !isFinishing && isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
                startCalibrate();
                log.d("startCalibrate onResume" + isCalibrateNeeded());
            }
        } else {
            isSkipOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        // Saves the counters changed during this visit, such as disconnects and scan errors, to
        // preferences.
        analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the device timeouts requested by performScan() so none is left pending while the
        // activity is stopped.
        clearScioTimoutAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the requestUpdate call in onCreate.
        LastLocationService.stop(this);
    }


    @Override
    public void onScioConnected() {
        super.onScioConnected();

        // Clears any no-device or no-Bluetooth banner that earlier callbacks placed in
        // additionalTop.
        OnboardingScioConnectionUtils.resetErrorView(this, additionalTop);
        updateCalibrationThresholds();

        // a scan was requested while disconnected - run it once this callback returns
        if (scanOnConnect && isConnected()) {
            // Cleared before posting, so repeated connect callbacks queue at most one pending
            // scan.
            scanOnConnect = false;
            viewFlipper.post(new Runnable() {
                @Override
                public void run() {
                    scan();
                }
            });
        }
    }

    @Override
    protected void onScioTimeout(int state) {
        super.onScioTimeout(state);
        showScioTimeout();
    }

    @Override
    public void onScioConnectFailed() {
        super.onScioConnectFailed();

        OnboardingScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), null);
    }

    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();
        OnboardingScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), null);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();

        // wasConnected comes from the base class, so a failed first connection is not counted as a
        // disconnect.
        if (wasConnected) {
            // count disconnected only we were already connected
            onboardingAnalytics.numberOfTimesScioDisconnected += 1;
        }

        log.d("scio disconnected while working - cancel work");
        OnboardingScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), null);
        // isWorking() is true from performScan() until resetScreen() or startResultActivity(), so
        // only an interrupted scan resets the flipper and spinner.
        if (isWorking()) {
            // reset the main screen on the UI thread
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
        // first check if we don't have BTDevice at all
        if (getScioDevice() != null) {
            // Without a device every caller sees NO_NEED and skips calibration.
            return getScioDevice().isCalibrationNeeded();
        }
        return CalibrateStatus.NO_NEED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cleared for every result, whatever the request code, so scan() accepts presses again
        // after any returning activity.
        isCalibrating = false;
        if (requestCode == 1001) {
            handleReturnFromCalibrationScreen(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onScioButton() {
        super.onScioButton();
        // The device's hardware button takes the same guarded scan() path as the on-screen
        // buttons.
        scan();
    }

    @Override
    public void clickHandler(View btn) {
        switch (btn.getId()) {
            case R.id.internalScanButton:
            case R.id.btnScan:
                scan();
                break;
            case R.id.back2:
                goBack();
                break;

            case R.id.skip:
                // Marks onboarding as done and opens the home screen; this activity is not
                // finished here.
                startActivity(new Intent(this, HomeActivity.class));
                OnBoardingManager.updateState(this, "done");
                break;
            default:
                super.clickHandler(btn);
                break;
        }

    }

    private void goBack() {
        // The extra asks the previous onboarding step to show its last page, and finishing this
        // one keeps it off the back stack.
        Intent intent = new Intent(this, OnBoarding5ScanExplainActivity.class);
        intent.putExtra("go_to_last", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected MessagePopup showScioTimeout() {
        // Resets the flipper, spinner and working flag before the base class shows its timeout
        // popup.
        resetScreen();
        return super.showScioTimeout();
    }

    /**
     * Returns the server response directly, so it must be called off the UI thread, as
     * performAnalyse() does; it is protected so a subclass can route the request elsewhere.
     */
    protected BaseServerResponse performAnalyzeApi(JSONObject request) {
        return new ServerAPI(ConsumerModelParser.getInstance()).
                scanSpectroscan(getApplicationContext(), request);
    }

    /**
     * Returns the screen to its ready state; timeouts, scan errors, disconnects and failed
     * analysis all lead back here.
     */
    protected void resetScreen() {
        viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
        clearScioTimoutAll();
        switchDisplayView(STATE_READY, false);
        setWorking(false);
        showLoading(false);

    }

    @Override
    public void finish() {
        super.finish();
        // Recorded after super.finish() so onResume() can tell that the activity is closing.
        isFinishing = true;
    }

    private void handleReturnFromCalibrationScreen(int resultCode) {
        // Marks the return so the next doScan() bypasses the connection check while the device may
        // still be reconnecting.
        isReturnFromActivity = true;
        // Result code 1006 and any code not listed finish this screen, 1005 keeps it, and
        // RESULT_OK refreshes the need-calibrate mark in the title bar.
        if (resultCode == 1006) {
            finish();
        } else if (resultCode == 1005) {
            // stay on this screen
        } else if (resultCode == Activity.RESULT_OK) {
            getTitleBarView().showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED);
        } else {
            finish();
        }
    }

    /**
     * switch inner states. main as animation or ready.
     */
    private void switchDisplayView(int state, boolean animation) {

        // Does nothing when the requested child is already shown, so repeated resets are harmless;
        // for example, showing child 1 and asking for STATE_READY flips to child 0.
        if (viewFlipper.getDisplayedChild() != state) {
            log.d("flipping view from " + viewFlipper.getDisplayedChild() + " to " + state);
            // set animation
            if (animation) {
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
            // The state value is used directly as the child index.
            viewFlipper.setDisplayedChild(state);

        }
    }

    private void performScan() {
        // calibration needed - go to calibrate
        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            // Stops a second press from opening a second calibration screen before
            // onActivityResult() clears the flag.
            if (isCalibrating) {
                log.d("already calibrating. doing nothing.");
            } else {
                isCalibrating = true;
                startCalibrate();
                log.d("startCalibrate performScan " + isCalibrateNeeded());
            }
        } else {
            // The timeout is requested before the scan starts, and every callback outcome below
            // clears it again.
            requestScioTimout(1);
            // While working, doScan() ignores further presses until resetScreen() or
            // startResultActivity() clears the flag.
            setWorking(true);
            showBlockContent(true, false);

            // switch to "working" mode in scan state
            switchDisplayView(STATE_SCAN, true);


            // start infinite animation
            spinnerAnimation.setEnterFadeDuration(500);
            spinnerAnimation.setExitFadeDuration(500);
            spinnerAnimation.start();

            // Both timestamps mark when the request went to the device; scanTime is turned into a
            // duration in onSuccess.
            analyticsPrefs.setBTSend(System.currentTimeMillis());
            scanTime = System.currentTimeMillis();
            // start scanning (async api)
            getScioDevice().scan(new ScioDeviceScanHandler() {
                @Override
                public void onLightOff() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the hint to stop pointing the device and plays the ready sound
                            // once the light is off.
                            viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                            SoundUtils.getInstance().playResultReadySound(OnBoarding6ScanActivity.this);
                        }
                    });

                }

                @Override
                public void onSuccess(final ScioReading reading) {
                    scanTime = System.currentTimeMillis() - scanTime;
                    // clear timeout
                    clearScioTimoutAll();

                    analyticsPrefs.setBTReceived(System.currentTimeMillis());

                    // deal with result
                    sampleDark = reading.getDarkSample();
                    sample = reading.getSample();
                    sampleDateTime = DateUtils.getNow();
                    sampleGradient = reading.getSampleGradient();

                    // The server request blocks, so it runs on its own thread; performAnalyse()
                    // returns to the UI thread at its end.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            performAnalyse();
                        }
                    }).start();

                }

                @Override
                public void onNeedCalibrate() {
                    OnBoarding6ScanActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Calibration is launched on the UI thread because startCalibrate()
                            // starts an activity and finishes this one.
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
                            // Error and timeout end the same way: the timeout is cleared and the
                            // timeout popup, which also resets the screen, is shown.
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
    }

    /**
     * perform analysis on the server
     */
    protected void performAnalyse() {
        // clear source of error
        clearScioTimoutAll();
        // Only the success branch sets this, so every other path, including logout and exceptions,
        // ends in the reset branch of the final UI step.
        boolean allOk = false;
        // we have result so lets post it to the server
        try {
            Prefs prefs = getPrefs();

            // collect white reference
            ScioDevicePreferences bprefs = new ScioDevicePreferences(this);

            String whiteSample = bprefs.getWhiteReferenceSample();
            String whiteDarkSample = bprefs.getWhiteReferenceDarkSample();
            String whiteSampleGradient = bprefs.getWhiteReferenceSampleGradient();

            JSONObject request = new JSONObject();
            // A missing device id is only reported to Crashlytics; the request is still sent with
            // that value.
            if (prefs.getSCiOId() == null) {
                Crashlytics.logException(new Exception("Scan: prefs.getSCiOId() is NULL!!"));
            }
            request.put("device_id", prefs.getSCiOId());
            request.put("sampled_at", sampleDateTime);
            request.put("sampled_white_at", DateUtils.asISODate(Long.valueOf(bprefs.getWhiteReferenceTimestamp())));
            request.put("scio_edition", "scio_edition");

            // if we have photo - encode it
            if (imageFileUri != null) {
                // The photo is decoded, scaled for the server and sent as base64 JPEG at quality
                // 100; any exception here or later in the request goes to the catch below.
                Bitmap image = BitmapFactory.decodeFile(imageFileUri.getPath());
                image = Utils.scaleBitmapToServer(image, 0);

                String photo64 = Utils.encodeTobase64(image, Bitmap.CompressFormat.JPEG, 100, 2);
                log.d("add photo length: " + photo64.length());
                request.put("photo", photo64);
            }
            // add location
            Location location = LastLocationService.getLastKnownLocation();
            // The last known location and address are passed to the helper as they are, with no
            // check here.
            request.put("mobile_GPS", LastLocationService.getLocationJSONObject(LastLocationService.getLastKnownAddress(), location));

            request.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));

            request.put("sample", sample);
            request.put("sample_dark", sampleDark);
            request.put("sample_white", whiteSample);
            request.put("sample_white_dark", whiteDarkSample);
            request.put("sample_white_gradient", whiteSampleGradient);
            request.put("sample_gradient", sampleGradient);
            request.put("i2s_tag_config", getScioDevice().getImage2SpecTag());

            log.d("new record json:\n" + request);

            // post scan request
            serverTime = System.currentTimeMillis();
            BaseServerResponse response = performAnalyzeApi(request);
            // serverTime now holds the round trip in milliseconds, as scanTime does for the
            // device.
            serverTime = System.currentTimeMillis() - serverTime;
            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            // The first matching branch wins, so an unauthorized response never counts as a scan
            // error even if other flags are set.
            if (response.isUnAuthorized()) {
                // go back to login
                log.d("unauthorized");
                // Logout is posted to the UI thread; the final block below still runs and resets
                // the screen.
                performLogout();
            } else if (response.isConnectionError()) {
                onboardingAnalytics.numberOfScanErrors += 1;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanInvalidActivity.class);
                        startActivity(res);
                    }
                });
            } else if (response.isError()) {
                onboardingAnalytics.numberOfScanErrors += 1;
                BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
                // A 422 means the server rejected the sample itself and returns an error type for
                // showScanError(); any other error code counts as an upload error.
                if (response.getCode() == 422) {
                    // failed
                    log.d("scan error");
                    analyticsPrefs.incSampleErrorNum();
                    showScanError(errorModel);
                } else {
                    // couldnt post to server
                    log.d("server error");
                    analyticsPrefs.incUploadErrorNum();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanInvalidActivity.class);
                            startActivity(res);
                        }
                    });
                }
            } else if (response.isFail()) {
                onboardingAnalytics.numberOfScanErrors += 1;
                // failed to post to server
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanInvalidActivity.class);
                        startActivity(res);
                    }
                });
                // Logged after the invalid-scan screen is queued, so the user sees the screen
                // either way.
                Crashlytics.logException(new ServerApiException(response));
            } else {
                AnalyzeResponseModel analyzeModel = (AnalyzeResponseModel) response.getModel();
                // handle response model
                responseFacetModel = new FacetsModel(getSpectroScanFeedModel(), analyzeModel);

                allOk = true;
                log.d("response ok");
            }
        } catch (Exception e) {
            // Any exception while building or sending the request counts as a scan error and opens
            // the invalid-scan screen.
            onboardingAnalytics.numberOfScanErrors += 1;
            Crashlytics.logException(e);
            log.e("failed to post analyze to server", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanInvalidActivity.class);
                    startActivity(res);
                }
            });
        }
        // --------- MUST BE ON UI ----------
        final boolean _allOk = allOk;
        // Runs after every branch, including the catch; the error branches have already queued
        // their own screen, and this step adds the loading reset and the counters.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                if (_allOk) {
                    analyticsPrefs.setAppFinishedNumberOfScans(analyticsPrefs.getAppFinishedNumberOfScans() + 1);
                    startResultActivity();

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
     * Maps the server's error type to a screen: "SampleHighAmbient" to high ambient, "InvalidScan"
     * to weak signal, anything else to invalid scan, then resets the screen.
     */
    private void showScanError(final BaseErrorModel errorModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent res = null;

                if ("SampleHighAmbient".equals(errorModel.getErrorType())) {
                    onboardingAnalytics.numberOfHighAmbient += 1;
                    errorType = "SampleHighAmbient";

                    res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanHighAmbientActivity.class);
                } else if ("InvalidScan".equals(errorModel.getErrorType())) {
                    onboardingAnalytics.numberOfWeakSignal += 1;
                    errorType = "InvalidScan";
                    res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanWeakSignalActivity.class);
                } else {
                    errorType = errorModel.getErrorType();
                    res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanInvalidActivity.class);
                }
                startActivity(res);
                resetScreen();
            }
        });
    }

    private void startResultActivity() {
        // Clears the working flag before anything else, since both the error and success paths
        // leave the scanning state.
        setWorking(false);

        viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);

        analyticsPrefs.incSampleNum();

        // if we have an error
        boolean isError = false;
        // Only the first ErrorFacet counts; for example, facets [SpectrumFacet, ErrorFacet with
        // type "low_signal"] open the weak-signal screen.
        for (final FacetModel facet : responseFacetModel.getFacets()) {
            if (facet.getType().equals("ErrorFacet")) {
                isError = true;
                ErrorFacetModel errorFacetModel = (ErrorFacetModel) facet;
                errorType = errorFacetModel.getErrorType();
                break;
            }
        }

        if (isError) {
            // Both "SampleHighAmbient" and "high_ambient" open the high-ambient screen, and any
            // other type opens the invalid-scan screen.
            switch (errorType) {
                case "InvalidScan":
                    Intent scanInvalid = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanInvalidActivity.class);
                    startActivity(scanInvalid);
                    break;
                case "SampleHighAmbient":
                case "high_ambient":
                    Intent highAmbient = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanHighAmbientActivity.class);
                    startActivity(highAmbient);
                    break;
                case "low_signal":
                    Intent scanWeakSignal = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanWeakSignalActivity.class);
                    startActivity(scanWeakSignal);
                    break;
                default:
                    Intent res = new Intent(OnBoarding6ScanActivity.this, OnBoardingScanInvalidActivity.class);
                    startActivity(res);
                    break;
            }
            resetScreen();
            return;
        }

        // if activity is not active. do nothing
        if (!isActivityActive()) {
            log.w("show results - activity not activity");
            return;
        }
        openResultActivity(responseFacetModel);
        isReturnFromActivity = false;
    }

    /**
     * open result activity
     */
    protected void openResultActivity(FacetsModel feedModel) {
        // open spectral results
        Intent result = new Intent(getApplicationContext(), OnBoarding7ScanResultsActivity.class);
        // The facets model travels under the "record.model" extra, and finishing this screen keeps
        // back navigation from returning to it.
        result.putExtra("record.model", feedModel);
        startActivity(result);
        finish();
    }


    // ---------- ACTIONS ----------

    /**
     * hold time and launch scan. three cases:
     * <p/>
     * 1. tried to scan but not connected - will pend scan
     * 2. tried to scan while working - don't do anything
     * 3. scan now
     */
    private void doScan() {
        // The press time is recorded before any check, so it is logged even when the press is
        // ignored.
        analyticsPrefs.setScannedPressed(System.currentTimeMillis());

        // first, check if we have BLE support. if not - we will not be able to work at all!
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            // user pushed teh button yet we have permission denied/missing. lets show this now!
            switchDisplayView(STATE_READY, true);
            OnboardingScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), null, null);
            return;
        }

        // if we are return from activity (like calibration process) dont enforce connectivity check (in order to allow calibraiton)
        if (!isConnected() && !isReturnFromActivity) {
            // need to init connection again
            switchDisplayView(STATE_READY, true);
            // The press is kept and replayed by onScioConnected(); while disconnected, the flipper
            // stays on the ready child.
            scanOnConnect = true;
            log.w("do scan ignore: not connected");
        } else if (isWorking()) {
            // we are working. don't do anything
            log.d("do scan ignored: working");
        } else {
            // Reached only when Bluetooth is usable, the device is connected or the activity just
            // returned from calibration, and no scan is running.
            performScan();
        }
    }

    // ---------- END: ACTIONS ----------

    private void performLogout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The logout helper runs on the UI thread because performAnalyse() calls it from
                // its worker thread.
                Utils.performLogout(getApplicationContext());
            }
        });
    }

    private void startCalibrate() {
        // The flag is set first so onResume() does not launch calibration again while this
        // activity is finishing.
        isCalibrationStarted = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The sound plays on its own thread so the activity switch below is not delayed.
                SoundUtils.getInstance().playCalibrationNeededSound(OnBoarding6ScanActivity.this);
            }
        }).start();

        // Moves the saved onboarding state back to "paired", opens the calibration step and
        // finishes this screen.
        OnBoardingManager.updateState(this, "paired");
        Intent calbrate = new Intent(OnBoarding6ScanActivity.this, OnBoarding4CalibrateActivity.class);
        startActivity(calbrate);
        isReturnFromActivity = false;
        finish();
    }

    private void setupTitleBar() {
        // Shows the calibrate entry, empty settings extras, the need-calibrate mark according to
        // the device and the no-device indicator.
        getTitleBarView().showCalibrate(true).
                setSettingsExtras(new Bundle()).
                showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED).showNoScio(true);
    }

    private void setupUI() {
        additionalTop = (LinearLayout) viewById(R.id.additionalTop);
        // setup display switcher
        viewFlipper = (ViewFlipper) viewById(R.id.viewSwitcher);
        // Disables automatic flipping so only switchDisplayView() changes the shown child.
        viewFlipper.setAutoStart(false);
        // in
        slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slideOutRightAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        viewFlipper.setInAnimation(slideInLeftAnimation);
        viewFlipper.setOutAnimation(slideOutRightAnimation);

        spinner = (ImageView) viewById(R.id.imgSpinner);
        // The spinner's background must be an AnimationDrawable, or this cast throws;
        // performScan() starts it.
        spinnerAnimation = (AnimationDrawable) spinner.getBackground();


        // Automation users get the extra on-screen scan button, which clickHandler() routes to
        // scan() like the internal one.
        if (getPrefs().getUserModel().isAutomationUser()) {
            viewById(R.id.btnScan).setVisibility(View.VISIBLE);
        }
    }

    private void setupIntentParameters() {
        Intent intent = getIntent();
        // The photo uri is optional; without it imageFileUri stays null and no photo is sent.
        if (intent.hasExtra("image.file.uri")) {
            imageFileUri = intent.getParcelableExtra("image.file.uri");
        }
    }


    @Override
    public void setupContextualSettings() {

    }

    @Override
    protected boolean getIgnoreScioSampler() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back only acts when the back2 button is visible; otherwise the press is consumed and
        // nothing happens.
        if (viewById(R.id.back2).getVisibility() == View.VISIBLE) {
            goBack();
        }
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    private void scan() {

        // The checks run in order: an inactive activity, then a calibration in progress, then a
        // held lock each end the call without scanning.
        if (!isActivityActive()) {
            // activity is not active - dont do anything
            return;
        }
        if (isCalibrating) {
            // we are in the middle of a calibration process
            return;
        }
        if (scanLock.tryLock()) {
            try {
                // don't allow more than single thread scan
                log.d("doScan onScioButton. calibration: " + isCalibrateNeeded());
                doScan();
            } finally {
                scanLock.unlock();
            }
        } else {
            // we currently doing scan. dont do double scan
        }
    }


    /**
     * builds the fixed feed model of the spectro scan applet
     */
    private FeedModel getSpectroScanFeedModel() {
        // Builds a new feed model from fixed literal values on each call; performAnalyse() pairs
        // it with the server analysis.
        FeedModel spectroScanFeedModel = new FeedModel();
        spectroScanFeedModel.setType(FeedModel.Type.SPECTROMETER);
        spectroScanFeedModel.setSubtitle("subtitle");
        spectroScanFeedModel.setTitle("Spectro Scan");
        spectroScanFeedModel.setCreatedAt("2015-11-16T09:47:19.934+00:00");
        spectroScanFeedModel.setUpdatedAt("2016-01-21T13:52:37.429+00:00");
        // One result facet is declared, with an empty values array and wavelength and intensity
        // axis labels.
        spectroScanFeedModel.setResultFacets("[\n" +
                "        {\n" +
                "          \"_cls\": \"SpectrumFacet\",\n" +
                "          \"_type\": \"SpectrumFacet\",\n" +
                "          \"title\": \"Spectral Fingerprint\",\n" +
                "          \"values\": [\n" +
                "            \n" +
                "          ],\n" +
                "          \"x_label\": \"wavelength\",\n" +
                "          \"y_label\": \"intensity\"\n" +
                "        }\n" +
                "]");
        try {
            JSONObject jInfo = new JSONObject("{\"_type\":\"WidgetAbout\",\"fields\":[[\"header\",\"<div id=\\\"header\\\" style=\\\"margin-bottom: 5px;\\\">\\n\\t<span>Spectroscan enables you to scan anything, and receive the molecular fingerprint of that object. Scans can be compared to show the differences and similarities between materials.<\\/span>\\n\\n\\t<br\\/><br\\/>\\n\\t<h3>Scanning instructions<\\/h3>\\n<\\/div>\"],[\"body\",\"<div id=\\\"body\\\">\\n\\t<div>\\n\\t\\t<img style=\\\"width:32%; display:inline-block\\\" src=\\\"https:\\/\\/static.example\\/applet-info\\/how_to_scan_shade.png\\\"><\\/img>\\n\\t\\t<div style=\\\"width:60%; display:inline-block;vertical-align:top\\\">\\n\\t\\t\\t<br\\/>\\n\\t\\t\\t<span><b>Use the SCiO Shade for best results<\\/b><\\/span><br\\/><br\\/>\\n\\t\\t\\t<span>For wet or sticky items, hold SCiO as close as possible to the item without touching<\\/span>\\n\\t\\t<\\/div>\\n\\t<\\/div>\\n\\t\\n\\t<br\\/>\\n\\n\\t<div>\\n\\t\\t<img style=\\\"width:32%; display:inline-block\\\" src=\\\"https:\\/\\/static.example\\/applet-info\\/how_to_scan_noshade.png\\\"><\\/img>\\n\\t\\t<div style=\\\"width:60%; display:inline-block;vertical-align:top\\\">\\n\\t\\t\\t<br\\/>\\n\\t\\t\\t<span><b>Scanning without the Shade<\\/b><\\/span><br\\/><br\\/>\\n\\t\\t\\t<span>Hold SCiO approx. 0.5 inches\\/1 cm from the item<\\/span>\\n\\t\\t<\\/div>\\n\\t<\\/div>\\n\\n\\t<br\\/>\\n\\t\\n\\t<div>\\n\\t\\t<img style=\\\"width:32%; display:inline-block\\\" src=\\\"https:\\/\\/static.example\\/applet-info\\/how_to_scan_solid_accessory.png\\\"><\\/img>\\n\\t\\t<div style=\\\"width:60%; display:inline-block;vertical-align:top\\\">\\n\\t\\t\\t<br\\/>\\n\\t\\t\\t<span><b>Scanning small items<\\/b><\\/span><br\\/><br\\/>\\n\\t\\t\\t<span>For small items, use the Small Object Holder. TO PREVENT DAMAGE, DO NOT USE WITH LIQUID OR POWDERS<\\/span>\\n\\t\\t<\\/div>\\n\\t<\\/div>\\n\\n\\t<br\\/>\\n\\t\\n\\t<div>\\n\\t\\t<img style=\\\"width:32%; display:inline-block\\\" src=\\\"https:\\/\\/static.example\\/applet-info\\/how_to_scan_liquid_accessory.png\\\"><\\/img>\\n\\t\\t<div style=\\\"width:60%; display:inline-block;vertical-align:top\\\">\\n\\t\\t\\t<br\\/>\\n\\t\\t\\t<span><b>Scanning Liquids<\\/b><\\/span><br\\/><br\\/>\\n\\t\\t\\t<span>To scan liquids, use the Liquid Accessory (*will shortly be available for purchase in the SCiO store)<\\/span>\\n\\t\\t<\\/div>\\n\\t<\\/div>\\n<\\/div>\"]],\"info\":\"info\",\"questions\":{},\"template\":\"<html>\\n<head>\\n<style>\\n@font-face {\\n\\tfont-family: \\\"Nexa Book\\\";\\n\\tsrc: url('Nexa-Book.otf');\\n}\\n\\nbody {\\n\\tfont-family: 'Nexa Book';\\n}\\n\\nul {\\n\\tlist-style-type: disc;\\n}\\n\\nul li {\\n    color: #40C0D2;\\n\\tmargin: 1em 0;\\n}\\n\\nul li span {\\n    color: #000000;\\n}\\n\\np {\\n\\tmargin-top:0px;\\n}\\n\\nh3 {\\n    margin: 0;\\n    padding: 0;\\n}\\n\\nhr {\\n    display: block;\\n    height: 1px;\\n    border: 0;\\n    border-top: 1px solid #ccc;\\n    margin: 1em 0;\\n    padding: 0;\\n}\\n<\\/style>\\n<\\/head>\\n<body>\\n\\n<\\/body>\\n<\\/html>\",\"title\":\"About Raw Meat applet 22222\",\"updated_at\":\"2016-05-23T13:27:57.641+00:00\"}");
            // Info is set only when the JSON has a template; fields keeps element 1 of each pair,
            // so [["header", h], ["body", b]] gives [h, b].
            if (jInfo.has("template")) {
                com.jalvotec.consumer.model.FeedModel.Info info = new com.jalvotec.consumer.model.FeedModel.Info();
                info.template = jInfo.optString("template", null);
                info.fields = new ArrayList<>();

                JSONArray array = jInfo.getJSONArray("fields");
                for (int i = 0; i < array.length(); ++i) {
                    info.fields.add(array.getJSONArray(i).getString(1));
                }
                spectroScanFeedModel.setInfo(info);
            }
        } catch (Exception e) {
            // A parse failure is only logged; the model is still returned, without info.
            Crashlytics.logException(e);
        }

        spectroScanFeedModel.setId("4d7f9676-8946-4983-aa9e-e17ca7dcec9e");
        spectroScanFeedModel.setImage("https://media.example/widget-imageSpectrometer-cover-10851208293881165190.PNG");
        spectroScanFeedModel.setScanImageUrl("https://media.example/widget-imageSpectro-Scan-scan-instructions-12544341644178335102.PNG");

        spectroScanFeedModel.setIsFeedFront(true);
        spectroScanFeedModel.setBadge(FeedModel.Badge.NONE);
        spectroScanFeedModel.setStatus(FeedModel.Status.ACTIVE);
        spectroScanFeedModel.setInternalName("spectrometer");
        try {
            // The parser picks the model class from _type, and the casts depend on those values
            // matching.
            WidgetPortionSizeModel portion = (WidgetPortionSizeModel) ConsumerModelParser.getInstance().parse(new JSONObject("{\"_type\":\"WidgetPortionSize\",\"default\":0,\"options\":[]}"));
            spectroScanFeedModel.setPortionSize(portion);
            WidgetThemeModel theme = (WidgetThemeModel) ConsumerModelParser.getInstance().parse(new JSONObject("{\"_type\":\"WidgetTheme\",\"color\":\"32b9cd\"}"));
            spectroScanFeedModel.setTheme(theme.getTheme());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return spectroScanFeedModel;
    }

}
