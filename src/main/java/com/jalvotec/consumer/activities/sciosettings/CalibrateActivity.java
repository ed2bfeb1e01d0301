/*
 * Runs the calibration screen for a Bluetooth device. A run can start from the on-screen button,
 * from the device's own button, or right away when the intent asks for auto-calibration. A run
 * goes doCalibrate, then calibrate (LED reset, then device calibration), then, depending on a
 * rollout flag, a server check of the last white reference, and finally
 * handleCalibrationCompleted. Every failure or timeout goes through handleError, handleTimeout or
 * handleCalibrationError, and each of these returns the screen to its main page through resetView.
 * Device callbacks can arrive off the UI thread, so UI work is posted with runOnUiThread. The
 * flags isBackAllowed, isCalibrationSuccess and isAfterCalibration record how far the flow has
 * got.
 */
package com.jalvotec.consumer.activities.sciosettings;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AboutAccessoriesActivity;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.widgets.ScioVideoView;

public class CalibrateActivity extends BaseScioAwareActivity {
	
	/**
	 * Child indices passed to viewSwitcher.setDisplayedChild, so they must match the order of the
	 * ViewFlipper's children in activity_calibrate.
	 */
	private static final int CALIBRATE_MAIN_VIEW = 0;
	
	private static final int CALIBRATING_VIEW = 1;
	
	private static final int CALIBRATING_FLIP_VIEW = 2;

    /**
     * Key read from the "rollout" config. When the key is present, its boolean decides whether a
     * finished calibration must pass server validation before it is accepted.
     */
    private static final String CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY = "calibration_validation";

    private static final Logger log = Logger.getLogger(CalibrateActivity.class).setLogLevel(1);
	
	private Button btnCalibrate;
	
	private LinearLayout additionalTop;
	
	private TextView title;
	
	private TextView txtProcessText;
	
	private LinkableTextView txtWhy;
	
	private ImageView calibrateLoader;
	
	private AnimationDrawable calibrateAnimation;
	
	private ViewFlipper viewSwitcher;
	
	/**
	 * Set when onScioButton starts the run, and reported as "device_button" rather than
	 * "app_button".
	 */
	private boolean analyticsDeviceButton = false;

    private String analyticsFromScreen = "";

	/**
	 * True only when the intent extra "auto.action" equals 2. Any other value, or a missing extra
	 * (read as -1), leaves calibration manual.
	 */
	private boolean autoCalibrate = false;
	
	/**
	 * Gates onBackPressed. It is false while a run is in progress, and also whenever the intent
	 * sets "allow.back" to false.
	 */
	private boolean isBackAllowed = true;

    /**
     * Set once a calibration is accepted. It stops the device button from starting another run and
     * makes back return result 1005.
     */
    private boolean isCalibrationSuccess = false;
	
	private ScioVideoView calibrateFlipVideo;

	private ScioVideoView howToCalibrateVideo;

    /**
     * The single popup tracked by the screen, so that onPause and onScioButton can dismiss it.
     * Each new popup replaces the reference.
     */
    private MessagePopup popup;

    /**
     * True when the flow ends through Done and false through "don't show again". Reported as the
     * flip event's "activated" value.
     */
    private boolean isDoneClicked = false;

    /**
     * Counts taps on the flip-video replay button, for the "Flip SCiO" analytics event.
     */
    private int flipVideoCount = 0;

    /**
     * Counts taps on the how-to video replay button, reported as num_of_calibrate_video_rerun.
     */
    private int calibrationReplayCount = 0;
	
	// restored from the saved state so that a recreated activity skips the initial led activation
	private boolean isAfterCalibration = false;

    /**
     * The "allow.back" extra, true by default. resetView restores isBackAllowed to this value
     * rather than to true.
     */
    private boolean intentAllowBack = true;

    /**
     * The device's calibration-needed status, captured when calibrate starts and reported as the
     * analytics "reason". It stays NEVER until a run begins.
     */
    private CalibrateStatus calibrateStatus = CalibrateStatus.NEVER;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calibrate);

		// The restored flag must be read before the LED decision below, so that a recreated screen
		// keeps the state reached after a successful calibration.
		if (savedInstanceState != null) {
			isAfterCalibration = savedInstanceState.getBoolean("after", false);
		}
		
		if (!isAfterCalibration) {
			// With false, this only sets the LED preference and sends nothing to the device.
			activateCalibrationLed(false);
		}
		
		Intent intent = getIntent();

        analyticsFromScreen = intent.getStringExtra("analytics.from.screen");

        autoCalibrate = intent.getIntExtra("auto.action", -1) == 2;

        intentAllowBack = intent.getBooleanExtra("allow.back", true);

        getTitleBarView().showCalibrate(false).showNoScio(false);

        // setupUI must run before handleAutoCalibrate, because that method writes to title and
        // viewSwitcher, which setupUI assigns.
        setupUI();

        handleAutoCalibrate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back under the same key in onCreate.
		outState.putBoolean("after", isAfterCalibration);
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Any Bluetooth support status other than ALL_GOOD shows the error banner in additionalTop
        // and disables the button; onScioConnected enables it again.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
            btnCalibrate.setEnabled(false);
        }

        // Restarts the videos that onPause paused. calibrateFlipVideo is null when the flip-video
        // preference was off during setupUI.
        if (howToCalibrateVideo != null) {
            howToCalibrateVideo.start(this, false);
        }
        if (calibrateFlipVideo != null) {
            calibrateFlipVideo.start(this,false);
        }
	}

	@Override
	protected void onPause() {
		// Calls clearReadyForWR, the counterpart of the readyForWR issued in onScioConnected and
		// activateCalibrationLed, but only when the device reports no calibration is needed.
		if (isCalibrateNeeded() == CalibrateStatus.NO_NEED && getScioDevice() != null) {
			getScioDevice().clearReadyForWR();
		}
		
		// When back is blocked, for example during a run, leaving the screen puts it back on the
		// main page.
		if (!isBackAllowed) {
			resetView();
		}
        super.onPause();

        // make sure to close the popup network error if its open
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }

        if (howToCalibrateVideo != null) {
            howToCalibrateVideo.pause();
        }
        if (calibrateFlipVideo != null) {
            calibrateFlipVideo.pause();
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels timeouts requested through requestScioTimout, so none fires once the screen is
		// stopped.
		clearScioTimoutAll();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the flag and releases both video players, nulling them so the null checks in
		// onResume and onPause skip them.
		isAfterCalibration = false;

		if (howToCalibrateVideo != null) {
			howToCalibrateVideo.destroy();
			howToCalibrateVideo = null;
		}
        if (calibrateFlipVideo != null) {
            calibrateFlipVideo.destroy();
            calibrateFlipVideo = null;
        }
	}
	
	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.btnCalibrate:
			doCalibrate();
			break;
		case R.id.replay_flip_video:
            // The replay button stays hidden until the video's completion listener in setupUI
            // shows it again.
            flipVideoCount++;
            viewById(R.id.replay_flip_video).setVisibility(View.GONE);
            calibrateFlipVideo.replay();
            break;
        case R.id.replay_calibrate_video:
            calibrationReplayCount++;
            viewById(R.id.replay_calibrate_video).setVisibility(View.GONE);
            howToCalibrateVideo.replay();
            break;
		case R.id.done:
            // Recorded before done() so that reportAnalyticsFlip reports "activated".
            isDoneClicked=true;
            done();
			break;
        case R.id.dontShowAgain:
            isDoneClicked=false;
            handleDontShowAgain();
            break;
		default:
			super.clickHandler(view);
		}
	}

    /**
     * Turns off the flip-video preference, so setupUI no longer creates the flip video and future
     * successes go straight to done(), then ends the flow.
     */
    private void handleDontShowAgain() {
        getPrefs().setShowCalibrationFlipVideo(false);
        done();
    }

    @Override
	public void onScioConnected() {
		super.onScioConnected();
		
		ScioConnectionUtils.resetErrorView(getActivity(), additionalTop);
		
		// Connection enables the button again after the banners shown by onResume,
		// onScioNotConnected or onScioDisconnected.
		btnCalibrate.setEnabled(true);

        // Firmware below 144 (for example 143) returns here without readyForWR; only the banner
        // reset and the button are handled.
        if (getScioDevice().getFirmwareVersion() < 144) return;

        getScioDevice().readyForWR();
	}
	
	@Override
	public void onScioButton() {
		super.onScioButton();

        // Device button presses are ignored while this screen is not the active one.
        if (!isActivityActive()) return;

        // any modal popup is closed upon calibration - so anyway hide it if it currently opened
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            popup = null;
        }

        // The device button starts a run only until a calibration has succeeded; doCalibrate
        // itself ignores presses while a run is active.
        if (!isCalibrationSuccess) {
            analyticsDeviceButton = true;
            doCalibrate();
        }
	}
	
	@Override
	protected MessagePopup showScioTimeout() {
		resetView();
		
		popup = super.showScioTimeout();
		
		return popup;
	}

	@Override
	protected CalibrateStatus isCalibrateNeeded() {
		if (getScioDevice() != null) {
			return getScioDevice().isCalibrationNeeded();
		} else {
			return CalibrateStatus.NO_NEED;
		}
	}
	
	@Override
	protected void onScioNotConnected(){
		super.onScioNotConnected();
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
        btnCalibrate.setEnabled(false);
	}
	
	@Override
	public void onScioDisconnected() {
		super.onScioDisconnected();
		
		log.d("scio disconnected while working - cancel work");
		
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);

        btnCalibrate.setEnabled(false);

		// resetView only matters while a run is in progress. It is posted to the title bar's
		// queue, so it runs on the UI thread after this callback returns.
		if (isWorking()) {
			getTitleBarView().post(new Runnable() {

				@Override
				public void run() {
					resetView();	
				}
			});
		}

	}
	
	@Override
	protected void onScioTimeout(int timeoutId) {
		super.onScioTimeout(timeoutId);
		// Any timeout id leads to the timeout popup; doCalibrate requests only id 1.
		showScioTimeout();
    }
	
	@Override
	public void onBackPressed() {
		
		// When back is blocked, the press is swallowed entirely. Otherwise the result is 1005
		// after a successful calibration and 1006 if not; RESULT_OK is set only in done().
		if (isBackAllowed) {
            if (isCalibrationSuccess)
            {
                setResult(1005);
            }
            else
            {
                /**
                 * Result code 1006 indicates that user has pressed the back-arrow from the "Calibrate SCiO" screen*/
                setResult(1006);
            }

			super.onBackPressed();

            finish();
		}
	}
	
	private void showWhy() {
	    // Info popup with a close X and no OK action, kept in the popup field so onPause and
	    // onScioButton can close it.
	    MessagePopup popup = new MessagePopup(this, MessagePopup.Type.OK, getRootView());
	    
	    popup.setTitle(getString(R.string.why_calibrate));
	    
	    popup.displayX();
	    popup.setOkOnClick(null);
	    
	    popup.setMessage(R.string.why_calibrate_text);

	    popup.show();

        this.popup = popup;
	}
	
	/**
	 * Checks run in order: a run already in progress (so the app and device buttons can't start
	 * two runs), then no Bluetooth, then no connection. The last two show a banner and disable the
	 * button.
	 */
	private void doCalibrate() {
		
		if (isWorking()) {
			return;
		}
		
		if (!hasBT()) {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
			btnCalibrate.setEnabled(false);
			return;
		}
		
		if (!isConnected()) {
            ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
            btnCalibrate.setEnabled(false);
			return;
		}
		
		// Back stays blocked until the flow ends; handleCalibrationCompleted allows it again and
		// resetView restores the intent's setting.
		isBackAllowed = false;
		
		// Switches to the calibrating page and blocks content, then requests timeout 1. That
		// timeout is cleared by handleCalibrationCompleted, handleTimeout or resetView.
		txtProcessText.setVisibility(View.VISIBLE);
		title.setText(R.string.calibrate_calibrating_title);
		viewSwitcher.setDisplayedChild(CALIBRATING_VIEW);
		txtWhy.setVisibility(View.GONE);
		calibrateAnimation.start();
		setWorking(true);
	
		showBlockContent(true, false);
	
		requestScioTimout(1);
		
		calibrate();
		
	}
	
	private void calibrate() {
		
        // Captured before the device calibrates, so analytics report the status that led to this
        // run.
        calibrateStatus = getScioDevice().isCalibrationNeeded();
		getScioDevice().resetLed(new ScioDeviceCallbackHandler() {
			
			@Override
			public void onSuccess() {
				// Calibration starts only after the LED reset succeeds. An error or timeout at
				// either step takes the same UI-thread handlers.
				getScioDevice().calibrate(new ScioDeviceCalibrateHandler() {

					@Override
					public void onSuccess() {

                        // reset the verified flag off the UI thread before handling calibration completed
						new Thread(new Runnable() {
							
							@Override
							public void run() {

                                // Cleared before the verdict, so a run that fails validation
                                // leaves the verified flag false. Only handleCalibrationCompleted
                                // sets it to true.
                                getPrefs().setCalibrationVerified(false);

                                // handle calibration completed on ui thread because we need to change UI
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
                                        boolean shouldValidateCalibration = false;

                                        RolloutConfigModel rollout = (RolloutConfigModel) Repository.getInstance().get(CalibrateActivity.this, "rollout");

                                        // read rollout flag is server calibration is supported and perform calibration accordingly
                                        if (rollout != null && rollout.contains(CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY)) {
                                            shouldValidateCalibration = rollout.get(CALIBRATION_VALIDATION_ROLLOUT_FALG_KEY, true);

                                            if (shouldValidateCalibration) {
                                                if (!isNetworkConnected()) {
                                                    handleCalibrationCompleted(); // ignore validation if network is not available
                                                } else {
                                                    validateCalibration();
                                                }
                                            } else {
                                                handleCalibrationCompleted();
                                            }
                                        } else {
                                            handleCalibrationCompleted(); // by default we don't validate calibration
                                        }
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
	
	private void validateCalibration() {

        ServerAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_calibrate)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // Returns null when no device or no stored white reference is available, so there
                // is nothing to send.
                if (getScioDevice() == null) return null;

                ScioInternalReading reading = getScioDevice().getLastWhiteReference();

                if (reading == null) return null;

                // send the white reference we just received to the server to verify the calibration
                ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());

                // Sends the device id, the reading's timestamp as an ISO date, its sample, dark
                // sample and gradient, and the device's image-to-spectrum tag.
                return api.validateCalibration(CalibrateActivity.this,
                        getScioDevice().getId(),
                        DateUtils.asISODate(reading.getTimestamp()),
                        reading.getSample(),
                        reading.getDarkSample(),
                        reading.getSampleGradient(),
                        getScioDevice().getImage2SpecTag()
                );
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                DeviceCalibrationModel model = (DeviceCalibrationModel) response.getModel();

                // if the calibration is valid then make all the actions that we need to happen after calibration is completed
                // e.g. playing sound + show video (this logic reside in handleCalibrationCompleted())
                if (model.isValid()) {
                    handleCalibrationCompleted();
                } else {
                    handleCalibrationError();
                }
            }

            @Override
            protected void onNotSuccess() {
                // The generic error popup is skipped here. Whatever popup the task exposes through
                // getPopupWindow is adopted in onPostExecute instead.
                handleError(false);
            }

            @Override
            protected void onPostExecute() {
                MessagePopup popupWindow = getPopupWindow();
                if (popupWindow != null) {
                    // A previously tracked popup is dismissed before the task's popup replaces it,
                    // so only one is referenced at a time.
                    if (CalibrateActivity.this.popup != null && CalibrateActivity.this.popup.isShowing()) {
                        CalibrateActivity.this.popup.dismiss();
                    }

                    CalibrateActivity.this.popup = popupWindow;
                }
            }
        });
	}
	
	/**
	 * Runs when the server rejects the calibration: the saved calibration data is wiped, the main
	 * page is restored, and an error popup with a close X is shown.
	 */
	private void handleCalibrationError() {
		cleanCalibrationData();
		resetView();
		
		MessagePopup popup = new MessagePopup(this, MessagePopup.Type.ERROR, getBaseView());
		
		popup.setTitle(R.string.calibration_failed_title);
		popup.setMessage(R.string.calibration_failed_message);
		
		popup.displayX();
		
		popup.setOkOnClick(null);

		popup.show();

        this.popup = popup;
	}
	
	private void cleanCalibrationData() {
		ScioDevicePreferences devicePrefs = new ScioDevicePreferences(this);
		// Storing null clears the calibration data kept in the device preferences.
		devicePrefs.storeCalibrationData(null);
	}
	
	private void handleCalibrationCompleted() {

        // The verified flag is set only once the white reference is found; if the reference is
        // missing, the flow falls through to handleError.
        final ScioDevicePreferences devicePrefs = new ScioDevicePreferences(this);
        if (getScioDevice() != null && getScioDevice().getLastWhiteReference() != null) {
            getPrefs().setCalibrationVerified(true);

            // Set so that a screen recreated from saved state skips the initial LED activation in
            // onCreate.
            isAfterCalibration = true;

            clearScioTimoutAll();

            SoundUtils.getInstance().playCalibrationSuccessSound(getApplicationContext());

            isCalibrationSuccess = true;
            isBackAllowed = true;

            // With the flip-video preference on, the screen stays open on the flip page and the
            // user leaves through Done or "don't show again". Otherwise done() runs one second
            // later.
            if (isShowFlipVideo()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showBlockContent(false);
                        setWorking(false);
                        calibrateAnimation.stop();
                        title.setText(R.string.calibrate_calibration_completed);
                        viewSwitcher.setDisplayedChild(CALIBRATING_FLIP_VIEW);
                        calibrateFlipVideo.start(CalibrateActivity.this);

                    }
                });
            } else {
                viewSwitcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        done();
                    }
                }, 1000);
            }
        }
        else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    handleError(true);
                }
            });
        }
	}
	
	/**
	 * Clears every pending timeout before showing the timeout popup, which also resets the view.
	 */
	private void handleTimeout() {
		clearScioTimoutAll();
        showScioTimeout();
	}
	
	/**
	 * Restores the main page, wipes the stored calibration data and re-activates the LED on the
	 * device. A popup is shown only when displayPopup is true.
	 */
	private void handleError(boolean displayPopup) {
		resetView();
		cleanCalibrationData();
        activateCalibrationLed(true);

        if (displayPopup) {
            popup = ErrorUtils.showError(this, getString(R.string.calibrate_title), getString(R.string.error_generic_try_again));
        }
	}
	
	private void done() {
		// Runs on the UI thread because the delayed call from handleCalibrationCompleted and the
		// click handlers both end here.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setWorking(false);
		        showLoading(false);

				// return the state as ok
                setResult(RESULT_OK);
		        reportAnalytics();
            // finish only schedules the end of the activity, so the flip analytics call after it
            // still runs.
            finish();
            reportAnalyticsFlip();
			}
		});
	}
	
	private void resetView() {

		// Posted to the UI thread because timeouts and device callbacks call this. Nothing changes
		// once the activity is no longer active.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                if (isActivityActive()) {
                    showLoading(false);
                    setWorking(false);
                    clearScioTimoutAll();
                    // Back goes to the intent's setting and success is forgotten, so the device
                    // button can start a new run.
                    isBackAllowed = intentAllowBack;
                    isCalibrationSuccess = false;
                    txtWhy.setVisibility(View.VISIBLE);
                    txtProcessText.setVisibility(View.GONE);
                    howToCalibrateVideo.setVisibility(View.VISIBLE);
                    title.setText(R.string.calibrate_title);
                    viewSwitcher.setDisplayedChild(CALIBRATE_MAIN_VIEW);
                    calibrateAnimation.stop();
                    activateCalibrationLed(true);
                }
			}
		});
	}

    private void reportAnalytics() {

        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Calibrated");
        event.setValue("source", analyticsFromScreen);
        event.setValue("button", analyticsDeviceButton ? "device_button" : "app_button");
        event.setValue("reason", calibrateStatus.name());

        final ScioDevicePreferences devicePrefs = new ScioDevicePreferences(this);
        // The stored timestamp is compared against -1, which stands for no previous calibration.
        Long calibrationMoment = devicePrefs.getWhiteReferenceTimestamp();

        if(calibrationMoment != -1L) {
            // Integer division truncates at each step: 119,000 ms gives 119 s and then 1 minute.
            Long secondsSinceLastCalibration   = (System.currentTimeMillis() - calibrationMoment)/1000;
            Long minutesSinceLastCalibration   = secondsSinceLastCalibration/60;
            event.setValue("minutes_from_last_calibration", minutesSinceLastCalibration);
        }

        // Read from the device preferences; the calibration data stored in this run isn't counted
        // here.
        event.setValue("number_of_samples_since_last_calibration", devicePrefs.getNumberOfScansSinceLastCalibration());

        // Device sensor values and RSSI are added only when a device is attached.
        if (getScioDevice() != null) {
            TemperatureResponseCommandHandler.DeviceTemperature lastTemperature = getScioDevice().getLastTemperature();
            event.setValue("temp_temp_sensor", lastTemperature.getChipTemperature());
            event.setValue("temp_aptina", lastTemperature.getAptinaTemperature());
            event.setValue("temp_sample", lastTemperature.getObjectTemperature());
            event.setValue("ble_RSSI", getScioDevice().getRemoteRssi());

            if (getScioDevice().getScioInternalBattery() != null) {
                // Percentages are sent as strings, for example a charge of 87 becomes "87%".
                event.setValue("battery_state_of_charge", getScioDevice().getScioInternalBattery().getChargePercent() + "%");
                event.setValue("battery_health_percentage", getScioDevice().getScioInternalBattery().getHealthPercent() + "%");
                event.setValue("battery_state_of_health_status", "" + getScioDevice().getScioInternalBattery().getHealthStatus());
                event.setValue("battery_charging_status", "" + getScioDevice().getScioInternalBattery().getChargingStatus());
            }
        }

        event.setValue("mobile_RSSI", NetworkUtils.getMobileRssi(this));
        event.setValue("mobile_network_type", NetworkUtils.getMobileNetworkType(this));

        // The how-to replay count from clickHandler.
        event.setValue("num_of_calibrate_video_rerun", calibrationReplayCount);

    }

    private void reportAnalyticsFlip(){
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Flip SCiO");
        // isDoneClicked is false unless Done was tapped.
        event.setValue("activated", isDoneClicked?"activated":"not_activated");
        event.setValue("num_of_flip_video_rerun", flipVideoCount);
    }

    private boolean isShowFlipVideo() {
        return getPrefs().isShowCalibrationFlipVideo();
    }

    private void handleAutoCalibrate() {
		// Shows the calibrating page at once. If doCalibrate bails out on missing Bluetooth or
		// connection, nothing is working, so the main page and title are put back.
		if (autoCalibrate) {
			log.d("auto scio requested");
			
			title.setText(R.string.calibrate_calibrating);
			viewSwitcher.setDisplayedChild(CALIBRATING_VIEW);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					doCalibrate();
					if (!isWorking()) {
						title.setText(R.string.calibrate_title);
						viewSwitcher.setDisplayedChild(CALIBRATE_MAIN_VIEW);
					}
				}
			});
			
		}
	}
	
	private void setupUI() {

		btnCalibrate = (Button) viewById(R.id.btnCalibrate);
		
		additionalTop = (LinearLayout) viewById(R.id.additionalTop);

		title = (TextView) viewById(R.id.title);
		
		txtProcessText = (TextView) viewById(R.id.txtProcessText);
		txtProcessText.setVisibility(View.GONE);
		txtProcessText.setText(R.string.calibrate_calibrating);
		
		txtWhy = (LinkableTextView) viewById(R.id.txtWhy);
		txtWhy.setActionText(getString(R.string.why), getResources().getColor(R.color.primary_color), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showWhy();
			}
		});

		calibrateLoader = (ImageView) viewById(R.id.calibrationLoader);
		// calibrationLoader's drawable must be an AnimationDrawable, or this cast fails.
		calibrateAnimation = (AnimationDrawable) calibrateLoader.getDrawable();
		
		viewSwitcher = (ViewFlipper) viewById(R.id.viewSwitcher);
        Animation leftInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation rightOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

		// Page changes slide in from the left and out to the right.
		viewSwitcher.setInAnimation(leftInAnimation);
		viewSwitcher.setOutAnimation(rightOutAnimation);

        // The how-to video is always created and started; its replay button appears only when
        // playback completes.
        howToCalibrateVideo = new ScioVideoView((TextureView) viewById(R.id.video), R.raw.calibrate_white);
        howToCalibrateVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                viewById(R.id.replay_calibrate_video).setVisibility(View.VISIBLE);
            }
        });
		howToCalibrateVideo.start(this);
		
		// The flip video is created only while the preference is on, which is why the lifecycle
		// methods null-check calibrateFlipVideo.
		if (getPrefs().isShowCalibrationFlipVideo()) {
			calibrateFlipVideo = new ScioVideoView((TextureView) viewById(R.id.flipVideo), R.raw.flip_white);
			calibrateFlipVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					viewById(R.id.replay_flip_video).setVisibility(View.VISIBLE);
				}
			});
			calibrateFlipVideo.start(this);
		}

        // Without "allow.back" the title bar is hidden and back is blocked; resetView keeps
        // isBackAllowed at the intent's setting.
        if (!intentAllowBack) {
            getTitleBarView().setVisibility(View.GONE);
            isBackAllowed = false;
        }

        handleCoverText();
	}

    private void handleCoverText() {
        LinkableTextView cover = (LinkableTextView) viewById(R.id.cover);
        cover.setActionText(getString(R.string.calibrate_instructions_cover_link_text),
                getResources().getColor(R.color.primary_color),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the accessories screen, tagging calibration_screen_link as the
                        // analytics source.
                        Intent intent = new Intent(CalibrateActivity.this, AboutAccessoriesActivity.class);
                        intent.putExtra("analytics.from.screen", "calibration_screen_link");
                        getActivity().startActivity(intent);
                    }
                }
        );
    }

	private void activateCalibrationLed(boolean sendToDevice) {

		// always make sure that we update the led state if that it is not active to active 
		if (!getPrefs().isCalibrationLedActive()) {
			getPrefs().setCalibrationLedActive(true);
		}
		
		// The device gets readyForWR only when asked and when a device is attached; onCreate
		// passes false, while handleError and resetView pass true.
		if (sendToDevice && getScioDevice() != null) {
			getScioDevice().readyForWR();			
		}
	}

	@Override
	protected boolean getIgnoreScioSampler() {
		return true;
	}

	@Override
	protected boolean isKeepScreenOn() {
		return true;
	}
	
}
