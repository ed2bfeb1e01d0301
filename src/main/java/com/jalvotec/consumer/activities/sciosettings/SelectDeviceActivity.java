/*
 * Lets the user pick a SCiO device over Bluetooth LE, pair with it and switch the app to it. A BLE
 * scan runs in repeating 5-second windows on the shared handler and lists devices whose names
 * start with "SCiO". A tap disconnects the current device, waits for the BLE service to stop, then
 * connects to the chosen one. Its details are saved to prefs, accessory serials and version are
 * fetched on background threads, and the firmware is checked with the server before the
 * device-changed screen opens. A receiver registered in onStart and removed in onStop follows
 * adapter on and off changes and stops or restarts the scanning.
 */
package com.jalvotec.consumer.activities.sciosettings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.DeviceAccessoriesModel;
import com.jalvotec.common.model.ScioVersionModel;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.FirmwareUpgradeActivity;
import com.jalvotec.consumer.activities.ScioNotListedActivity;
import com.jalvotec.consumer.adapters.LeDevicesListAdapter;
import com.jalvotec.consumer.adapters.SCiOBluetoothDevice;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.factory.ScioDeviceFactory;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.widgets.ViewUtils;

public class SelectDeviceActivity extends BaseScioAwareActivity {

    private final static Logger log = Logger.getLogger(SelectDeviceActivity.class).setLogLevel(1);

    private boolean isScanning;
    private Handler handler;
    /**
     * Pending posts on the shared handler; scanLeDevice removes both before it schedules anything,
     * so at most one stop timer is pending at a time.
     */
    private Runnable scanStopRunnable, scanStartRunnable;
    private Prefs prefs;
    private ListView list;
    private LeDevicesListAdapter leDeviceListAdapter;
    /**
     * Length of one scan window in milliseconds; when a restarting scan reaches it, the scan is
     * stopped and started again at once.
     */
    private static final long SCAN_PERIOD = 5000;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Adapter state broadcasts; registered for bluetoothReceiver in onStart and removed in onStop.
     */
    private IntentFilter bluetoothAdapterChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    private WorkingView workingView;
    private View scioNotConnected, scioConnected, availableDevices;
    private LinearLayout additionalTop;


    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.d("on receive");
            // A missing extra yields -1, which matches none of the states
            // handleBluetoothSupportChanged checks, so such a broadcast changes nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
            handleBluetoothSupportChanged(state);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

            // Concatenating with "" turns a null device name into the text "null", so startsWith
            // below cannot throw and such devices are skipped as non-SCiO.
            String name = "" + device.getName();

            if (!name.startsWith("SCiO")) {
                log.d("found device - not scio: " + name + ", " + device.getAddress());
                return;
            }

            log.d("found scio device: " + name + ", " + device.getAddress() + ", " + rssi);

            // The list adapter is only touched on the UI thread; the scan result is wrapped and
            // handed over there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SCiOBluetoothDevice scioBluetoothDevice = new SCiOBluetoothDevice();
                    scioBluetoothDevice.setDevice(device);
                    scioBluetoothDevice.setAddress(device.getAddress());
                    scioBluetoothDevice.setRssi(rssi);
                    leDeviceListAdapter.addDevice(scioBluetoothDevice);
                    leDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_select_device);

        additionalTop = viewById(R.id.additionalTop);

        scioNotConnected = viewById(R.id.notConnected);
        scioConnected = viewById(R.id.connected);
        availableDevices = viewById(R.id.availableDevices);

        workingView = viewById(R.id.workingView);
        workingView.reset(WorkingView.CycleColor.LIGHT);
        workingView.startAnimation();

        list = viewById(R.id.list);
        // The empty header takes list position 0, so every device row is one position lower in the
        // adapter, hence position - 1 below.
        list.addHeaderView(new View(this));
        leDeviceListAdapter = new LeDevicesListAdapter(this);

        getTitleBarView().showCalibrate(false).setBackEnabled(true).showNoScio(false).showNoBat(false);

        prefs = getPrefs();

        list.setAdapter(leDeviceListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                log.d("item clicked");
                showLoading(true);
                // Stops the scan without restarting it and drops any pending scan timers before
                // pairing begins.
                scanLeDevice(false,false);
                final SCiOBluetoothDevice scioBluetoothDevice = leDeviceListAdapter.getDevice(position - 1);

                if (scioBluetoothDevice == null) {
                    log.e("scio device null");
                    showErrorDeviceNotConnected();
                    return;
                }

                // Tapping the device that is already stored in prefs ends the screen with
                // RESULT_OK and skips the reconnect.
                if (scioBluetoothDevice.getAddress().equals(prefs.getBTDeviceAddress())) {
                    log.d("same device. nothing to do");
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                requestScioTimout(1, 45000);

                setAutoReconnectEnabled(false);

                // disconnect from current scio
                if (getScioDevice() != null){
                    getScioDevice().disconnect(true);
                }

                // wait a second, then connect once the service is down
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        continueWhenServiceIsDown(new Runnable() {
                            @Override
                            public void run() {
                                connectToScio(scioBluetoothDevice);
                            }
                        },50);
                    }
                },1000);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasBT()) {
            // With Bluetooth present, the error banner is cleared and the adapter is refreshed
            // before the panels are rebuilt.
            ScioConnectionUtils.resetErrorView(this, additionalTop);
            bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
            updateUI();
        } else {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, prefs.getBTDeviceName());
        }
    }

    /**
     * The two conditions are complementary. If a stored address or name is missing, the device
     * list is shown and a delayed scan is queued. Otherwise the connected or not-connected panel
     * is shown, depending on isConnected, and both name labels get the stored name.
     */
    private void updateUI() {

        if (StringUtils.isEmpty(prefs.getBTDeviceAddress()) || StringUtils.isEmpty(prefs.getBTDeviceName())) {
            showAvailableDevices();
        }

        if (!StringUtils.isEmpty(prefs.getBTDeviceAddress()) && !StringUtils.isEmpty(prefs.getBTDeviceName())) {
            if (isConnected()) {
                scioConnected.setVisibility(View.VISIBLE);
                workingView.setVisibility(View.GONE);
                workingView.stopAnimation();
            } else {
                scioNotConnected.setVisibility(View.VISIBLE);
                workingView.setVisibility(View.VISIBLE);
                workingView.startAnimation();
            }
            TextView view = viewById(R.id.scioNameConnected);
            view.setText(prefs.getBTDeviceName());

            view = viewById(R.id.scioNameNotConnected);
            view.setText(prefs.getBTDeviceName());
        }
    }

    /**
     * Shows the connected panel and hides the list. scanLeDevice(false, false) also removes the
     * pending stop and delayed start, so scanning does not resume by itself.
     */
    @Override
    public void onScioConnected() {
        super.onScioConnected();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scioNotConnected.setVisibility(View.GONE);
                scioConnected.setVisibility(View.VISIBLE);
                workingView.setVisibility(View.GONE);
                ViewUtils.setVisibility(View.VISIBLE, viewById(R.id.turnOff), viewById(R.id.connectOtherConnected), viewById(R.id.connectOtherNotConnected));
                availableDevices.setVisibility(View.GONE);
                // Once a device reports connected or disconnected, the list is hidden and scanning
                // stops for good. Any pending scan start and stop timers are cleared too.
                scanLeDevice(false, false);
            }
        });
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scioNotConnected.setVisibility(View.VISIBLE);
                scioConnected.setVisibility(View.GONE);
                workingView.setVisibility(View.VISIBLE);
                workingView.startAnimation();
                ViewUtils.setVisibility(View.VISIBLE, viewById(R.id.turnOff), viewById(R.id.connectOtherConnected), viewById(R.id.connectOtherNotConnected));
                availableDevices.setVisibility(View.GONE);
                scanLeDevice(false, false);
            }
        });
    }

    /**
     * The device being paired on this screen, separate from the base class's getScioDevice(). Set
     * in connectToScio, read through handleConnectionCompleted, and cleared on timeout.
     */
    private ScioInternalDevice scioDevice;
    /**
     * Copies taken at pairing time; checkFirmware sends them to the server, and a firmware check
     * is made only when all three are non-empty.
     */
    private String scioBleId, scioI2s, scioFileVersions;

    /**
     * Both a failed connect and a timeout lead to the same not-connected error popup; only
     * onConnected moves on to saving the device.
     */
    private void connectToScio(final SCiOBluetoothDevice scioBluetoothDevice) {

        scioDevice = ScioDeviceFactory.getScioDevice(this, scioBluetoothDevice.getAddress());

        scioDevice.connect(new ScioDeviceConnectHandler() {
            @Override
            public void onConnected() {
                handleSuccessfulConnection(scioBluetoothDevice);
            }

            @Override
            public void onConnectFailed() {
                showErrorDeviceNotConnected();
            }

            @Override
            public void onTimeout() {
                showErrorDeviceNotConnected();
            }
        });
    }

    private void handleSuccessfulConnection(SCiOBluetoothDevice bluetoothDevice) {

        // A connected device that reports no id is treated as a failed connection, and nothing is
        // written to prefs.
        if (StringUtils.isEmpty(scioDevice.getId())) {
            showErrorDeviceNotConnected();
            return;
        }

        // Old device details are cleared from prefs and the service cache before the new values
        // are written, so fields from the previous device are not left behind.
        prefs.clearDeviceInfo();
        SCiOBLeService.clearDeviceInfoCache();
        scioDevice.updateCalibrationLimits(prefs.getToken());

        scioBleId = scioDevice.getBleId();
        scioI2s = scioDevice.getImage2SpecTag();
        scioFileVersions = scioDevice.getFirmwareFileVersions();

        prefs.setSCiOId(scioDevice.getId());
        prefs.setDeviceFirmwareFileVersion(scioDevice.getFirmwareFileVersions());
        prefs.setDeviceI2STag(scioDevice.getImage2SpecTag());
        prefs.setDeviceBleId(scioDevice.getBleId());
        prefs.setDeviceFirmwareVersion(scioDevice.getFirmwareVersion());

        prefs.setBTDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress());
        // Both background fetches run after setSCiOId above; fetchSCiOVersion reads the id back
        // from prefs, so it must stay after that write.
        getDeviceSerial(scioDevice.getId());

        fetchSCiOVersion();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The pairing connection is closed once the details are saved. The firmware check
                // runs only if all three values it queries with are present; otherwise pairing
                // finishes directly.
                scioDevice.disconnect();
                SoundUtils.getInstance().playDevicePairedSound(getApplicationContext());

                if (!StringUtils.isEmpty(scioBleId) && !StringUtils.isEmpty(scioFileVersions) && !StringUtils.isEmpty(scioI2s))
                    checkFirmware();
                else
                    handleConnectionCompleted();
            }
        });
    }

    /**
     * Runs on its own thread and ignores failed responses. Only non-empty serials are written, so
     * a blank field in the reply keeps whatever value prefs already hold.
     */
    private void getDeviceSerial(final String deviceId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // save accessories
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse<DeviceAccessoriesModel> serverResponse = serverAPI.getAccessoriesSerial(getApplicationContext(), deviceId);
                if (serverResponse.isSuccess()) {
                    DeviceAccessoriesModel serial = serverResponse.getModel();
                    if (!StringUtils.isEmpty(serial.getCoverSerialNumber()))  getPrefs().setAccessoriesCover(serial.getCoverSerialNumber());
                    if (!StringUtils.isEmpty(serial.getSolidHolderSerialNumber()))  getPrefs().setAccessoriesSolidHolder(serial.getSolidHolderSerialNumber());
                    if (!StringUtils.isEmpty(serial.getDeviceSerialNumber()))  getPrefs().setAccessoriesDevice(serial.getDeviceSerialNumber());
                }
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop. The adapter is fetched here only if onResume
        // has not set it yet.
        registerReceiver(bluetoothReceiver, bluetoothAdapterChanged);

        if (bluetoothAdapter == null && hasBT())
            bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
    }

    /**
     * Shows the list, then starts a restarting scan after 500 ms. The runnable is kept in
     * scanStartRunnable so scanLeDevice can cancel it if a scan is stopped or started before it
     * fires.
     */
    private void showAvailableDevices() {
        availableDevices.setVisibility(View.VISIBLE);
        workingView.setVisibility(View.VISIBLE);
        workingView.startAnimation();
        scanStartRunnable = new Runnable() {
            @Override
            public void run() {
                scanLeDevice(true, true);
                showLoading(false);
            }
        };
        handler.postDelayed(scanStartRunnable, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.d("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bluetoothReceiver);
        // Stops the scan without restart and removes its timers, so nothing keeps scanning while
        // the screen is hidden.
        scanLeDevice(false, false);
        log.d("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
    }

    @Override
    public void onScioServicesDiscoveredFailed() {
        super.onScioServicesDiscoveredFailed();
        getTitleBarView().showNoScio(false);
    }

    @Override
    public void onScioServicesDiscovered() {
        super.onScioServicesDiscovered();
        getTitleBarView().showNoScio(false);
    }

    @Override
    public void clickHandler(View v) {
        // Both "connect other" buttons hide all three action buttons and reopen the device list
        // with a new scan.
        switch (v.getId()) {
            case R.id.connectOtherConnected:
            case R.id.connectOtherNotConnected:
                ViewUtils.setVisibility(View.GONE, viewById(R.id.turnOff), viewById(R.id.connectOtherConnected), viewById(R.id.connectOtherNotConnected));
                showAvailableDevices();
                break;
            case R.id.reset_bluetooth:
                performResetBluetooth();
                break;
            case R.id.scioNotListed:
                startActivity(new Intent(this, ScioNotListedActivity.class));
                break;
            default:
                super.clickHandler(v);
                break;
        }
    }


    /**
     * Called from connect callbacks as well as the UI; the popup and loading change are posted to
     * the UI thread.
     */
    private void showErrorDeviceNotConnected() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScioError(R.string.error_device_not_connected_message);
                showLoading(false);
            }
        });
    }

    private void continueWhenServiceIsDown(final Runnable runnable, final int numberOfRetries) {
        // Runs the continuation once the service is no longer running or the retries are used up
        // (count below zero). Otherwise it stops the service and checks again one second later
        // with one fewer retry. For example, a count of 2 allows checks at 2, 1 and 0, then runs
        // at -1.
        if (!AppUtils.isAppServiceRunning(this, SCiOBLeService.class) || numberOfRetries < 0) {
            log.d("continue when service is down - service is down");
            runnable.run();
            return;
        }

        log.d("continue when service is down - service is up. trying " + numberOfRetries + " more times.");

        SCiOBLeService.destroy(SelectDeviceActivity.this);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                continueWhenServiceIsDown(runnable, numberOfRetries - 1);
            }
        }, 1000);
    }

    private void scanLeDevice(final boolean enable, final boolean isRestartScan) {

        log.d("scanLeDevices enable: " + enable);

        // Without an adapter nothing is started or stopped, and the pending timers are left as
        // they are.
        if (bluetoothAdapter == null) {
            log.w("btnAdapter is null");
            return;
        }

        // This clears the previous stop timer and the delayed scan start from
        // showAvailableDevices. Other posts on the shared handler are kept.
        if (scanStopRunnable != null)
            handler.removeCallbacks(scanStopRunnable);
        if (scanStartRunnable != null)
            handler.removeCallbacks(scanStartRunnable);

        // A scan started with isRestartScan true cycles like this. Scanning starts at t=0. At 5000
        // ms the stop runnable calls scanLeDevice(false, true), which stops the scan and starts it
        // again with a new stop at 10000 ms. A call with (false, false) ends the cycle, because
        // the pending stop is removed and no restart follows.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            scanStopRunnable = new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false, isRestartScan);
                }
            };
            handler.postDelayed(scanStopRunnable, SCAN_PERIOD);

            isScanning = true;
            bluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            isScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);

            // The restart happens only while the activity is active, so a cycle that reaches its
            // stop after the screen is gone ends there.
            if (isRestartScan && isActivityActive())
                scanLeDevice(true, isRestartScan);
        }
    }

    /**
     * When the activity is not active, it returns before the popup and also before working and
     * loading are reset.
     */
    private void showScioError(int message) {
        log.e("on scio timeout");

        if (!isActivityActive())
            return;

        MessagePopup popup = new MessagePopup(SelectDeviceActivity.this, MessagePopup.Type.ERROR, getBaseView());
        popup.setTitle(R.string.error_title_scio_comm_error).setMessage(message);
        popup.show();

        setWorking(false);
        showLoading(false);
    }

    /**
     * Only the four adapter states are handled; any other value, such as -1 for a missing extra,
     * is ignored.
     */
    private void handleBluetoothSupportChanged(int state) {
        log.d("handle bluetooth support change state: " + state);

        if (state == BluetoothAdapter.STATE_TURNING_ON) {
            log.d("turning on bluetooth");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScioConnectionUtils.resetErrorView(SelectDeviceActivity.this, additionalTop);
                    showLoading(false);
                }
            });
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            log.d("turning off bluetooth");
        } else if (state == BluetoothAdapter.STATE_OFF) {
            log.d("enable bluetooth");
            // Scanning is stopped before the adapter is set to null, because scanLeDevice returns
            // early on a null adapter and could no longer stop the scan.
            scanLeDevice(false, false);
            bluetoothAdapter = null;
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, prefs.getBTDeviceName(), new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The loading view is shown from this callback only if Bluetooth is
                            // still unavailable when it runs.
                            if (!hasBT()) {
                                showLoading(true);
                            }
                        }
                    });
                }
            });
        } else if (state == BluetoothAdapter.STATE_ON) {
            log.d("bluetooth restarted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScioConnectionUtils.resetErrorView(SelectDeviceActivity.this, additionalTop);
                    updateUI();
                    showLoading(false);
                }
            });
            // The adapter was cleared when Bluetooth went off, so it is fetched again before the
            // restarting scan cycle begins.
            if (hasBT()) {
                bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
                scanLeDevice(true, true);
            }
        }
    }

    private void performResetBluetooth(){
        startActivity(new Intent(this, ResetBluetoothActivity.class));
    }

    @Override
    protected void onScioTimeout(int reason) {
        // Closes and forgets the device being paired so that later steps do not use a timed-out
        // connection, then shows the timeout message.
        super.onScioTimeout(reason);

        if (scioDevice != null){
            scioDevice.disconnect();
            scioDevice = null;
        }

        showScioTimeout();
    }

    /**
     * Asks the server about a firmware upgrade with the BLE id, file versions and image tag saved
     * at pairing. A reply with no model shows a general error whose button closes the screen.
     * Otherwise the firmware files and the upgrade flags are stored, and either the upgrade screen
     * opens under request code 224 or pairing finishes.
     */
    private void checkFirmware(){
        showLoading(true);

        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.error_scio_failed_to_connect)) {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).getFirmwareUpgrade(getApplicationContext(), scioBleId, scioFileVersions, scioI2s);
            }

            @Override
            protected void onSuccess(BaseServerResponse serverResponse) {
                if (serverResponse.getModel() == null) {
                    ErrorUtils.showGeneralError(SelectDeviceActivity.this, getString(R.string.error_scio_failed_to_connect), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }

                FirmwareUpgradeModel firmwareUpgradeModel = (FirmwareUpgradeModel) serverResponse.getModel();
                getPrefs().storeFirmwareFiles(firmwareUpgradeModel);
                getPrefs().setFirmwareUpgradeChecked(true);
                getPrefs().setFirmwareUpgradeRequired(firmwareUpgradeModel.isNeedUpgrade());

                if (firmwareUpgradeModel.isNeedUpgrade()) {
                    startActivityForResult(new Intent(SelectDeviceActivity.this, FirmwareUpgradeActivity.class), 224);
                } else {
                    handleConnectionCompleted();
                }

                showLoading(false);
            }

            // Dismissing a single error runs the whole check again, while the other dismissal hook
            // below closes the screen.
            @Override
            protected void onErrorDialogDismissed() {
                super.onErrorDialogDismissed();
                checkFirmware();
            }

            @Override
            protected void onErrorsDialogDismissed() {
                finish();
            }
        });
    }

    /**
     * The calibration status is read now, before the delay, from scioDevice, which must still be
     * set. Any status other than NO_NEED counts as needing calibration. After one second the
     * device-changed screen opens with a cleared task, and the calibration screen is started on
     * top when needed.
     */
    private void handleConnectionCompleted(){

        final boolean isNeedToCalibrate = scioDevice.isCalibrationNeeded() != CalibrateStatus.NO_NEED;

        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = AppletsConstants.getDeviceChangedActivity(SelectDeviceActivity.this);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                if (isNeedToCalibrate) {
                    Intent intent1 = new Intent(SelectDeviceActivity.this, CalibrateActivity.class);
                    startActivity(intent1);
                }
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For code 224, only RESULT_OK continues; it opens the device-changed screen and always
        // adds calibration. Any other result for 224 leaves this screen open. Other request codes
        // go to the base class.
        if (requestCode == 224){
            if (resultCode == RESULT_OK){
                list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = AppletsConstants.getDeviceChangedActivity(SelectDeviceActivity.this);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        Intent intent1 = new Intent(SelectDeviceActivity.this, CalibrateActivity.class);
                        startActivity(intent1);
                    }
                }, 1000);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on its own thread using the id saved in prefs during pairing; a null or failed response
     * leaves the stored version unchanged.
     */
    private void fetchSCiOVersion(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse<ScioVersionModel> response = serverAPI.getScioVersion(SelectDeviceActivity.this, getPrefs().getSCiOId());
                if (response != null && response.isSuccess()){
                    ScioVersionModel scioVersionModel = response.getModel();
                    getPrefs().setScioVersion(scioVersionModel.getScioVersion());
                }
            }
        }).start();
    }
}
