/*
 * Ties a Bluetooth LE device connection to the activity lifecycle and mirrors its state in the
 * title bar. On create and on each Bluetooth adapter state broadcast it binds a device when
 * Bluetooth is usable and a stored address and token exist, and drops it when Bluetooth goes away;
 * onStop disconnects. Device callbacks arrive through listener fields and are forwarded, mostly
 * via runOnUiThread, to overridable hooks such as onScioConnected, onScioButton and onScioTimeout.
 * While resumed, a self-reposting handler loop re-evaluates the "no device" indicator and asks the
 * device to reconnect. After a connection the firmware is checked once against the server, and an
 * upgrade screen opens when required.
 */
package com.jalvotec.consumer.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.sciosettings.ResetBluetoothActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.factory.ScioDeviceFactory;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.BasePopupWindow;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;
import com.crashlytics.android.Crashlytics;

public class BaseScioAwareActivity extends BaseActivity {

    /**
     * Period of the toolbar loop: each updateToolbarConnection run posts the next one after this
     * delay.
     */
    private static final int UPDATE_TOOLBAR_CONNECTION_LOOP_IN_MILLISECONDS = 2000;
    private static final int SAMPLE_RSSI_LOOP_IN_MILLISECONDS = 2000;
    /**
     * After returning from device selection, the "no device" indicator stays hidden for this long,
     * measured from waitingForConnectionFrom.
     */
    private static final int WAITING_FOR_CONNECTION_TIMEOUT_IN_MILLISECONDS = 8000;
    /**
     * Grace period after resume, measured from getScreenResumeOn, during which a missing
     * connection is not shown.
     */
    private static final int WAITING_FOR_SCREEN_LOADING_TIMEOUT_IN_MILLISECONDS = 2000;

    private Logger log = Logger.getLogger(BaseScioAwareActivity.class.getSimpleName()).setLogLevel(1);

    private boolean isShowNoScio = true;
    /**
     * Zero puts the waiting window far in the past, so no wait applies until a device-selection
     * result sets it.
     */
    private long waitingForConnectionFrom = 0;

    /**
     * Cleared at the end of the first onStart, so only later starts take the
     * disconnect-and-reconnect branch.
     */
    private boolean isStarting = true;
    /**
     * This class only ever sets it to true, on the first successful connection; subclasses can
     * read it.
     */
    protected boolean wasConnected = false;

    /**
     * Read only by the periodic reconnect in updateToolbarConnection; it does not block the
     * initial connect.
     */
    private boolean isAutoReconnectEnabled = true;

    /**
     * Dismissed and cleared both in onPause and once a connection succeeds.
     */
    private MessagePopup noScioMessagePopup;

    /**
     * enables or disables automatic reconnect in case the bluetooth connection dropped
     */
    public void setAutoReconnectEnabled(boolean isAutoReconnectEnabled) {
        this.isAutoReconnectEnabled = isAutoReconnectEnabled;
    }

    /**
     * Null-safe, so it can be called before a device is bound or after disconnect cleared it.
     */
    protected boolean isConnected() {
        return scioDevice != null && scioDevice.isConnected();
    }

    /**
     * Owns the battery sampling loop; emptied by stopSampleRssi and in onPause.
     */
    private Handler handlerScioSampler = new Handler();
    /**
     * Owns the toolbar connection loop; emptied in onPause and restarted by onResume.
     */
    private Handler handlerScioConnected = new Handler();
    /**
     * Cached by onScioConnected and sent to the server by checkFirmware; the check runs only when
     * all three are non-empty.
     */
    private String scioBleId;
    private String scioFileVersions;
    private String scioI2s;

	/**
	 * Device callbacks below are plain forwarders into the overridable handlers, registered on the
	 * device in initializeScioServiceConnection.
	 */
	private ScioDeviceCallback scioButtonClicked = new ScioDeviceCallback() {
		@Override
		public void execute() {
		    onScioButtonPressed();
		}
	};

    private ScioDeviceCallback scioServiceDiscovered = new ScioDeviceCallback() {
        @Override
        public void execute() {
            onScioServicesDiscovered();
        }
    };
    private ScioDeviceCallback scioServiceDiscoverFailed = new ScioDeviceCallback() {
        @Override
        public void execute() {
            onScioServicesDiscoveredFailed();
        }
    };
    private ScioDeviceCallback scioDisconnectedHandler = new ScioDeviceCallback() {
        @Override
        public void execute() {
            onScioDisconnected();
        }
    };

    private ScioDeviceConnectHandler scioDeviceConnectHandler = new ScioDeviceConnectHandler() {
        @Override
        public void onConnected() {
            BaseScioAwareActivity.this.onScioConnected();
        }

        @Override
        public void onConnectFailed() {
            BaseScioAwareActivity.this.onScioConnectFailed();
        }

        @Override
        public void onTimeout() {
           // A connect timeout is handled exactly like a failed connect.
           BaseScioAwareActivity.this.onScioConnectFailed();
        }
    };

    /**
     * Success and error both refresh the low-battery indicator, which reads the device's own
     * battery object rather than the callback argument; timeouts change nothing.
     */
    private ScioInternalDeviceBatteryHandler scioInternalDeviceBatteryHandler = new ScioInternalDeviceBatteryHandler() {
        @Override
        public void onSuccess(ScioInternalBattery scioInternalBattery) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToolbarAlertsDisplay();
                }
            });
        }

        @Override
        public void onError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateToolbarAlertsDisplay();
                }
            });
        }

        @Override
        public void onTimeout() {
        }
    };


    /**
     * Each delayed empty message posted by requestScioTimout carries the request id in what; if
     * not removed first it reaches onScioTimeout with that id.
     */
    private Handler handlerScioTimeout = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            onScioTimeout(msg.what);
            return false;
        }
    });

    /**
     * Any adapter state change re-runs the connect-or-disconnect decision.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBluetoothSupportChanged();
        }
    };

    private IntentFilter bluetoothAdapterChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    /**
	 * @return last connected device or null
	 */
	public ScioInternalDevice getScioDevice() {
		return scioDevice;
	}

    /**
     * With no device bound, no calibration is reported as needed, so the calibrate indicator stays
     * off.
     */
    protected CalibrateStatus isCalibrateNeeded() {
        if (getScioDevice() != null) {
            return getScioDevice().isCalibrationNeeded();
        } else {
            return CalibrateStatus.NO_NEED;
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Connects as early as possible; the later call from onStart is harmless because
        // initializeScioServiceConnection does nothing once a device is bound.
        handleBluetoothSupportChanged();
	}

    private void verifyCalibration() {
        // A false flag means calibration started but was never confirmed; stored calibration data
        // is wiped and the flag reset so this happens once.
        if (!getPrefs().isCalibrationVerified()) {
            //calibration did not complete. clear saved calibration data
            LogglyProvider.d("calibration did not complete. clearing calibration data.");
            new ScioDevicePreferences(this).storeCalibrationData(null);
            getPrefs().setCalibrationVerified(true);
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterReceiver in onStop so the receiver is registered only between
		// start and stop.
		registerReceiver(bluetoothReceiver, bluetoothAdapterChanged);

        // On a restart with a bound device the GATT link is torn down and rebuilt;
        // initializeScioServiceConnection then does nothing because the device field is set.
        if (scioDevice != null && !isStarting) {
            log.d("activity start - reconnect to gatt");
            scioDevice.disconnect();
            scioDevice.connect(scioDeviceConnectHandler);
            initializeScioServiceConnection();
        } else {
            //activity start but no scio. try to connect again
            if (hasBT()) {
                log.d("not connected to scio - have bluetooth - will try to connect");
                initializeScioServiceConnection();
            }
        }

        isStarting = false;
	}

	@Override
	protected void onResume() {

        super.onResume();
        // Runs before the indicators are drawn so a wiped calibration is reflected in them.
        verifyCalibration();


        // Hidden first; updateToolbarConnection right after decides the real value, and the resume
        // grace period keeps it hidden for two seconds.
        getTitleBarView().showNoScio(false);

        updateToolbarAlertsDisplay();
        // Starts the self-reposting loop that onPause stops.
        updateToolbarConnection();

        if (!getIgnoreScioSampler()) {
            // Only a single battery read; the repeating sampling loop starts only through
            // samplegScioBattery(-1).
            runScioSampler();
        }

        if (!isConnected() && hasBT()) {
            onScioNotConnected();
        }

	}

    /**
     * Empty hook run on resume when Bluetooth is usable but no device is connected.
     */
    protected void onScioNotConnected() {

    }

    @Override
	protected void onPause() {
		super.onPause();

        // Stops both loops so nothing posts while paused.
        handlerScioSampler.removeCallbacksAndMessages(null);;
        handlerScioConnected.removeCallbacksAndMessages(null);;

        if (noScioMessagePopup != null && noScioMessagePopup.isShowing()) {
            noScioMessagePopup.dismiss();
            noScioMessagePopup = null;
        }

	}

	@Override
	protected void onStop() {
		super.onStop();

        // Drops pending timeouts so onScioTimeout cannot fire after the activity stopped.
        clearScioTimoutAll();

		unregisterReceiver(bluetoothReceiver);

		// Nulls the device so the next start or Bluetooth change binds a fresh one.
		disconnect();
    }



	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		log.d("on activity result");

        // Every returning result retries the connection; it is a no-op when a device is bound or
        // no address or token is stored.
        initializeScioServiceConnection();

        // Per the log messages, 1003 is the Bluetooth request result and 1006 the return from
        // device selection; neither is passed to super.
        if (requestCode == 1003) {
            log.d("on activity result req bluetooth");
			handleBluetoothSupportChanged();
        } else if (requestCode == 1006) {
            log.d("return from select device activity");
            if (hasTitleBar() && resultCode == Activity.RESULT_OK) {
                log.d("has title bar and result ok");
                getTitleBarView().showNoScio(false);
                // Opens the waiting window: a loop run two seconds later computes 2000 < 8000 and
                // keeps the indicator hidden, while a run after eight seconds shows it if still
                // not connected.
                waitingForConnectionFrom = System.currentTimeMillis();

            } else if (hasTitleBar() && getPrefs().getBTDeviceAddress() != null) {
                log.d("has title bar and already connected to device");
                getTitleBarView().showNoScio(false);
                waitingForConnectionFrom = System.currentTimeMillis();
            }

        } else {
        	// other activity - call to super
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	/**
	 * Only the two sentinels act: -2 stops the sampling loop, -1 starts it, and every other value
	 * is ignored.
	 */
	public void samplegScioBattery(int batteryPercentage) {
		// -2 stops the rssi sampling loop, -1 starts it
		if (batteryPercentage == -2) {
			stopSampleRssi();
		} else if (batteryPercentage == -1) {
			startSampleRssi();
		}
	}

    public void onScioConnected() {
        log.d("on scio connected");

        // Set before anything else so subclasses reading it in later hooks see the connection.
        wasConnected = true;

        if (scioDevice != null) {
            // save the scio ids
            scioBleId = scioDevice.getBleId();
            scioFileVersions = scioDevice.getFirmwareFileVersions();
            scioI2s = scioDevice.getImage2SpecTag();

            // read rssi
            scioDevice.readRemoteRssi();
        }

        isShowNoScio = true;

        //update scio calibration thresholds
        updateScioDeviceCalibrationLimits();

        // store the device details in the preferences
        handleAutoConnect();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTitleBarView().showNoScio(false).showNeedCalibrate(true, isCalibrateNeeded() != CalibrateStatus.NO_NEED);
                updateToolbarAlertsDisplay();

                ScioInternalDevice device = getScioDevice();
                if (device != null && isSetReadyForWhiteReference() && getPrefs().isCalibrationLedActive()) {
                    if (device.isCalibrationNeeded() != CalibrateStatus.NO_NEED) {
                        device.readyForWR();
                    }
                }
                BasePopupWindow.broadcastDismiss(BaseScioAwareActivity.this, "scioconnected");

                if (noScioMessagePopup != null && noScioMessagePopup.isShowing()) {
                    noScioMessagePopup.dismiss();
                    noScioMessagePopup = null;
                }
            }
        });

        // check firmware
        if (isValidateFirmware() && !StringUtils.isEmpty(scioBleId) && !StringUtils.isEmpty(scioFileVersions) && !StringUtils.isEmpty(scioI2s)) {
            if (!getPrefs().isFirmwareUpgradeChecked()) {
                checkFirmware();
            } else if (getPrefs().isFirmwareUpgradeRequired()) {
                startActivity(new Intent(this, FirmwareUpgradeActivity.class));
            }
        }
    }


    /**
     * Shows loading and clears it after a model arrives or an error dialog is dismissed; a
     * dismissed error dialog retries by calling this method again, while the errors dialog and a
     * response with no model both end the activity.
     */
    private void checkFirmware() {
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.error_scio_failed_to_connect)) {
            @Override
            protected BaseServerResponse<FirmwareUpgradeModel> doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                return serverAPI.getFirmwareUpgrade(getApplicationContext(), scioBleId, scioFileVersions, scioI2s);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (response.getModel() == null) {
                    // on success no model - show error message
                    ErrorUtils.showGeneralError(BaseScioAwareActivity.this, getString(R.string.error_scio_failed_to_connect), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    FirmwareUpgradeModel model = response.getModel();
                    // The model's files and its upgrade flag are stored before the checked flag,
                    // so onScioConnected's later branch reads a complete state.
                    getPrefs().storeFirmwareFiles(model);
                    getPrefs().setFirmwareUpgradeRequired(model.isNeedUpgrade());
                    getPrefs().setFirmwareUpgradeChecked(true);
                    if (model.isNeedUpgrade()) {
                        startActivity(new Intent(BaseScioAwareActivity.this, FirmwareUpgradeActivity.class));
                    }
                    showLoading(false);
                }
            }

            @Override
            protected void onErrorDialogDismissed() {
                super.onErrorDialogDismissed();
                showLoading(false);
                checkFirmware();
            }

            @Override
            protected void onErrorsDialogDismissed() {
                // close the activity on error
                finish();
            }
        });
    }

    /**
     * The null test and the call both go through the same scioDevice field.
     */
    private void updateScioDeviceCalibrationLimits() {
        if (getScioDevice() != null) {
            scioDevice.updateCalibrationLimits(getPrefs().getToken());
        }
    }

    /**
     * On a background thread, writes only non-empty values, so a device reporting a blank id never
     * erases the one stored earlier.
     */
    private void handleAutoConnect() {

        final Prefs prefs = getPrefs();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ScioInternalDevice device = scioDevice;
                if (device != null) {
                    String scioId = device.getId();
                    String bleId = device.getBleId();
                    String i2s = device.getImage2SpecTag();
                    String firmware_file_version = device.getFirmwareFileVersions();
                    if (!StringUtils.isEmpty(scioId)) {
                        prefs.setSCiOId(scioId);
                    }
                    if (!StringUtils.isEmpty(bleId)) {
                        prefs.setDeviceBleId(bleId);
                    }

                    if (!StringUtils.isEmpty(i2s)) {
                        prefs.setDeviceI2STag(i2s);
                    }
                    if (!StringUtils.isEmpty(firmware_file_version)) {
                        prefs.setDeviceFirmwareFileVersion(firmware_file_version);
                    }
                }
            }
        }).start();
    }

    public void onScioConnectFailed() {
        log.d("on scio connect failed");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The battery level is unknown without a link, so the low-battery indicator is
                // hidden while the no-device one shows.
                getTitleBarView().showNoScio(true).showNoBat(false);
            }
        });

    }

    public void onScioDisconnected() {
        log.d("on scio disconnected");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                getTitleBarView().showNoScio(true).showNoBat(false);
            }
        });

	}

    public void onScioServicesDiscovered() {
        log.d("on scio service discovered");
        // Button events are subscribed only once services are discovered; presses then arrive
        // through scioButtonClicked.
        scioDevice.connectToScioButton(true);

    }

    public void onScioServicesDiscoveredFailed() {
        log.d("on scio service discovered failed");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getTitleBarView().showNoScio(true).showNoBat(false);
            }
        });
    }

    /**
     * Empty hook run on the UI thread for each device button press.
     */
    public void onScioButton() {
        log.d("on scio button pressed");
    }



    /**
     * if scio times out
     *
     * @return returns the popup that is set to user and can be customized for this error
     */
    protected MessagePopup showScioTimeout() {
        log.e("on scio timeout");
        // The service is destroyed before the active check, so it is torn down even when null is
        // returned for an inactive activity.
        SCiOBLeService.destroy(this);

        if (!isActivityActive()) {
            return null;
        }

        SoundUtils.getInstance().playErrorSound(this);

        MessagePopup errorPopup = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getBaseView());
        errorPopup.setTitle(R.string.error_title_scio_comm_error)
                .setMessage(R.string.error_scio_timeout);

        // timeout - add link to troubleshoot
        errorPopup.activateActionInMessage(getString(R.string.error_scio_timeout_link), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if clicked on link - open the bluetooth reset screen
                startActivity(new Intent(BaseScioAwareActivity.this, ResetBluetoothActivity.class));
            }
        });

        errorPopup.show();
        // Clears the working state, which lets the battery sampler read again.
        setWorking(false);
        showLoading(false);

        return errorPopup;
    }

    protected boolean requestScioTimout(int requestId) {
        log.d("request scio timeout for requestid: " + requestId);
        // Defaults to a 30 second timeout.
        return requestScioTimout(requestId, 30000L);
    }

    protected boolean requestScioTimout(int requestId, long millis) {
        log.d("request scio timeout for requestid: " + requestId);

        // Returns the Handler's result; posting the same id twice schedules two messages, and
        // clearScioTimout removes every message with that id.
        return handlerScioTimeout.sendEmptyMessageDelayed(requestId, millis);
    }
    protected void clearScioTimout(int requestId) {
        log.d("clear scio timeout for requestid: " + requestId);
        handlerScioTimeout.removeMessages(requestId);
    }

    protected void clearScioTimoutAll() {
        log.d("clear scio timeout for all");

        handlerScioTimeout.removeCallbacksAndMessages(null);
    }

    /**
     * called when a requested scio timeout expires
     *
     * @param requestId id of the request that timed out
     */
    protected void onScioTimeout(int requestId) {
        log.d("default on scio timeout for request id: " + requestId);

    }

    /**
     * disconnect from scio service
     */
    protected void disconnect() {

        // Nulled after disconnecting so initializeScioServiceConnection can bind a new device next
        // time.
        if (scioDevice != null) {
            log.d("disconnect from scio service");
            scioDevice.disconnect();
            scioDevice = null;
        }
    }

    protected boolean hasBT() {
        // Bluetooth counts as usable only when the support check reports ALL_GOOD.
        return BLEUtils.isSupported(this) == BLEUtils.SupportStatus.ALL_GOOD;
    }


    /**
     * The one device shared by the callbacks, loops and background threads; assigned only in
     * initializeScioServiceConnection and cleared only in disconnect.
     */
    private ScioInternalDevice scioDevice;

	protected void updateCalibrationThresholds() {
		
		// update calibration limits on a background thread
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
                    final ScioInternalDevice device = BaseScioAwareActivity.this.getScioDevice();
                    if (device != null) {
                        device.updateCalibrationLimits(BaseScioAwareActivity.this.getPrefs().getToken());
                    }
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		}).start();
	}
	
	/**
	 * Forwards the press to onScioButton on the UI thread.
	 */
	private final void onScioButtonPressed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseScioAwareActivity.this.onScioButton();
            }
        });

        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Button Pressed");
        event.setValue("short_click", getAnalyticsScreenName());
        event.setValue("screen_name", getAnalyticsScreenName());
    }

    /**
     * bluetooth status was changed, connect or disconnect from scio
     */
	private void handleBluetoothSupportChanged() {
        log.d("handle bluetooth support change");

        if (hasBT()) {
			// connect to scio device if bluetooth is turned on
			initializeScioServiceConnection();
		} else {
			// bluetooth is now off
			disconnect();

			// The indicators are touched only when the screen has a title bar.
			if (hasTitleBar()) {
				getTitleBarView().showNoScio(true).showNoBat(false);
			}
		}
	}

	/**
	 * connect to scio device if bluetooth is on
	 */
	private void initializeScioServiceConnection() {

		String address = getPrefs().getBTDeviceAddress();

		// bind only if there is no device yet
        if (address != null && scioDevice == null && getPrefs().hasToken()) {
            log.d("initialize scio service connect - bind");
            scioDevice = ScioDeviceFactory.getScioDevice(this, address);

			scioDevice.setButtonPressedCallback(scioButtonClicked);

            scioDevice.setScioDisconnectCallback(scioDisconnectedHandler);
            scioDevice.setScioServicesDiscoveredCallback(scioServiceDiscovered);
            scioDevice.setScioServicesDiscoveredFailedCallback(scioServiceDiscoverFailed);

			// The device's own reconnect on disconnect is turned off; reconnects come from the
			// toolbar loop instead, gated by isAutoReconnectEnabled.
			scioDevice.disableAutoConnectOnDisconnect();
            scioDevice.setDisableGradient(false);

            scioDevice.connect(scioDeviceConnectHandler);
        } else {
            log.d("initialize scio service connect - do nothing");
        }
	}
	
	
	private void updateToolbarAlertsDisplay() {

        // Only a positive charge is shown, so 0 or a negative reading leaves the indicator as it
        // was.
        if (isConnected() && hasTitleBar() && scioDevice.getScioInternalBattery().getChargePercent() > 0) {
            // update the display
            getTitleBarView().post(new Runnable() {
                @Override
                public void run() {

                    // Checked again because the posted runnable may run after disconnect cleared
                    // the device; a charge of 14 shows the low-battery indicator, 15 does not.
                    if (scioDevice != null) {
                        getTitleBarView().showNoBat(scioDevice.getScioInternalBattery().getChargePercent() < 15);
                    }
                }
            });
        }
    }

    private void updateToolbarConnection() {

        boolean isConnected = isConnected();
        // With waitingForConnectionFrom at zero the difference is huge, so this is false until a
        // device-selection result sets it.
        boolean isWaitingForConnect = System.currentTimeMillis() - waitingForConnectionFrom < WAITING_FOR_CONNECTION_TIMEOUT_IN_MILLISECONDS;
        boolean isJustEnterScreen = System.currentTimeMillis() - getScreenResumeOn() < WAITING_FOR_SCREEN_LOADING_TIMEOUT_IN_MILLISECONDS;

        // if no scio - check if we are waiting for connection
        boolean newNoScio = !isConnected && !isWaitingForConnect && !isJustEnterScreen;

        log.d("update toolbar connection isConnected = " + isConnected + ", isWaitingForConnect = " + isWaitingForConnect + ", isJustEnterScreen = " + isJustEnterScreen + ", noScio = " + newNoScio);
        // update the display
        getTitleBarView().showNoScio(newNoScio);

        if (newNoScio) {
            getTitleBarView().showNoBat(false);
        }

        if (!isConnected && isActivityActive() && hasBT()) {
            // check if the scio device is trying to reconnect
            log.d("Not connected. activity active, not waiting for connection. trying to reconnect...");
            // Reconnects only when a device exists, it is not already waiting for a connection,
            // and auto reconnect is enabled.
            if (scioDevice != null && !scioDevice.isWaitingForConnection() && isAutoReconnectEnabled) {
                log.d("call to reconnect");
                scioDevice.reconnect();
            } else {

                log.d("Not trying to reconnect. scio device: " + (scioDevice != null) + ", is activity active:" + isActivityActive() + ", isWaitingForConnect flag: " + isWaitingForConnect + ", scio device is waiting for connection: " + (scioDevice != null && scioDevice.isWaitingForConnection()) + ", bt status: " + BLEUtils.isSupported(this).name());

            }
        } else {
            log.d("Not trying to reconnect. is connected: " + isConnected + ", isActivityActive: " + isActivityActive() + ", has BT:" + hasBT() + ", bt status: " + BLEUtils.isSupported(this).name());
        }

        // Always reschedules, so the loop keeps running until onPause empties the handler; each
        // resume starts exactly one chain.
        startUpdateToolbarConnectionLoop();
    }

    private void startUpdateToolbarConnectionLoop() {
        handlerScioConnected.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateToolbarConnection();
            }
        }, UPDATE_TOOLBAR_CONNECTION_LOOP_IN_MILLISECONDS);
    }

    private void runScioSampler() {
        // Skips the read while not connected or while the activity reports it is working.
        if (!isConnected() || isWorking()) {
            return;
        }

        scioDevice.readBattery(scioInternalDeviceBatteryHandler);
    }

    /**
	 * stops the sampling loop.
	 */
	private void stopSampleRssi() {
		log.d("stop sample rssi");
		handlerScioSampler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * reads the device battery and schedules the next sample.
	 */
	private void startSampleRssi() {
		// Reads the battery only when connected and idle, but always schedules the next call, so
		// the loop runs on while disconnected until stopSampleRssi or onPause.
		if (isConnected() && !isWorking() && scioDevice != null) {
			log.d("update rssi");
            scioDevice.readBattery(scioInternalDeviceBatteryHandler);
		}
		
		startSampleRssiLoop();
	}

	private void startSampleRssiLoop() {
		handlerScioSampler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startSampleRssi();
			}
		}, SAMPLE_RSSI_LOOP_IN_MILLISECONDS);
	}

    /**
     * Subclasses return true to skip the battery read on resume.
     */
    protected boolean getIgnoreScioSampler() {
        return false;
    }

    /**
     * Subclasses return false to stop onScioConnected from sending readyForWR.
     */
    protected boolean isSetReadyForWhiteReference() {
        return true;
    }

    /**
     * Subclasses return false to skip the firmware check after connecting.
     */
    protected boolean isValidateFirmware() {
        return true;
    }

}
