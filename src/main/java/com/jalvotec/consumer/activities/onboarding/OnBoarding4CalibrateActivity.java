/*
 * Runs the onboarding calibration screen. A three-page ViewFlipper moves from the explanation
 * page, to the in-progress page, to the done page. Calibration starts from the on-screen button,
 * the device's own button or an auto-action intent extra. doCalibrate checks Bluetooth and the
 * connection, blocks back navigation and starts a timeout, then calibrate resets the LED and
 * calibrates. The result either goes to server validation of the last white reference or goes
 * straight to handleCalibrationCompleted. Errors, timeouts and disconnects during work end in
 * resetView, which restores the explain page and the back setting taken from the intent.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.model.DeviceCalibrationModel;
import com.jalvotec.common.model.RolloutConfigModel;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.manager.OnBoardingManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.OnboardingScioConnectionUtils;
import com.jalvotec.consumer.utils.SoundUtils;

public class OnBoarding4CalibrateActivity extends BaseScioAwareActivity {
    private static final Logger log = Logger.getLogger(OnBoarding4CalibrateActivity.class).setLogLevel(1);

    /**
     * Key looked up in the rollout config after a device calibration succeeds. If the key is
     * absent, or its value is false, validation is skipped. Only a present key whose value is true
     * sends the white reference to the server.
     */
    private static final String CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY = "calibration_validation";

    /**
     * Child indexes passed to viewSwitcher.setDisplayedChild, so they must match the order of the
     * flipper's children in the layout.
     */
    private static final int EXPLAIN_VIEW = 0;
    private static final int CALIBRATING_VIEW = 1;
    private static final int CALIBRATING_DONE_VIEW = 2;

    private Button btnCalibrate;
    private ViewFlipper viewSwitcher;
    private AnimationDrawable calibrateAnimation;
    private ImageView calibrateLoader;
    private LinearLayout additionalTop;
    private LinkableTextView calibrateAgain;
    private AnalyticsPrefs analyticsPrefs;
    /**
     * Set when the device button triggered calibration. reportAnalytics turns it into
     * "device_button" or "app_button".
     */
    private boolean analyticsDeviceButton = false;
    private String analyticsFromScreen = "";
    /**
     * True only when the intent's "auto.action" int extra equals 2. A missing extra reads as -1,
     * so there is no auto start.
     */
    private boolean autoCalibrate = false;
    /**
     * Gates onBackPressed. doCalibrate clears it, and resetView sets it back to intentAllowBack. A
     * completed calibration sets it true. onPause resets the view whenever it is false.
     */
    private boolean isBackAllowed = true;
    /**
     * Once true, device-button presses no longer start a calibration. Only resetView clears it,
     * for example through the "calibrate again" link.
     */
    private boolean isCalibrationSuccess = false;
    /**
     * Saved under "after" in the instance state. A recreated activity whose calibration already
     * completed skips the initial activateCalibrationLed call in onCreate.
     */
    private boolean isAfterCalibration = false;
    /**
     * Comes from the "allow.back" extra and defaults to true. resetView restores isBackAllowed to
     * this value rather than to true.
     */
    private boolean intentAllowBack = true;
    /**
     * The popup currently shown by this screen. onPause and a device-button press dismiss it, and
     * the validation task can replace it with its own popup.
     */
    private MessagePopup popup;
    private AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        analyticsPrefs = new AnalyticsPrefs(this);
        // The onboarding analytics counters are loaded here, changed by callbacks on this screen
        // and written back in every onPause.
        onboardingAnalytics = analyticsPrefs.getOnboardingAnalytics();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding_calibrate_4);

        if (savedInstanceState != null){
            isAfterCalibration = savedInstanceState.getBoolean("after",false);
        }

        // On a fresh start only the LED preference is set, because false means no readyForWR
        // command is sent to the device.
        if (!isAfterCalibration) {
            activateCalibrationLed(false);
        }

        Intent i = getIntent();

        analyticsFromScreen = i.getStringExtra("analytics.from.screen");
        autoCalibrate = i.getIntExtra("auto.action", -1) == 2;

        intentAllowBack = i.getBooleanExtra("allow.back", true);

        getTitleBarView().setVisibility(View.GONE);

        // setupUI must run before handleAutoCalibrate and startGlow, because both use views it
        // looks up.
        setupUI();
        handleAutoCalibrate();
        startGlow();
    }

    @Override
    public void setupContextualSettings() {
        // do nothing here
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("after",isAfterCalibration);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checked on every resume. Any Bluetooth status other than ALL_GOOD shows the error
        // view and disables the calibrate button.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD){
            OnboardingScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), null, null);
            btnCalibrate.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        // When the device needs no calibration, or no device is present (isCalibrateNeeded returns
        // NO_NEED then), the device leaves white-reference mode.
        if (isCalibrateNeeded() == CalibrateStatus.NO_NEED){
            // calibration is not required, so leave the device's white reference mode
            if (getScioDevice() != null) {
                getScioDevice().clearReadyForWR();
            }
        }

        // A calibration still in progress when the screen pauses is abandoned, and the explain
        // page returns.
        if (!isBackAllowed){
            resetView();
        }

        analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);

        super.onPause();

        // The popup is dismissed after super.onPause and the field is cleared, so later code does
        // not touch a stale popup.
        if (popup != null && popup.isShowing()){
            popup.dismiss();
            popup = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // All pending timeouts are cancelled, so onScioTimeout cannot show a popup after the
        // screen is stopped.
        clearScioTimoutAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAfterCalibration = false;
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()){
            case R.id.btnCalibrate:
                doCalibrate();
                break;
            case R.id.btnFirstScan:
                done();
                break;
            default:
                super.clickHandler(v);
        }
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        OnboardingScioConnectionUtils.resetErrorView(getActivity(), additionalTop);

        btnCalibrate.setEnabled(true);

        // Devices that report a firmware version below 144 are not put into white-reference-ready
        // mode when they connect.
        if (getScioDevice().getFirmwareVersion() < 144){
            return;
        }
        getScioDevice().readyForWR();
    }

    @Override
    public void onScioButton() {
        super.onScioButton();

        // Device button presses are ignored while the activity is not active.
        if (!isActivityActive()){
            return;
        }

        if (popup != null && popup.isShowing()){
            popup.dismiss();
            popup = null;
        }

        // Before a success the device button works like the calibrate button. doCalibrate itself
        // ignores presses while work is already running.
        if (!isCalibrationSuccess) {
            analyticsDeviceButton = true;
            doCalibrate();
        }
    }


    @Override
    protected boolean getIgnoreScioSampler() {
        return true;
    }

    @Override
    protected MessagePopup showScioTimeout() {
        // The view is reset first, then the base popup is stored so that onPause or the device
        // button can dismiss it later.
        resetView();
        popup = super.showScioTimeout();
        return popup;
    }

    @Override
    protected CalibrateStatus isCalibrateNeeded() {
        return getScioDevice() != null ? getScioDevice().isCalibrationNeeded() : CalibrateStatus.NO_NEED;
    }

    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();

        OnboardingScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), null);
        btnCalibrate.setEnabled(false);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();

        // wasConnected comes from the base class. Only a disconnect that follows a real connection
        // is counted.
        if(wasConnected) {
            onboardingAnalytics.numberOfTimesScioDisconnected++;
        }

        log.d("scio disconnected while working - cancel work");
        OnboardingScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), null);
        btnCalibrate.setEnabled(false);

        // Only a calibration in progress is reset. An idle screen just shows the error and
        // disables the button.
        if (isWorking()) {
            getTitleBarView().post(new Runnable() {
                @Override
                public void run() {
                    resetView();
                }
            });
        }
    }

    /***********************************************************************************************
     * Scio Timout methods
     **********************************************************************************************/
    @Override
    protected void onScioTimeout(int requestCode) {
        super.onScioTimeout(requestCode);

        // The timeout may be reported off the UI thread, so the popup is shown on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScioTimeout();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While isBackAllowed is false, the back press is swallowed.
        if (isBackAllowed) {
            super.onBackPressed();
        }
    }

    private void doCalibrate() {

        // Checks run in order: already busy, then Bluetooth support, then connection. Each failed
        // check after the first shows an error and disables the button.
        if (isWorking()){
            return;
        }

        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD){
            OnboardingScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), null, null);
            btnCalibrate.setEnabled(false);
            return;
        }

        if (!isConnected()){
            OnboardingScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), null);
            btnCalibrate.setEnabled(false);
            return;
        }

        // Back is blocked until a completed calibration sets it true again or resetView restores
        // the intent's setting. Request code 1 starts the timeout that onScioTimeout reports.
        isBackAllowed = false;
        viewSwitcher.setDisplayedChild(CALIBRATING_VIEW);
        calibrateAnimation.start();
        setWorking(true);
        showBlockContent(true, false);
        requestScioTimout(1);

        // calibrate is posted to the flipper's queue, so it runs after this method returns and the
        // page switch and animation have started.
        viewSwitcher.post(new Runnable() {
            @Override
            public void run() {
                calibrate();
            }
        });

    }

    private void calibrate() {
        // Runs in two steps, resetLed and then calibrate. An error in either step goes to
        // handleError(true) and a timeout goes to handleTimeout, both on the UI thread.
        getScioDevice().resetLed(new ScioDeviceCallbackHandler() {
            @Override
            public void onSuccess() {
                getScioDevice().calibrate(new ScioDeviceCalibrateHandler() {
                    @Override
                    public void onSuccess() {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The verified flag is cleared before any outcome is chosen. Only
                                // handleCalibrationCompleted sets it true again.
                                getPrefs().setCalibrationVerified(false);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RolloutConfigModel config = (RolloutConfigModel) Repository.getInstance().get(OnBoarding4CalibrateActivity.this, "rollout");

                                        // get(key, true) defaults to true. So: no config, or
                                        // config without the key, leads to
                                        // handleCalibrationCompleted. A key with value true leads
                                        // to validateCalibration, and a key with value false leads
                                        // to handleCalibrationCompleted.
                                        if (config != null && config.contains(CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY)) {
                                            if (config.get(CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY, true)){
                                                validateCalibration();
                                            } else {
                                                handleCalibrationCompleted();
                                            }
                                        } else {
                                            handleCalibrationCompleted();
                                        }

                                        // These run right after the branch is chosen. When
                                        // validation is chosen they run while the server request
                                        // is still in flight, so the view is unblocked before the
                                        // result arrives.
                                        clearScioTimoutAll();
                                        setWorking(false);
                                        showBlockContent(false, false);
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onError() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleError(true);
                            }
                        });
                    }

                    @Override
                    public void onTimeout() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleTimeout();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleError(true);
                    }
                });
            }

            @Override
            public void onTimeout() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleTimeout();
                    }
                });
            }
        });
    }

    /***********************************************************************************************
     * Calibration validation methods
     **********************************************************************************************/
    private void validateCalibration() {
        // The CPAsyncTask is given the failed_to_calibrate text. The three callbacks lead to
        // completion, the invalid-calibration screen, or a reset without the generic popup.
        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_calibrate)) {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {

                // With no device or no stored white reference, nothing is sent. onSuccess treats a
                // null response as an invalid calibration.
                if (getScioDevice() == null) {
                    return null;
                }

                ScioInternalReading wr = getScioDevice().getLastWhiteReference();
                if (wr == null){
                    return null;
                }

                ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());

                // The white reference's timestamp is converted to an ISO date. Its sample, dark
                // sample and gradient are sent with the device id and image-to-spectrum tag.
                return api.validateCalibration(OnBoarding4CalibrateActivity.this, getScioDevice().getId(),
                        DateUtils.asISODate(Long.valueOf(wr.getTimestamp())),
                        wr.getSample(), wr.getDarkSample(), wr.getSampleGradient(), getScioDevice().getImage2SpecTag());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (response == null){
                    handleCalibrationError();
                    return;
                }

                // The response model is cast to DeviceCalibrationModel, and its isValid result
                // chooses between completion and the invalid-calibration path.
                if (((DeviceCalibrationModel)response.getModel()).isValid()){
                    handleCalibrationCompleted();
                } else{
                    handleCalibrationError();
                }
            }

            @Override
            protected void onNotSuccess() {
                handleError(false);
            }

            @Override
            protected void onPostExecute() {
                // If the task produced a popup, it replaces this screen's popup, and any popup
                // already showing is dismissed first.
                MessagePopup popup = getPopupWindow();

                if (popup != null) {
                    if (OnBoarding4CalibrateActivity.this.popup != null && OnBoarding4CalibrateActivity.this.popup.isShowing()){
                        OnBoarding4CalibrateActivity.this.popup.dismiss();
                    }

                    OnBoarding4CalibrateActivity.this.popup = popup;
                }
            }
        });
    }

    private void cleanCalibrationData() {
        // Storing null removes the device's stored calibration data, so a rejected or failed
        // calibration is not kept.
        new ScioDevicePreferences(this).storeCalibrationData(null);
    }

    /**
     * Handle invalid calibration.<br>
     * Show invalid calibration.
     */
    private void handleCalibrationError() {
        // An invalid calibration wipes the stored data, counts one more invalid calibration,
        // resets this screen and opens the invalid-calibration screen on top of it.
        cleanCalibrationData();

        onboardingAnalytics.numberOfInvalidCalibration++;
        resetView();

        Intent i = new Intent(this, OnBoardingInvalidCalibrationActivity.class);
        startActivity(i);
    }

    private void handleCalibrationCompleted(){
        // The verified flag is set only after the checks below. Without a device or a last white
        // reference, the error path clears the stored data and resets the view.
        if (getScioDevice() == null || getScioDevice().getLastWhiteReference() == null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleError(true);
                }
            });
            return;
        }
        getPrefs().setCalibrationVerified(true);
        // A successful calibration cancels the timeout, records the "calibrated" onboarding state
        // and plays the success sound before showing the done page.
        clearScioTimoutAll();
        OnBoardingManager.updateState(this, "calibrated");
        SoundUtils.getInstance().playCalibrationSuccessSound(getApplicationContext());
        // isAfterCalibration keeps a recreated activity from re-running the initial LED setup.
        // isCalibrationSuccess stops device-button re-calibration, and back is allowed again.
        isAfterCalibration = true;
        isCalibrationSuccess = true;
        isBackAllowed = true;
        viewSwitcher.setDisplayedChild(CALIBRATING_DONE_VIEW);

        // Both durations are in milliseconds. One is measured from the onboarding start time and
        // one from the calibration start time, both read from the stored analytics.
        onboardingAnalytics.timeToSuccessCalibration = System.currentTimeMillis() - onboardingAnalytics.timeStarted;
        onboardingAnalytics.timeTookFromFirstCalibrationScreenToMyFirstScan = System.currentTimeMillis() - onboardingAnalytics.timeStartedCalibration;

    }

    private void handleTimeout() {
        // Timeouts are cleared before the popup, so a second timeout cannot stack another popup.
        clearScioTimoutAll();
        showScioTimeout();
    }

    /**
     * showPopup is true for device errors and false for a failed validation request. The reset,
     * the wipe of calibration data and the re-sent readyForWR happen either way.
     */
    private void handleError(final boolean showPopup) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetView();
                cleanCalibrationData();
                activateCalibrationLed(true);

                if (showPopup) {
                    // The popup is kept in the field so onPause and the device button can dismiss
                    // it.
                    OnBoarding4CalibrateActivity.this.popup = showMessagePopup(R.string.calibrate_title,
                            R.string.error_generic_try_again, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }, null, false);
                }
            }
        });
    }

    /**
     * We are done with calibration. Move to next screen
     */
    private void done(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Work and blocking are cleared, RESULT_OK is set and analytics are gathered
                // before the scan-explain screen opens and this one finishes.
                setWorking(false);
                showBlockContent(false, false);
                setResult(RESULT_OK);
                reportAnalytics();

                Intent i = new Intent(OnBoarding4CalibrateActivity.this, OnBoarding5ScanExplainActivity.class);
                startActivity(i);

                finish();
            }
        });
    }

    private void resetView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the activity is no longer active, nothing is reset.
                if (!isActivityActive()){
                    return;
                }

                showBlockContent(false, false);
                setWorking(false);
                clearScioTimoutAll();
                // Back is restored to the intent's setting, not to true, so a screen opened with
                // "allow.back" false stays locked.
                isBackAllowed = intentAllowBack;
                isCalibrationSuccess = false;
                viewSwitcher.setDisplayedChild(EXPLAIN_VIEW);

                startGlow();
                calibrateAnimation.stop();

                // readyForWR is re-sent so the device is ready for the next white reference.
                activateCalibrationLed(true);
            }
        });
    }

    private void reportAnalytics() {
        BaseAnalyticsEvent eventInfo = new BaseAnalyticsEvent("Calibrated");
        eventInfo.setValue("source", analyticsFromScreen);
        eventInfo.setValue("button", analyticsDeviceButton ? "device_button" : "app_button");

        ScioDevicePreferences prefs = new ScioDevicePreferences(this);
        // -1 means no stored timestamp. For example, a timestamp 5,400,000 ms in the past gives
        // 5,400,000 / 1000 / 60 = 90 minutes.
        Long timeStamp = prefs.getWhiteReferenceTimestamp();

        if (timeStamp != -1) {
            eventInfo.setValue("minutes_from_last_calibration", (System.currentTimeMillis() - timeStamp) / 1000 / 60);
        }

        eventInfo.setValue("number_of_samples_since_last_calibration", prefs.getNumberOfScansSinceLastCalibration());

        if (getScioDevice() != null) {
            // Device values are added only when a device is present: temperatures from the last
            // temperature response, then the device's BLE RSSI.
            TemperatureResponseCommandHandler.DeviceTemperature temperature = getScioDevice().getLastTemperature();

            eventInfo.setValue("temp_temp_sensor", temperature.getChipTemperature());
            eventInfo.setValue("temp_aptina", temperature.getAptinaTemperature());
            eventInfo.setValue("temp_sample", temperature.getObjectTemperature());

            eventInfo.setValue("ble_RSSI", getScioDevice().getRemoteRssi());

            // Battery fields are added only when battery data exists. The charge and health values
            // get a "%" suffix, and the status values are turned into strings.
            if (getScioDevice().getScioInternalBattery() != null) {
                eventInfo.setValue("battery_state_of_charge", getScioDevice().getScioInternalBattery().getChargePercent() + "%");
                eventInfo.setValue("battery_health_percentage", getScioDevice().getScioInternalBattery().getHealthPercent() + "%");
                eventInfo.setValue("battery_state_of_health_status", getScioDevice().getScioInternalBattery().getHealthStatus() + "");
                eventInfo.setValue("battery_charging_status", getScioDevice().getScioInternalBattery().getChargingStatus() + "");
            }
        }

        eventInfo.setValue("mobile_RSSI", NetworkUtils.getMobileRssi(this));
        eventInfo.setValue("mobile_network_type", NetworkUtils.getMobileNetworkType(this));
    }

    /***********************************************************************************************
     * UI methods
     **********************************************************************************************/

    private void handleAutoCalibrate() {
        // The in-progress page shows at once. If any of doCalibrate's guards stopped it from
        // starting work, the explain page comes back.
        if (autoCalibrate){
            log.d("auto scio requested");
            viewSwitcher.setDisplayedChild(CALIBRATING_VIEW);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doCalibrate();
                    if (!isWorking()) {
                        viewSwitcher.setDisplayedChild(EXPLAIN_VIEW);
                    }
                }
            });
        }
    }

    private void setupUI() {
        calibrateAgain = (LinkableTextView) viewById(R.id.calibrateAgain);
        // The "calibrate again" link only resets the view, which also clears isCalibrationSuccess
        // so the device button works again.
        calibrateAgain.setActionText(getString(R.string.onboarding_calibration_calibrate_again_link), getResources().getColor(R.color.white), new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                resetView();
            }
        });
        btnCalibrate = (Button) viewById(R.id.btnCalibrate);
        additionalTop = (LinearLayout) viewById(R.id.additionalTop);

        calibrateLoader = (ImageView) viewById(R.id.calibrationLoader);
        calibrateAnimation = (AnimationDrawable) calibrateLoader.getDrawable();


        viewSwitcher = (ViewFlipper) viewById(R.id.viewSwitcher);

        // Both animations are used for every page change of the flipper.
        Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation slideOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        viewSwitcher.setInAnimation(slideIn);
        viewSwitcher.setOutAnimation(slideOut);

        // Set once from the intent and kept by resetView; a completed calibration allows back again.
        if (!intentAllowBack) {
            getTitleBarView().setVisibility(View.GONE);
            isBackAllowed = false;
        }

        handleCoverText();
    }

    private void handleCoverText() {
        LinkableTextView cover = (LinkableTextView) viewById(R.id.cover);
        // The link counts each click in the onboarding analytics and opens the accessories screen
        // with this screen as its analytics source.
        cover.setActionText(getString(R.string.onboarding_calibrate_explain_2_how_do_i_know_link), getResources().getColor(R.color.white), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onboardingAnalytics.numberOfTimesUserClickedHowDoIKnow++;
                Intent i = new Intent(OnBoarding4CalibrateActivity.this, OnBoardingAboutAccessoriesActivity.class);
                i.putExtra("analytics.from.screen", "onboarding_calibration_screen_link");
                getActivity().startActivity(i);
            }
        });
    }

    private void activateCalibrationLed(boolean sendCommand){
        // The LED preference is written only when it is not already set. The device command is
        // sent only when asked for and a device is present.
        if (!getPrefs().isCalibrationLedActive()) {
            getPrefs().setCalibrationLedActive(true);
        }

        if (sendCommand && getScioDevice() != null){
            getScioDevice().readyForWR();
        }
    }

    private void startGlow() {
        ImageView glow = (ImageView) viewById(R.id.glow);
        AnimationDrawable animation = (AnimationDrawable) glow.getBackground();
        // Each frame of the glow animation fades in and out over 200 ms.
        animation.setEnterFadeDuration(200);
        animation.setExitFadeDuration(200);
        animation.start();
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the transition animation when the screen closes.
        overridePendingTransition(0, 0);
    }
}
