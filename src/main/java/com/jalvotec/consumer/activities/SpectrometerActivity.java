/*
 * Runs a repeated spectrometer scan screen: it builds facet views from a record model passed in
 * the intent, then on each scan, started from the app button or the device button, checks
 * Bluetooth, connection, location permission and calibration, reads a sample together with the
 * current white reference, and posts both to the server on a background thread. A successful
 * response's spectrum is appended to one graph model, so traces pile up until the user clears
 * them, while temperature and error facets update their own views. Fields such as the working
 * flag, the timers and errorType carry state between the device callbacks, the server thread and
 * the analytics event sent after each analysis.
 */
package com.jalvotec.consumer.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.utils.Pair;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.widgets.ShareHelper;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.sciosettings.CalibrateActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.factory.FacetFactory;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.SpectrometerSpectrumFacetModel;
import com.jalvotec.consumer.model.SpectrumFacetModel;
import com.jalvotec.consumer.model.TemperatureTimeFacetModel;
import com.jalvotec.consumer.model.TooltipFacetModel;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.LastLocationService;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.ShareUtils;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.utils.Utils;
import com.jalvotec.consumer.widgets.BaseFacetView;
import com.jalvotec.consumer.widgets.SpectrometerSpectrumFacetView;
import com.jalvotec.consumer.widgets.TemperatureTimeFacetView;
import com.jalvotec.consumer.widgets.TooltipFacetView;
import com.jalvotec.consumer.widgets.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds on the base activity's device callbacks (button press, connect, disconnect, timeout),
 * calling the base version first in each override and then adding this screen's error banners and
 * screen resets.
 */
public class SpectrometerActivity extends BaseScioAwareActivity {
    /**
     * Sent as widget_name in the scanned analytics event.
     */
    private static final String SPECTROMETER_COLLECTION_ID = "SPECTROMETER";
    /**
     * Request codes passed to startActivityForResult; onActivityResult does not read them, so a
     * returning share, feedback or calibration screen resets the working state in the same way.
     */
    private static final int SHARE_REQUEST_CODE = 334;
    private static final int FEEDBACK_REQUEST_CODE = 767;
    private static final Logger log = Logger.getLogger(SpectrometerActivity.class.getSimpleName());
    /**
     * Status strings shown in turn during a scan, one every two seconds by changeProcessText; the
     * last stays until the screen resets, and onStop puts the first back.
     */
    private static final int[] PROCESS_TEXT = {
            R.string.process_sampling,
            R.string.process_create_spectrum,
            R.string.process_analyze
    };


    private TextView title;
    private LinearLayout additionalTop;
    private LinearLayout content;
    /**
     * Record read from the intent extra record.model; prepareFacets reads it once to build the
     * initial views.
     */
    private FacetsModel facetsModel;
    /**
     * The spectrum graph view, rendered to an image when sharing; it stays null when the record
     * has no SpectrumFacet, and then the share button does nothing.
     */
    private View mainShareView;
    private View scanningView;
    private ImageView imgSpinner;
    private AnimationDrawable spinnerAnimation;
    private AnalyticsPrefs analyticsPrefs;
    private String sampleDateTime;
    /**
     * Written on the server thread in performAnalyse and read on the UI thread in the runnable
     * posted after it.
     */
    private BaseModel responseFacetModel;
    /**
     * Holds every spectrum trace drawn in the graph: prepareFacets adds the first, each successful
     * scan appends one, and clearGraph empties the list.
     */
    private SpectrometerSpectrumFacetModel spectrometerSpectrumFacetModel;
    private SpectrometerSpectrumFacetView spectrometerSpectrumFacetView;
    private TemperatureTimeFacetModel temperatureTimeFacetModel;
    private TemperatureTimeFacetView temperatureTimeFacetView;
    /**
     * The most recently added error tooltip; it is removed from content when a new scan starts or
     * the graph is cleared.
     */
    private TooltipFacetView errorTooltip;
    private TextView txtProcessText;
    /**
     * Holds the start timestamp while the device scans, and onSuccess replaces it with the elapsed
     * milliseconds; a scan started at 1000 that succeeds at 4500 leaves 3500.
     */
    private long scanTime;
    /**
     * Same pattern as scanTime, around the server call: start timestamp first, then elapsed
     * milliseconds.
     */
    private long serverTime;
    /**
     * Request id from the last server response, sent as x_request_id.
     */
    private String xRequestId;
    /**
     * Raw readings from the last successful scan, set in the device onSuccess callback and read by
     * performAnalyse on its own thread.
     */
    private String sampleDark = null;
    private String sample = null;
    private String sampleGradient = null;
    private boolean isViewedInstruction = false;
    /**
     * Index of the next PROCESS_TEXT entry to show; set to 0 at the start of each scan.
     */
    private int processTextIndex = 0;
    /**
     * Sent as error_type in the scan event. It is set back to "none" for each analysis, and only
     * showScanError changes it.
     */
    private String errorType = "none";
    /**
     * Keeps performScan from opening CalibrateActivity twice; cleared in onActivityResult when any
     * started screen returns.
     */
    private boolean isCalibrating = false;
    private boolean scanFromAppButton; // if true - scanned from app scan button, otherwise - from SCIO device button.
    /**
     * The last popup shown by a network or server error; doScan dismisses it, if still showing,
     * before a new scan.
     */
    private MessagePopup messagePopup;

    /**
     * Order matters: setupUI binds content and the other views before prepareFacets adds facet
     * views into content, and setupTheme colours the bound top line.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spectro_mode);
        getIntentParameters();
        setupUI();
        prepareFacets();
        setupTheme();
        analyticsPrefs = new AnalyticsPrefs(getActivity());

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
     * Checks Bluetooth support each time the screen comes to the foreground and shows the
     * no-Bluetooth banner in additionalTop, linking to device selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
        }
    }

    @Override
    public void setupContextualSettings() {
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getScioSettingsItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(this));
        getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getHelpMenuItem(this));
    }

    /**
     * Cancels pending device timeouts while the screen is stopped and rewinds the status line to
     * the first text; changeProcessText also stops rescheduling once the activity is inactive.
     */
    @Override
    protected void onStop() {
        super.onStop();
        clearScioTimoutAll();
        txtProcessText.setText(PROCESS_TEXT[0]);
    }

    /**
     * Handles calibration, share and feedback results alike: it clears the working, loading and
     * calibrating flags that performScan, startOldShareActivity and performFeedback set, then lets
     * the base class see the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setWorking(false);
        showLoading(false);
        isCalibrating = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Device-button path into doScan; scanFromAppButton false makes the scanned event report
     * device_button.
     */
    @Override
    public void onScioButton() {
        super.onScioButton();
        scanFromAppButton = false;
        log.d("doScan onScioButton calibration " + isCalibrateNeeded());
        doScan();
    }

    /**
     * The screen is reset first so the spinner and block overlay are gone before the timeout
     * message shows.
     */
    @Override
    protected void onScioTimeout(int type) {
        super.onScioTimeout(type);
        resetScreen();
        showScioTimeout();
    }

    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
    }

    /**
     * Only a scan in progress needs its spinner and working flag reset; the no-device banner is
     * shown either way.
     */
    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        if (isWorking()) {
            resetScreen();
        }
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();
        ScioConnectionUtils.resetErrorView(this, additionalTop);
    }

    /**
     * The app scan button checks the connection and, on Android M and later, location permission
     * before calling doScan, and shows the matching banner instead when a check fails. Ids not
     * handled here go to the base handler.
     */
    @Override
    public void clickHandler(View item) {
        switch (item.getId()) {
            case R.id.btnScan:
                if (!isConnected()) {
                    ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
                } else {
                    scanFromAppButton = true;
                    doScan();
                }
                break;
            case R.id.btnShare:
                startOldShareActivity();
                break;
            case R.id.clearGraph:
                clearGraph();
                break;
            case R.id.txtFeedback:
                performFeedback();
                break;
            default:
                super.clickHandler(item);
                break;
        }
    }

    /**
     * Asks for confirmation first; on OK it empties every trace, redraws the graph, hides the
     * temperature view and removes the latest error tooltip. The analytics count is read before
     * the list is cleared, so it reports how many traces were removed.
     */
    private void clearGraph() {
        showMessagePopup(
                R.string.spectrometer_clear_graph_title,
                R.string.spectrometer_clear_graph_message,
                R.string.spectrometer_clear_graph_ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportClearGraph();
                        // The list is emptied in place rather than replaced, so the model that
                        // prepareFacets set on the graph view is the one that changes; invalidate
                        // then redraws it.
                        spectrometerSpectrumFacetModel.getSpectrumReflectances().clear();
                        if (spectrometerSpectrumFacetView != null) {
                            spectrometerSpectrumFacetView.invalidate();
                        }
                        if (temperatureTimeFacetView != null) {
                            temperatureTimeFacetView.setVisibility(View.GONE);
                        }
                        if (errorTooltip != null) {
                            content.removeView(errorTooltip);
                        }
                    }
                },
                null,
                true);
    }

    /**
     * Builds the clear event with the current trace count, so it has to run before the trace list
     * is cleared.
     */
    private void reportClearGraph() {
        new BaseAnalyticsEvent("Spectro Scan\\ Clear Graph clicked")
                .setValue("number_of_traces", spectrometerSpectrumFacetModel.getSpectrumReflectances().size());
    }

    /**
     * Shows loading, then posts the capture to the graph view's queue so it runs on a later pass
     * of the UI thread. The image name is the current millisecond time plus _share.png, so a time
     * of 12345 gives 12345_share.png. On failure a popup is shown and a cancelled share is
     * reported; on success ShareHelper starts sharing with SHARE_REQUEST_CODE and reports the
     * chosen target or the cancel.
     */
    private void startOldShareActivity() {
        if (mainShareView != null) {
            setWorking(true);
            showLoading(true);
            mainShareView.post(new Runnable() {
                @Override
                public void run() {
                    String sharePicture = System.currentTimeMillis() + "_share.png";
                    boolean success = false;
                    // Checked again because the runnable runs after the click handler has
                    // returned.
                    if (mainShareView != null) {
                        FeedModel feedModel = (FeedModel) Repository.getInstance().get(SpectrometerActivity.this, "feed");
                        success = ShareUtils.getOldShareImage(SpectrometerActivity.this, feedModel.getTheme(), sharePicture, mainShareView);
                    }
                    setWorking(false);
                    showLoading(false);
                    if (!success) {
                        sendShareAnalytics(false);
                        showMessagePopup(getString(R.string.failed_to_share_title), getString(R.string.failed_to_share_message), null, null, false);
                    } else {
                        // Points at the file that getOldShareImage was given by name, under
                        // Global.BASE_DIR.
                        File shareFile = new File(Global.BASE_DIR, sharePicture);
                        ShareHelper.share(
                                SpectrometerActivity.this,
                                "com.jalvotec.consumer",
                                SHARE_REQUEST_CODE,
                                shareFile,
                                getString(R.string.share_message_text),
                                new ShareHelper.OnShareListener() {
                                    @Override
                                    public void onShare(String sharedBy) {
                                        sendShareAnalytics(sharedBy);
                                    }

                                    @Override
                                    public void onNotShare() {
                                        sendShareAnalytics(false);
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Captures the whole scroll view as a bitmap, writes it to feedback.png, then opens
     * FeedbackActivity with include.image set to whether the write worked, plus the screen names
     * for analytics. The working and loading flags set here are cleared in onActivityResult when
     * the feedback screen returns.
     */
    private void performFeedback() {

        setWorking(true);
        showLoading(true);

        new SimpleAsyncTask<Boolean>() {

            private Bitmap bitmap;

            @Override
            protected void onPreExecute() {
                ScrollView scroll = (ScrollView) viewById(R.id.scroll);
                // The bitmap is taken in onPreExecute and only the file write is left to
                // doInBackground.
                bitmap = ViewUtils.scrollViewToBitmap(scroll);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return ViewUtils.toBitmapFile(getApplicationContext(), bitmap, "feedback.png");
            }

            @Override
            protected void onPostExecute(Boolean success) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                intent.putExtra("include.image", success);
                intent.putExtra("last.screen.name", getActivity().getAnalyticsScreenName());
                intent.putExtra("analytics.from.screen", "results_screen_applet");
                startActivityForResult(intent, FEEDBACK_REQUEST_CODE);
            }

        }.execute();
    }

    /**
     * Entry point for both scan buttons. The press time is stored first and later serves as the
     * start of response_time. A press is ignored while other work runs; otherwise the device
     * timeout is armed, any leftover error popup is dismissed and location permission is checked,
     * which the device-button path has not checked yet.
     */
    private void doScan() {
        analyticsPrefs.setScannedPressed(System.currentTimeMillis());
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            scanningView.setVisibility(View.GONE);
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
        } else if (!isConnected()) {
            scanningView.setVisibility(View.GONE);
            log.w("do scan ignore: not connected");
        } else if (isWorking()) {
            log.d("do scan ignored: working");
        } else {
            // Armed before the permission and calibration checks, so a branch that does not scan
            // has to cancel it: the permission branch does so below, and the calibration branch
            // does so through resetScreen in startCalibrate.
            requestScioTimout(1);
            if (messagePopup != null && messagePopup.isShowing()) {
                messagePopup.dismiss();
                messagePopup = null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ScioConnectionUtils.showNoLocationPermission(this, additionalTop);
                clearScioTimoutAll();
                scanningView.setVisibility(View.GONE);
            } else {
                performScan();
            }
        }
    }

    /**
     * When calibration is needed, opens CalibrateActivity once and returns, and nothing restarts
     * the scan afterwards, so the user scans again. Otherwise it blocks the screen, starts the
     * spinner and status texts, records the send and start times and starts a device scan; UI work
     * in the scan callbacks is wrapped in runOnUiThread.
     */
    private void performScan() {
        // CHECK CALIBRATION
        if (isCalibrateNeeded() != CalibrateStatus.NO_NEED) {
            if (isCalibrating) {
                log.d("Already calibrating. doing nothing.");
            } else {
                isCalibrating = true;
                startCalibrate();
                log.d("startCalibrate performScan " + isCalibrateNeeded());
            }
        } else {
            setWorking(true);
            showBlockContent(true, false);
            // Removes the previous scan's error tooltip so it does not stay above the new result.
            if (errorTooltip != null) {
                content.removeView(errorTooltip);
            }
            scanningView.setVisibility(View.VISIBLE);
            // Fades of 500 ms between spinner frames.
            spinnerAnimation.setEnterFadeDuration(500);
            spinnerAnimation.setExitFadeDuration(500);
            spinnerAnimation.start();
            processTextIndex = 0;
            changeProcessText();
            analyticsPrefs.setBTSend(System.currentTimeMillis());
            scanTime = System.currentTimeMillis();

            // ACTUAL SPECTROMETER SCANNER
            final ScioInternalReading whiteReference = getScioDevice().getLastWhiteReference();
            // whiteReference is read just above before the scan starts, so the analysis pairs the
            // sample with the reference that was current at that moment, even if a calibration
            // replaces it during the scan.
            getScioDevice().scan(new ScioDeviceScanHandler() {
                // Shows the stop-pointing hint and plays a sound; resetScreen hides the hint
                // again.
                @Override
                public void onLightOff() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewById(R.id.stopPointing).setVisibility(View.VISIBLE);
                            SoundUtils.getInstance().playResultReadySound(SpectrometerActivity.this);
                        }
                    });
                }

                @Override
                public void onSuccess(ScioReading scioReading) {
                    // Turns the start timestamp into the elapsed scan time.
                    scanTime = System.currentTimeMillis() - scanTime;
                    clearScioTimoutAll();
                    analyticsPrefs.setBTReceived(System.currentTimeMillis());
                    sampleDark = scioReading.getDarkSample();
                    sample = scioReading.getSample();
                    sampleDateTime = DateUtils.getNow();
                    sampleGradient = scioReading.getSampleGradient();
                    // The server call blocks, so the analysis runs on a new thread, and everything
                    // it does to views goes through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            performAnalyse(whiteReference);
                        }
                    }).start();
                }

                // The device asks for calibration mid-scan; startCalibrate resets the screen,
                // which also cancels the timeout, and opens CalibrateActivity.
                @Override
                public void onNeedCalibrate() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startCalibrate();
                            log.d("startCalibrate onNeedCalibrate" + isCalibrateNeeded());
                        }
                    });
                }

                // Errors and timeouts end the same way: reset the screen, cancel timeouts and show
                // the timeout message.
                @Override
                public void onError() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetScreen();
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
                            resetScreen();
                            clearScioTimoutAll();
                            showScioTimeout();
                        }
                    });
                }
            });

        }
    }

    /**
     * Shows PROCESS_TEXT at processTextIndex, advances the index and reschedules itself after 2000
     * ms while entries remain. With three entries, index 0 shows at 0 ms, 1 at 2000 ms and 2 at
     * 4000 ms, then nothing more is posted, so the last text stays. It stops early if the activity
     * is no longer active.
     */
    private void changeProcessText() {
        if (!isActivityActive()) {
            return;
        }

        if (processTextIndex < PROCESS_TEXT.length) {
            int text = PROCESS_TEXT[processTextIndex++];
            txtProcessText.setText(text);
            if (processTextIndex < PROCESS_TEXT.length) {
                txtProcessText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeProcessText();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Runs on the thread started in onSuccess. Builds the record JSON from the new sample and the
     * captured white reference, posts it with scanSpectroscan and times the call. Unauthorized
     * logs out; a connection error shows the no-internet popup; a failure with code 422 becomes a
     * scan error and any other failure a server error popup; success stores a FacetsModel for
     * processResult. An exception shows a generic network error. The UI is then unblocked, and the
     * scanned event is reported whatever the outcome.
     */
    private void performAnalyse(ScioInternalReading whiteReference) {
        clearScioTimoutAll();
        errorType = "none";
        boolean success = false;
        try {

            // HANDLE THE NEW RECORD
            Prefs prefs = getPrefs();

            String sampleWhite = whiteReference.getSample();
            String sampleWhiteDark = whiteReference.getDarkSample();
            String sampleWhiteGradient = whiteReference.getSampleGradient();

            JSONObject recordObject = new JSONObject();
            // A missing device id is logged to Crashlytics as a non-fatal exception; with
            // org.json, putting a null value removes the key, so device_id is then left out of the
            // record.
            if (prefs.getSCiOId() == null) {
                Crashlytics.logException(new Exception("Scan: prefs.getSCiOId() is NULL!!"));
            }
            recordObject.put("device_id", prefs.getSCiOId());
            recordObject.put("sampled_at", sampleDateTime);
            recordObject.put("sampled_white_at", DateUtils.asISODate(whiteReference.getTimestamp()));
            recordObject.put("scio_edition", "scio_edition");
            // The last known location and address are combined by LastLocationService into the
            // mobile_GPS object.
            Location location = LastLocationService.getLastKnownLocation();
            Address address = LastLocationService.getLastKnownAddress();
            recordObject.put("mobile_GPS", LastLocationService.getLocationJSONObject(address, location));
            recordObject.put("mobile_mac_address", Utils.getMACAddress(getApplicationContext()));

            recordObject.put("sample", sample);
            recordObject.put("sample_dark", sampleDark);
            recordObject.put("sample_white", sampleWhite);
            recordObject.put("sample_white_dark", sampleWhiteDark);
            recordObject.put("sample_white_gradient", sampleWhiteGradient);
            recordObject.put("sample_gradient", sampleGradient);
            recordObject.put("i2s_tag_config", getScioDevice().getImage2SpecTag());

            log.d("new record json:\n" + recordObject);

            // ANALYTICS TIME CALCULATION

            serverTime = System.currentTimeMillis();
            ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());

            BaseServerResponse response = serverAPI.scanSpectroscan(
                    getApplicationContext(),
                    recordObject);

            // serverTime held the start timestamp during the call; this turns it into the elapsed
            // milliseconds.
            serverTime = System.currentTimeMillis() - serverTime;
            xRequestId = response.getxRequestId();

            analyticsPrefs.setResultReceived(System.currentTimeMillis());

            // Checked in this order: unauthorized first, then connection error, then a general
            // failure; each of these leaves success false.
            if (response.isUnAuthorized()) {
                log.d("unauthorized");
                performLogout();
            } else if (response.isConnectionError()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messagePopup = ErrorUtils.showNoInternetError(SpectrometerActivity.this,
                                getString(R.string.failed_to_analyze_scan_title),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        scanningView.setVisibility(View.GONE);
                                    }
                                },
                                null);
                    }
                });
            } else if (response.isFail()) {
                // Failures that the response does not mark as errors are also reported to
                // Crashlytics as a ServerApiException.
                if (!response.isError()) {
                    Crashlytics.logException(new ServerApiException(response));
                }

                BaseErrorModel errorFacetModel = (BaseErrorModel) response.getModel();
                // 422 is treated as a problem with the sample itself and counted as a sample
                // error; any other code counts as an upload error.
                if (response.getCode() == 422) {
                    log.d("scan error");
                    analyticsPrefs.incSampleErrorNum();
                    showScanError(errorFacetModel);
                } else {
                    log.d("server error");
                    //report to analytics uploadError +1
                    analyticsPrefs.incUploadErrorNum();
                    showServerError(getString(R.string.failed_to_analyze_scan_title), response.getCode(), errorFacetModel.getErrorMessage());
                }
            } else {
                // Combines the stored feed with the analysis response into the FacetsModel that
                // processResult reads on the UI thread.
                FeedModel repoFeed = (FeedModel) Repository.getInstance().get(this, "feed");
                AnalyzeResponseModel model = (AnalyzeResponseModel) response.getModel();
                responseFacetModel = new FacetsModel(repoFeed, model);
                success = true;
                log.d("response ok");
            }

        } catch (Exception e) {
            // Covers JSON, cast and network exceptions alike; code 0 is passed because no response
            // code is known here.
            log.e("failed to post analyze to server", e);
            showServerError(getString(R.string.failed_to_analyze_scan_title), 0, getString(R.string.error_generic_network));
        }

        // Copied to a final local so the UI runnable can read it.
        final boolean successVal = success;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading(false);
                showBlockContent(false);
                if (successVal) {
                    processResult(responseFacetModel);
                } else {
                    // On failure only the working flag is cleared here; resetting the rest of the
                    // screen is left to the error paths above.
                    setWorking(false);
                    log.w("something went wrong");
                }
            }
        });
        // Runs on the background thread after the UI update has been posted, for success and
        // failure alike.
        reportToAnalyticsScanned();
    }

    /**
     * Walks the response facets: each SpectrumFacet's reflectance is appended to the graph model,
     * so a scan adds one trace beside the earlier ones; a TemperatureDateFacet replaces the
     * temperature data and shows that view; an ErrorFacet adds a tooltip on top. Other types are
     * skipped, and the screen is reset once all facets are applied.
     */
    private void processResult(BaseModel model) {
        FacetsModel facets = (FacetsModel) model;
        List<FacetModel> facetModels = facets.getFacets();
        for (FacetModel facetModel : facetModels) {
            if (facetModel.getType().equals("SpectrumFacet")) {
                SpectrumFacetModel spectrumFacetModel = (SpectrumFacetModel) facetModel;
                spectrometerSpectrumFacetModel.addSpectrumReflectance(spectrumFacetModel.getSpectrumReflectance());
                spectrometerSpectrumFacetView.invalidate();
            } else if (facetModel.getType().equals("TemperatureDateFacet")) {
                temperatureTimeFacetModel = (TemperatureTimeFacetModel) facetModel;
                temperatureTimeFacetView.setData(temperatureTimeFacetModel);
                temperatureTimeFacetView.invalidate();
                temperatureTimeFacetView.setVisibility(View.VISIBLE);
            } else if (facetModel.getType().equals("ErrorFacet")) {
                addErrorTooltip((ErrorFacetModel) facetModel);
            }
        }
        resetScreen();
    }

    /**
     * Wraps a bare error type string, as showScanError passes, into an ErrorFacetModel.
     */
    private void addErrorTooltip(String errorType) {
        ErrorFacetModel model = new ErrorFacetModel();
        model.setErrorType(errorType);
        addErrorTooltip(model);
    }

    /**
     * Maps the server error type to a title and body, with pairs such as SampleHighAmbient and
     * high_ambient sharing one message and any unmatched type getting the unknown-error text; the
     * result is shown as an error tooltip.
     */
    private void addErrorTooltip(ErrorFacetModel facetModel) {
        String title, text;

        switch (facetModel.getErrorType()) {
            case "low_confidence":
                title = getActivity().getString(R.string.result_error_low_confidence);
                text = getActivity().getString(R.string.result_error_low_confidence_content);
                break;
            case "SampleHighAmbient":
            case "high_ambient":
                title = getActivity().getString(R.string.result_error_high_signal);
                text = getActivity().getString(R.string.result_error_high_signal_content);
                break;
            case "low_signal":
            case "InvalidScan":
                title = getActivity().getString(R.string.result_error_weak_signal);
                text = getActivity().getString(R.string.result_error_weak_signal_content);
                break;
            case "novelty":
            case "outlier":
                title = getActivity().getString(R.string.result_error_outlier);
                text = getActivity().getString(R.string.result_error_outlier_content);
                break;
            default:
                title = getActivity().getString(R.string.result_error_unknown);
                text = getActivity().getString(R.string.result_error_unknown_content);
                break;
        }
        TooltipFacetModel tooltipFacetModel = new TooltipFacetModel(TooltipFacetModel.TooltipType.ERROR);
        tooltipFacetModel.setContent(new Pair<>(text, null), null);
        tooltipFacetModel.setTitle(title);
        // The new tooltip is remembered in errorTooltip, so a later scan or clear can remove it.
        errorTooltip = new TooltipFacetView(getActivity());
        errorTooltip.setData(tooltipFacetModel);
        // set the error on top
        content.addView(errorTooltip, 0);
    }

    /**
     * Reads the record model from the intent extra record.model; prepareFacets expects it to be
     * present.
     */
    private void getIntentParameters() {
        facetsModel = (FacetsModel) getIntent().getSerializableExtra("record.model");
    }

    /**
     * Two passes: the first keeps only SpectrumFacet, TemperatureDateFacet and FeedbackFacet from
     * the incoming record, in their original order; the second builds a view for each and appends
     * it to content. The spectrum facet is copied into a new SpectrometerSpectrumFacetModel that
     * later scans append to, and its view becomes the share source.
     */
    private void prepareFacets() {
        FacetsModel facetsForView = new FacetsModel();
        List<FacetModel> facetModels = facetsModel.getFacets();

        for (FacetModel facetModel : facetModels) {
            if (facetModel.getType().equals("SpectrumFacet")) {
                facetsForView.add(facetModel);
            } else if (facetModel.getType().equals("TemperatureDateFacet")) {
                temperatureTimeFacetModel = (TemperatureTimeFacetModel) facetModel;
                facetsForView.add(facetModel);
            } else if (facetModel.getType().equals("FeedbackFacet")) {
                facetsForView.add(facetModel);
            }
        }

        BaseFacetView facetView;
        List<FacetModel> facets = facetsForView.getFacets();
        for (FacetModel facetModel : facets) {
            if (facetModel.getType().equals("SpectrumFacet")) {
                facetView = spectrometerSpectrumFacetView = new SpectrometerSpectrumFacetView(this);
                mainShareView = facetView;
                spectrometerSpectrumFacetModel = new SpectrometerSpectrumFacetModel();
                spectrometerSpectrumFacetModel.addSpectrumReflectance(((SpectrumFacetModel) facetModel).getSpectrumReflectance());
                spectrometerSpectrumFacetModel.setTitle(((SpectrumFacetModel) facetModel).getTitle());
                spectrometerSpectrumFacetModel.setYLabel(((SpectrumFacetModel) facetModel).getYLabel());
                spectrometerSpectrumFacetModel.setXLabel(((SpectrumFacetModel) facetModel).getXLabel());
                // The view receives the spectrometer model instead of the incoming facet, so the
                // traces that processResult adds appear in this view.
                facetModel = spectrometerSpectrumFacetModel;
            } else {
                // Other kept facets get their views from FacetFactory; a null view is logged and
                // skipped.
                facetView = FacetFactory.getFacetView(this, facetModel);
            }

            // The temperature view is kept so processResult can feed it data from later scans.
            if (facetModel.getType().equals("TemperatureDateFacet")) {
                temperatureTimeFacetView = (TemperatureTimeFacetView) facetView;
            }

            if (facetView != null) {
                facetView.setData(facetModel);
                content.addView(facetView);
            } else {
                log.e("Facet not found!");
            }
        }

    }

    /**
     * Plays the calibration sound, resets the screen, which also cancels pending device timeouts,
     * and opens CalibrateActivity; its result clears isCalibrating in onActivityResult.
     */
    private void startCalibrate() {
        SoundUtils.getInstance().playCalibrationNeededSound(this);
        resetScreen();
        Intent calibration = new Intent(this, CalibrateActivity.class);
        calibration.putExtra("analytics.from.screen", "take_sample");
        startActivityForResult(calibration, 1001);
    }

    /**
     * Called from the server thread, so the logout is posted to the UI thread.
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
     * Returns the screen to idle: cancels timeouts, hides the stop-pointing hint and the spinner,
     * and clears the working, loading and block overlays. It touches views, so the background
     * paths reach it through runOnUiThread.
     */
    private void resetScreen() {
        clearScioTimoutAll();
        viewById(R.id.stopPointing).setVisibility(View.INVISIBLE);
        spinnerAnimation.stop();
        scanningView.setVisibility(View.GONE);
        setWorking(false);
        showLoading(false);
        showBlockContent(false);
    }

    /**
     * Called on the server thread for a 422. Only SampleHighAmbient and InvalidScan keep their own
     * error_type and are shown as a tooltip; any other type is reported as network_connectivity
     * and shown as a server error popup with code 422. errorType is set before posting, on the
     * same thread that then sends the scanned event, so that event carries it.
     */
    private void showScanError(final BaseErrorModel errorFacetModel) {
        if ("SampleHighAmbient".equals(errorFacetModel.getErrorType()) || "InvalidScan".equals(errorFacetModel.getErrorType())) {
            errorType = errorFacetModel.getErrorType();
        } else {
            errorType = "network_connectivity";
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("SampleHighAmbient".equals(errorFacetModel.getErrorType()) || "InvalidScan".equals(errorFacetModel.getErrorType())) {
                    addErrorTooltip(errorFacetModel.getErrorType());
                } else {
                    showServerError(getString(R.string.failed_to_analyze_scan_title), 422, errorFacetModel.getErrorMessage());
                }
                resetScreen();
            }
        });
    }

    /**
     * Shows an error popup with the given title and message and resets the screen.
     */
    private void showServerError(final String title, final int errorCode, final String errorMessage) {
        // May be called from the server thread; activity state is checked before posting and again
        // inside the runnable, because the activity can stop in between.
        log.e("server error: " + errorCode + " " + errorMessage);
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
                // Kept in messagePopup so doScan can dismiss it on the next scan.
                messagePopup = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getBaseView());
                messagePopup.setTitle(title).setMessage(errorMessage);
                messagePopup.show();
                setWorking(false);
                showLoading(false);
                resetScreen();
            }
        });
    }

    /**
     * Sends the scanned event, then clears the first-applet-scan flag.
     */
    private void reportToAnalyticsScanned() {
        reportScannedEvent();
        analyticsPrefs.setFirstAppletScan(false);
    }

    /**
     * Gathers scan context into one event: the button source, minutes since the last calibration
     * when a white reference time exists, scans since calibration, device temperatures and battery
     * data when a device is present, the timings, network data and errorType.
     */
    @NonNull
    private void reportScannedEvent() {
        BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("SPECTROMETER Scanned");
        analyticsEvent.setValue("button", scanFromAppButton ? "app_button" : "device_button");

        ScioDevicePreferences scioDevicePreferences = new ScioDevicePreferences(this);
        Long lastCalibrateTime = scioDevicePreferences.getWhiteReferenceTimestamp();
        // -1 means no calibration time is stored; otherwise 150000 ms since calibration gives
        // 150000 / 1000 / 60 = 2 minutes, since integer division drops the remainder.
        if (lastCalibrateTime != -1) {
            long timeFromLastCalibrateTime = System.currentTimeMillis() - lastCalibrateTime;
            timeFromLastCalibrateTime = timeFromLastCalibrateTime / 1000 / 60;
            analyticsEvent.setValue("minutes_from_last_calibration", timeFromLastCalibrateTime);
        }

        analyticsEvent.setValue("number_of_samples_since_last_calibration", scioDevicePreferences.getNumberOfScansSinceLastCalibration());

        // Temperatures and battery values are added only when a device object exists, and the
        // battery values only when its battery data does too.
        if (getScioDevice() != null) {
            TemperatureResponseCommandHandler.DeviceTemperature temperature = getScioDevice().getLastTemperature();
            analyticsEvent.setValue("temp_temp_sensor", temperature.getChipTemperature());
            analyticsEvent.setValue("temp_aptina", temperature.getAptinaTemperature());
            analyticsEvent.setValue("temp_sample", temperature.getObjectTemperature());

            if (getScioDevice().getScioInternalBattery() != null) {
                analyticsEvent.setValue("battery_state_of_charge", getScioDevice().getScioInternalBattery().getChargePercent());
                analyticsEvent.setValue("battery_health_percentage", getScioDevice().getScioInternalBattery().getHealthPercent());
                analyticsEvent.setValue("battery_state_of_health_status", getScioDevice().getScioInternalBattery().getHealthStatus());
                analyticsEvent.setValue("battery_charging_status", getScioDevice().getScioInternalBattery().getChargingStatus().name());
            }
        }

        // for time calculation
        analyticsEvent.setValue("bt_milsec_duration", analyticsPrefs.getBTReceived() - analyticsPrefs.getBTSend() + "");
        // bt_milsec_duration above is the time from sending the scan to receiving the reading.
        // response_time runs from the scan press to the server result, so a press at 10000 and a
        // result at 16500 give 6500, which is also added to the running total in analyticsPrefs.
        long resTime = analyticsPrefs.getResultReceived() - analyticsPrefs.getScannedPressed();
        analyticsPrefs.incResTime(resTime);
        analyticsEvent.setValue("response_time", resTime + "");
        analyticsEvent.setValue("scan_time", scanTime);
        analyticsEvent.setValue("server_time", serverTime);
        analyticsEvent.setValue("x_request_id", xRequestId);
        // Reads the remote signal strength held in a static cache in the BLE service.
        analyticsEvent.setValue("ble_RSSI", SCiOBLeService.remoteRssiCache + "");

        analyticsEvent.setValue("mobile_RSSI", NetworkUtils.getMobileRssi(this));
        analyticsEvent.setValue("mobile_network_type", NetworkUtils.getMobileNetworkType(this));
        analyticsEvent.setValue("error_type", errorType);
        analyticsEvent.setValue("User ID", getPrefs().getUserID());
        analyticsEvent.setValue("widget_name", SPECTROMETER_COLLECTION_ID);

    }

    /**
     * This method sets the top line color from the applet theme
     */
    private void setupTheme() {
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        // Color.parseColor throws IllegalArgumentException when the theme string is not a colour
        // it can parse.
        viewById(R.id.topLine).setBackgroundColor(Color.parseColor(feedModel.getTheme()));
    }

    /**
     * Used for failed and cancelled shares, which have no target.
     */
    private void sendShareAnalytics(final boolean isSent) {
        sendShareAnalytics(isSent, "");
    }

    private void sendShareAnalytics(final String isSentBy) {
        sendShareAnalytics(true, isSentBy);
    }

    /**
     * is_sent is send or canceled, and send_by is added only for a completed share, with the
     * target name.
     */
    private void sendShareAnalytics(final boolean isSent, final String isSentBy) {
        BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("Shared");
        if (isSent) {
            analyticsEvent.setValue("send_by", isSentBy);
        }
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        analyticsEvent.setValue("applet_name", feedModel.getTitle(null));
        analyticsEvent.setValue("is_sent", isSent ? "send" : "canceled");
    }

    /**
     * Binds the views and sets up the title
     */
    private void setupUI() {
        additionalTop = (LinearLayout) viewById(R.id.additionalTop);
        content = (LinearLayout) viewById(R.id.content);
        scanningView = viewById(R.id.scanningView);
        imgSpinner = (ImageView) viewById(R.id.imgSpinner);
        // The spinner is the ImageView's background, so the layout has to give it an
        // AnimationDrawable or this cast fails.
        spinnerAnimation = (AnimationDrawable) imgSpinner.getBackground();
        txtProcessText = (TextView) viewById(R.id.txtProcessText);
        // Starts empty; changeProcessText fills it when a scan begins.
        txtProcessText.setText("");
        title = (TextView) viewById(R.id.title);
        FeedModel recordModel = (FeedModel) Repository.getInstance().get(this, "feed");
        // Formats the screen title with the feed title; this local shadows the title field, hence
        // this.title on the next line.
        String title = getString(R.string.spectro_scan_result_title, recordModel.getTitle(this));
        this.title.setText(title);

    }
}
