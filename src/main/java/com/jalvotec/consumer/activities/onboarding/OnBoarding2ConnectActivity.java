/*
 * Runs the pairing step of onboarding. It scans Bluetooth LE for devices whose name starts with
 * "SCiO", lists them, and connects to the one the user taps. On connect it saves the device's
 * identity to prefs, fetches serials and version on background threads, and checks for firmware
 * upgrades. It then lets the user rename the device before moving the onboarding state on.
 * Scanning runs in repeated 5-second windows that chain through one main-thread handler. That
 * handler also carries the 31-second connect timeout, so which messages a method removes decides
 * whether scanning, the timeout, or both stop.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.DeviceAccessoriesModel;
import com.jalvotec.common.model.ScioVersionModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.sciosettings.ResetBluetoothActivity;
import com.jalvotec.consumer.adapters.LeDevicesOnBoardingListAdapter;
import com.jalvotec.consumer.adapters.SCiOBluetoothDevice;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.factory.ScioDeviceFactory;
import com.jalvotec.consumer.manager.OnBoardingManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.OnboardingScioConnectionUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;
import com.jalvotec.consumer.widgets.ViewUtils;

import java.util.LinkedList;

public class OnBoarding2ConnectActivity extends BaseActivity {

    private static final Logger log = Logger.getLogger(OnBoarding2ConnectActivity.class).setLogLevel(1);

    /**
     * Length of one scan window in milliseconds; each window ends by stopping the scan and, if
     * restarting is on, opening the next window.
     */
    private static final long SCAN_PERIOD  = 5000;
    /**
     * Half of this (500 ms) is the wait between checks that the BLE service has stopped, in
     * continueWhenServiceIsDown.
     */
    private static final int  SPARE_TIME        = 1000;

    /**
     * Scan callback for the pre-Lollipop adapter API; only one of this and leScanCallback is ever
     * created, matching the branch startScan and stopScan take.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback leScanCallback;
    private BluetoothAdapter bluetoothAdapter;
    private ListView list;
    private LeDevicesOnBoardingListAdapter leDeviceListAdapter;
    private EditText newName;
    private IntentFilter bluetoothAdapterChanged;
    private BroadcastReceiver bluetoothReceiver;
    /**
     * Set only once a connection succeeds; the Next button compares the edited name against this
     * device's name to decide whether a rename is needed.
     */
    private SCiOBluetoothDevice connectedDevice;
    private AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics;
    /**
     * Built on the main thread in initMembers, so both its callback and its posted runnables run
     * on the UI thread. Plain messages (what = 1, the connect timeout) go to its callback; posted
     * runnables (scan-window ends) run directly and never reach the callback.
     */
    private Handler handlerScioTimeout;
    private ScioInternalDevice scioDevice;
    private Prefs prefs;
    /**
     * Counts scan windows started since the last reset; the third window with an empty list opens
     * the not-found screen.
     */
    private int scanCount = 0;
    /**
     * Tag put on every scan-window message so removeCallbacksAndMessages(scanWindowToken) cancels
     * only the scan chain and leaves the connect timeout pending.
     */
    private final Object scanWindowToken = new Object();
    private AnalyticsPrefs analyticsPrefs;
    private ImageView searchingView;
    private AnimationDrawable searchingViewAnimation;
    private View searching;
    private View availableDevices;
    private LinearLayout additionalTop;


    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    @Override
    public void setupContextualSettings() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Builds the handler, Bluetooth receiver, scan callbacks and analytics before
        // super.onCreate and before any view is looked up.
        initMembers();

        super.onCreate(savedInstanceState);

        getTitleBarView().hide();

        setContentView(R.layout.activity_onboarding_connect_2);

        newName = (EditText) viewById(R.id.newName);

        // Character filter first, then a 16-character length cap.
        InputFilter[] f = initRenameInputFilter();
        newName.setFilters(f);

        additionalTop = (LinearLayout) viewById(R.id.additionalTop);
        searching = viewById(R.id.searchingWrapper);
        availableDevices = viewById(R.id.availableDevices);
        searchingView = (ImageView) viewById(R.id.searchingView);
        // Assumes the image's drawable is an AnimationDrawable; the searching animation starts at
        // once and runs while the wrapper is visible.
        searchingViewAnimation = (AnimationDrawable) searchingView.getDrawable();
        searchingViewAnimation.start();
        list = (ListView) viewById(R.id.list);
        // The empty header view shifts every list position by one, which is why
        // handleDeviceSelected reads position i - 1.
        list.addHeaderView(new View(this));
        leDeviceListAdapter = new LeDevicesOnBoardingListAdapter(this);

        getTitleBarView().showCalibrate(false).setBackEnabled(true).showNoScio(false).showNoBat(false);

        prefs = getPrefs();

        list.setAdapter(leDeviceListAdapter);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                handleDeviceSelected(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }
        
        // A new visible session gets a fresh three-window budget before the not-found screen
        // appears.
        scanCount = 0;

        BLEUtils.SupportStatus st = BLEUtils.isSupported(this);
        if (st == BLEUtils.SupportStatus.ALL_GOOD) {
            OnboardingScioConnectionUtils.resetErrorView(this, additionalTop);
            bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
            // Starts scanning indirectly: updateUI posts the first scan window 500 ms later.
            updateUI();
            searching.setVisibility(View.VISIBLE);
        } else {
            OnboardingScioConnectionUtils.showNoBlueToothError(this, additionalTop, prefs.getBTDeviceName());
            searching.setVisibility(View.GONE);
        }
        
        // Device list stays hidden until handleDeviceFound reports the first SCiO device.
        availableDevices.setVisibility(View.GONE);
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 123 is the not-found screen; result code 1012 from it closes this screen too,
        // and any other result falls through to the base class.
        if (requestCode == 123) {
            if (resultCode == 1012) {
                finish();
                return;
            }
        } else if (requestCode == 224) {
            if (resultCode == RESULT_OK) {
                if (scioDevice != null) { // reconnect if device already connected
                    scioDevice.reconnect();
                }
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the scan chain, arms the connect timeout, and shuts the BLE service down before
     * connecting. The order matters: the scan-window token is removed first so no window restarts
     * scanning during the connect.
     */
    private void handleDeviceSelected(int i) {
        
        log.d("item clicked");

        showLoading(true);

        handlerScioTimeout.removeCallbacksAndMessages(scanWindowToken);

        scanLeDevice(false, false);

        // Adapter index is the list position minus the header row, e.g. a tap on position 1
        // selects adapter item 0.
        final SCiOBluetoothDevice scioDevice = leDeviceListAdapter.getDevice(i - 1);
        if (scioDevice == null) {
            log.e("scio device null");
            showErrorDeviceNotConnected();
            return;
        }

        // Connect timeout of 31 000 ms; cleared by onConnected, and if it fires first,
        // onScioTimeout shows the timeout popup.
        handlerScioTimeout.sendEmptyMessageDelayed(1, 1000 * 31);

        SCiOBLeService.disconnectGatt(this);
        SCiOBLeService.destroy(this);

        // Waits for the service to stop, checking up to 10 times at 500 ms intervals (about 5 s at
        // most), then connects whether or not it stopped.
        continueWhenServiceIsDown(new Runnable() {
            @Override
            public void run() {
                connectToScio(scioDevice);
            }
        }, 10);
        
    }

    @NonNull
    private InputFilter[] initRenameInputFilter() {
        // Example: typing or pasting "Ab#c" keeps "Abc" because '#' is neither a letter, a digit
        // nor in validArr. Then LengthFilter(16) trims whatever would push the name past 16
        // characters.
        InputFilter filter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only letters, digits and characters in validArr are kept from the inserted
                // text. An empty source, as in a deletion, skips the loop and returns null, which
                // still lets the deletion through.
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isLetterOrDigit(c) || isValidChar(c)) {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept.toString(); // keep original or only the allowed chars
            }

            // Linear search of the small validArr table of allowed punctuation and space.
            private boolean isValidChar(char c) {
                for (int i = 0, validArrLength = validArr.length; i < validArrLength; i++) {
                    char validChar = validArr[i];
                    if (validChar == c) {
                        return true;
                    }
                }
                return false;
            }
        };

        return new InputFilter[] { filter, new InputFilter.LengthFilter(16) };
    }

    /**
     * Punctuation accepted in a device name on top of letters and digits: quotes, underscore, '!',
     * '?', space and '.'.
     */
    private static final char[] validArr = new char[] { '\'', '\"', '_', '!', '?', ' ', '.' };

    private void initMembers() {

        handlerScioTimeout = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                onScioTimeout();
                // Returning false lets the Handler's own handleMessage run as well; it does
                // nothing here.
                return false;
            }
        });

        bluetoothAdapterChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.d("on receive");
                // Defaults to -1 when the extra is missing, which matches none of the states
                // handleBluetoothSupportChanged handles, so nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                handleBluetoothSupportChanged(state);
            }
        };

        // Lollipop and newer use the BluetoothLeScanner callback with ScanResult; older releases
        // use the adapter's LeScanCallback. Both feed handleDeviceFound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        handleDeviceFound(result.getDevice(), result.getRssi());
                    }
                }
            };
        } else {

            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    handleDeviceFound(device, rssi);
                }
            };
        }

        analyticsPrefs = new AnalyticsPrefs(this);
        onboardingAnalytics = analyticsPrefs.getOnboardingAnalytics();
    }

    /**
     * Called on a Bluetooth callback thread, so the list update is posted to the UI thread.
     */
    private void handleDeviceFound(final BluetoothDevice device, final int rssi) {
        // Concatenating with "" turns a null name into the text "null", so unnamed devices fail
        // the prefix check instead of throwing.
        String name = "" + device.getName();
        // Only names beginning with "SCiO" are listed; all other advertisers are logged and
        // ignored.
        if (!name.startsWith("SCiO")) {
            log.d("found device - not scio: " + name + ", " + device.getAddress());
            return;
        }

        log.d("found scio device: " + name + ", " + device.getAddress() + ", " + rssi);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SCiOBluetoothDevice scioDevice = new SCiOBluetoothDevice();
                scioDevice.setDevice(device);
                scioDevice.setAddress(device.getAddress());
                scioDevice.setRssi(rssi);
                leDeviceListAdapter.addDevice(scioDevice);
                leDeviceListAdapter.notifyDataSetChanged();
                availableDevices.setVisibility(View.VISIBLE);
            }
        });
    }

    private void updateUI() {
        showAvailableDevices();
    }

    /**
     * Connects through the device object from ScioDeviceFactory with auto-reconnect on disconnect
     * turned off. Success, failure and timeout all end in this method's handler; every failure
     * path shows the same timeout popup.
     */
    private void connectToScio(final SCiOBluetoothDevice scioBluetoothDevice) {

        scioDevice = ScioDeviceFactory.getScioDevice(this, scioBluetoothDevice.getAddress());
        scioDevice.disableAutoConnectOnDisconnect();
        scioDevice.connect(new ScioDeviceConnectHandler() {
            @Override
            public void onConnected() {
                
                // A connection that yields no device id is treated as a timeout, so nothing is
                // saved for it.
                if (StringUtils.isEmpty(scioDevice.getId())) {
                    onScioTimeout();
                    return;
                }
                
                connectedDevice = scioBluetoothDevice;

                scanLeDevice(false, false);

                prefs.clearDeviceInfo(); // this should erase all the device info cache.
                SCiOBLeService.clearDeviceInfoCache(); // this should erase all the device info cache.

                // Passing null drops every pending message: the 31-second timeout and any leftover
                // scan-window end.
                handlerScioTimeout.removeCallbacksAndMessages(null);


                // Milliseconds from the onboarding start time to this successful connect, stored
                // with the rest of the onboarding analytics on pause.
                onboardingAnalytics.timeTookUntilConnectToSCio = System.currentTimeMillis() - onboardingAnalytics.timeStarted;
                
                scioDevice.updateCalibrationLimits(prefs.getToken()); //load calibration limits
                
                // These prefs must be written before checkFirmware and fetchSCiOVersion run,
                // because both read the device id, BLE id, firmware file versions and I2S tag back
                // from prefs.
                prefs.setSCiOId(scioDevice.getId());
                prefs.setDeviceBleId(scioDevice.getBleId());
                prefs.setDeviceFirmwareFileVersion(scioDevice.getFirmwareFileVersions());
                prefs.setDeviceI2STag(scioDevice.getImage2SpecTag());
                prefs.setDeviceFirmwareVersion(scioDevice.getFirmwareVersion());
                prefs.setBTDevice(scioBluetoothDevice.getName(), scioBluetoothDevice.getAddress());

                // Runs on its own thread; its result only lands in prefs and nothing waits for it.
                getDeviceSerial(scioDevice.getId());
                
                fetchSCiOVersion();
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        viewById(R.id.renameWrapper).setVisibility(View.VISIBLE);
                        viewById(R.id.reset).setVisibility(View.GONE);
                        viewById(R.id.header).setVisibility(View.GONE);
                        viewById(R.id.searchingWrapper).setVisibility(View.GONE);
                        
                        // List is cut down to just the connected device, shown above the rename
                        // field prefilled with its trimmed name.
                        leDeviceListAdapter.clearDevices();
                        leDeviceListAdapter.addDevice(scioBluetoothDevice);
                        leDeviceListAdapter.notifyDataSetChanged();
                        
                        newName.setText(scioBluetoothDevice.getName().trim());

                        SoundUtils.getInstance().playDevicePairedSound(getApplicationContext());
                        
                        showLoading(false);

                        checkFirmware();
                    }
                });
            }

            @Override
            public void onConnectFailed() {
                onScioTimeout();
            }

            @Override
            public void onTimeout() {
                onScioTimeout();
            }
        });
    }

    /**
     * Fetches accessory serials on a plain thread and stores each serial only when it is
     * non-empty, so an empty value never overwrites one already saved.
     */
    private void getDeviceSerial(final String scioId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse response = serverAPI.getAccessoriesSerial(getApplicationContext(), scioId);
                if (response.isSuccess()) {
                    DeviceAccessoriesModel deviceAccessoriesModel = (DeviceAccessoriesModel) response.getModel();
                    if (!StringUtils.isEmpty(deviceAccessoriesModel.getCoverSerialNumber())) {
                        getPrefs().setAccessoriesCover(deviceAccessoriesModel.getCoverSerialNumber());
                    }
                    if (!StringUtils.isEmpty(deviceAccessoriesModel.getSolidHolderSerialNumber())) {
                        getPrefs().setAccessoriesSolidHolder(deviceAccessoriesModel.getSolidHolderSerialNumber());
                    }
                    if (!StringUtils.isEmpty(deviceAccessoriesModel.getDeviceSerialNumber())) {
                        getPrefs().setAccessoriesDevice(deviceAccessoriesModel.getDeviceSerialNumber());
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregisterReceiver in onStop, so adapter state changes are handled only
        // while the activity is started.
        registerReceiver(bluetoothReceiver, bluetoothAdapterChanged);

        // Fetches the adapter again if it was dropped (for example after STATE_OFF) and the device
        // has BLE.
        if (bluetoothAdapter == null && BLEUtils.hasBLE(this))
            bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
    }

    private void showAvailableDevices() {
        // Delays the first scan window by 500 ms and hides the loading indicator; used on resume
        // and when the user asks to connect another device.
        getRootView().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanLeDevice(true, true);
                showLoading(false);
            }
        }, 500);
    }

    @Override
    protected void onPause() {

        // Overwritten on every pause, so the stored value is the time from the onboarding start to
        // the latest pause.
        onboardingAnalytics.timeSpentInPairingScreen = System.currentTimeMillis() - onboardingAnalytics.timeStarted;
        analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);
        super.onPause();

        log.d("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(bluetoothReceiver);
        
        // Stops without restart and drops any pending window end, so no old window restarts
        // scanning; onResume starts a new chain.
        handlerScioTimeout.removeCallbacksAndMessages(scanWindowToken);
        scanLeDevice(false, false);
        log.d("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        log.d("onDestroy");
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {

            case R.id.connectOtherNotConnected:
            case R.id.connectOtherConnected:
                // Hides the turn-off and connect-other buttons and begins a new scan chain;
                // scanCount is not reset here.
                ViewUtils.setVisibility(View.GONE, viewById(R.id.turnOff), viewById(R.id.connectOtherConnected), viewById(R.id.connectOtherNotConnected));
                showAvailableDevices();
                break;
            
            
            case R.id.resetBTlink:
                onboardingAnalytics.numberOfResetBluetooth++;
                performResetBluetooth();
                break;
            case R.id.scioNotListed:
                onboardingAnalytics.numberOfTimesUserClickedScioNotListed++;
                startActivity(new Intent(this, OnBoardingScioNotListedActivity.class));
                
                break;
            case R.id.next:
                // Both names are trimmed before the comparison. With no connected device the old
                // name is "", so only an empty new name counts as unchanged.
                final String name = newName.getText().toString().trim();
                final String oldName = connectedDevice != null ? connectedDevice.getName().trim() : "";
                
                if (name.equals(oldName)) {
                    
                    // Calibration need is read before disconnecting. A device that needs
                    // calibration moves onboarding to "paired", otherwise to "calibrated".
                    boolean b = scioDevice.isNeedToCalibrate();
                    scioDevice.disconnect();
                    scioDevice = null;
                    
                    if (b) {
                        OnBoardingManager.updateState(this, "paired");
                    } else {
                        OnBoardingManager.updateState(this, "calibrated");
                    }
                    
                    OnBoardingManager.startNextStep(this);
                    
                    finish();
                    break;
                }
                
                showLoading(true);
                setWorking(true);
                // Rename path: the loading state and working flag stay on until success finishes
                // the activity or an error shows the popup that clears them.
                scioDevice.renameDevice(name, new ScioDeviceCallbackHandler() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                
                                // The new name is saved locally only after the device confirms the
                                // rename.
                                getPrefs().setBTDeviceName(name);
                                
                                // The reset's completion result is ignored; disconnect and the
                                // state change follow straight away.
                                scioDevice.resetDevice(new ResponseCommandHandler() {
                                    @Override
                                    public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {

                                    }
                                });
                                
                                boolean b = scioDevice.isNeedToCalibrate();
                                scioDevice.disconnect();
                                scioDevice = null;

                                if (b) {
                                    OnBoardingManager.updateState(OnBoarding2ConnectActivity.this, "paired");
                                } else {
                                    OnBoardingManager.updateState(OnBoarding2ConnectActivity.this, "calibrated");
                                }

                                OnBoardingManager.startNextStep(OnBoarding2ConnectActivity.this);

                                finish();

                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // Error and timeout both show the same communication-error popup, and the
                        // device stays connected so the user can try Next again.
                        showErrorDeviceNotConnected();
                    }

                    @Override
                    public void onTimeout() {
                        showErrorDeviceNotConnected();
                    }
                });
                
                break;
            default:
                super.clickHandler(view);
                break;
        }


    }

    /**
     * Clears every handler message, which also ends any scan chain, and shows the error popup only
     * while the activity is still active.
     */
    private void showErrorDeviceNotConnected() {
        handlerScioTimeout.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityActive()) {
                    return;
                }

                MessagePopup dialog = new MessagePopup(OnBoarding2ConnectActivity.this, MessagePopup.Type.ERROR, getBaseView());
                dialog.setTitle(R.string.error_title_scio_comm_error).setMessage(R.string.error_generic_try_again);

                dialog.show();

                setWorking(false);
                showLoading(false);
            }
        });
    }


    /**
     * Calls destroy again on each pass and reschedules itself with one fewer retry. It runs the
     * action as soon as the service is not running or the retries reach zero.
     */
    private void continueWhenServiceIsDown(final Runnable runnable, final int numberOfRetries) {
        if (!AppUtils.isAppServiceRunning(this, SCiOBLeService.class) || numberOfRetries <= 0) {
            log.d("continue when service is down - service is down");
            runnable.run();
            return;
        } else {
            log.d("continue when service is down - service is up. trying " + numberOfRetries + " more times.");
            SCiOBLeService.destroy(this);
            getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    continueWhenServiceIsDown(runnable, numberOfRetries - 1);
                }
            }, SPARE_TIME/2);
        }
    }

    /**
     * enable starts a window and schedules its end after SCAN_PERIOD. Disabling stops the scan
     * and, when isRestartScan is set and the activity is active, starts the next window. Example:
     * onResume sets scanCount to 0, and the first window makes it 1. At 5 s the window ends and
     * the next makes it 2; at 10 s it becomes 3. If the list is still empty then, the not-found
     * screen opens. Once a device is found the count passes 3 and windows keep chaining.
     */
    private void scanLeDevice(final boolean enable, final boolean isRestartScan) {
        
        log.d("scanLeDevices enable: " + enable);
        
        // With no adapter nothing is scheduled, which ends any chain after Bluetooth is switched
        // off.
        if (bluetoothAdapter == null) {
            log.w("btnAdapter is null");
            return;
        }

        if (enable) {
            scanCount++;

            if (scanCount == 3 && leDeviceListAdapter.getCount() == 0) {
                stopScan();
                
                scanCount = 0;
                onboardingAnalytics.numberOfScioNoFound++;
                prefs.setOnboardingNotFoundCount(prefs.getOnboardingNotFoundCount() + 1);
                // Scanning stays stopped; the result for request 123 decides whether this screen
                // also closes.
                startActivityForResult(new Intent(this, OnBoardingScioNotFoundActivity.class), 123);
                return;
            }

            // Stops scanning after a pre-defined scan period.
            handlerScioTimeout.postAtTime(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false, isRestartScan);
                }
            }, scanWindowToken, SystemClock.uptimeMillis() + SCAN_PERIOD);
            
            startScan();
        } else {
            stopScan();
            if (isRestartScan && isActivityActive())
                scanLeDevice(true, isRestartScan);
        }
    }

    private void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The LE scanner can be unavailable while Bluetooth is off, so the scan is skipped
            // then.
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(leScanCallback);
            }
        } else {
            bluetoothAdapter.startLeScan( mLeScanCallback);
        }
    }

    private void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Called on the main thread by the receiver. Turning on and on both reset the window count and
     * error view, but only STATE_ON re-fetches the adapter and starts a new scan chain.
     */
    private void handleBluetoothSupportChanged(int state) {
        log.d("handle bluetooth support change state: " + state);
        if (state == BluetoothAdapter.STATE_TURNING_ON) {
            log.d("turning on bluetooth");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    
                    scanCount = 0;

                    OnboardingScioConnectionUtils.resetErrorView(OnBoarding2ConnectActivity.this, additionalTop);
                    searching.setVisibility(View.VISIBLE);
                    availableDevices.setVisibility(View.GONE);
                    
                    showLoading(false);
                }
            });
            
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            log.d("turning off bluetooth");
            // Turning off only stops the current scan. A pending window end may still run, but it
            // stops again and restarts only if the adapter call succeeds.
            scanLeDevice(false, false);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            log.d("enable bluetooth");
            
            handlerScioTimeout.removeCallbacksAndMessages(scanWindowToken);
            scanLeDevice(false, false);
            // Nulling the adapter makes later scanLeDevice calls return early until STATE_ON or
            // onStart fetches it again.
            bluetoothAdapter = null;

            searching.setVisibility(View.GONE);
            availableDevices.setVisibility(View.GONE);
            OnboardingScioConnectionUtils.showNoBlueToothError(this, additionalTop, prefs.getBTDeviceName(), new Runnable() { 
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error view's action shows loading only if Bluetooth is still not
                            // usable when it runs.
                            if (BLEUtils.isSupported(OnBoarding2ConnectActivity.this) != BLEUtils.SupportStatus.ALL_GOOD) {
                                showLoading(true);
                            }
                        }
                    });
                }
            });
            
            return;
            
        } else if (state == BluetoothAdapter.STATE_ON) {
            log.d("bluetooth restarted");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanCount = 0;

                    searching.setVisibility(View.VISIBLE);
                    availableDevices.setVisibility(View.GONE);

                    OnboardingScioConnectionUtils.resetErrorView(OnBoarding2ConnectActivity.this, additionalTop);
                    
                    showLoading(false);
                }
            });

            BLEUtils.SupportStatus supported = BLEUtils.isSupported(this);
            if (supported == BLEUtils.SupportStatus.ALL_GOOD) {
                // The adapter is fetched again because STATE_OFF cleared it; scanning restarts
                // only when BLE reports ALL_GOOD.
                bluetoothAdapter = BLEUtils.getBluetoothAdapter(this);
                scanLeDevice(true, true);
            }
        }
    }

    private void performResetBluetooth() {
        Intent intent = new Intent(this, ResetBluetoothActivity.class);
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the activity close with no exit transition.
        overridePendingTransition(0, 0);
    }
    
    /**
     * Removes all handler messages, including the connect timeout and scan windows. It then shows
     * an error popup whose link opens the Bluetooth reset screen; nothing is shown if the activity
     * is no longer active.
     */
    private void onScioTimeout() {
        handlerScioTimeout.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityActive()) {
                    return;
                }

                SoundUtils.getInstance().playErrorSound(OnBoarding2ConnectActivity.this);

                MessagePopup dialog = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getBaseView());
                dialog.setTitle(R.string.error_title_scio_comm_error).setMessage(R.string.error_scio_timeout);

                dialog.activateActionInMessage(getString(R.string.error_scio_timeout_link), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(OnBoarding2ConnectActivity.this, ResetBluetoothActivity.class));
                    }
                });

                dialog.show();
                setWorking(false);
                showLoading(false);
            }
        });
    }    
    
    /**
     * Asks the server whether the connected device needs a firmware upgrade, using the BLE id,
     * firmware file versions and I2S tag saved in onConnected. A null model shows an error that
     * closes the screen; otherwise the upgrade files and flags go to prefs.
     */
    private void checkFirmware() {
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.error_scio_failed_to_connect)) {
            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
                return api.getFirmwareUpgrade(getApplicationContext(), getPrefs().getDeviceBleId(), getPrefs().getDeviceFirmwareFileVersions(), getPrefs().getDeviceI2STag());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                if (response.getModel() == null) {
                    ErrorUtils.showGeneralError(OnBoarding2ConnectActivity.this, getString(R.string.error_scio_failed_to_connect), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                } else {
                    FirmwareUpgradeModel firmwareUpgradeModel = (FirmwareUpgradeModel) response.getModel();

                    getPrefs().setFirmwareUpgradeChecked(true);
                    getPrefs().storeFirmwareFiles(firmwareUpgradeModel);
                    getPrefs().setFirmwareUpgradeRequired(firmwareUpgradeModel.isNeedUpgrade());
                }
            }
            
            @Override
            protected void onErrorsDialogDismissed() {
                // Closing the task's error dialog retries the whole check, posted so it runs after
                // the current dismissal finishes.
                searching.post(new Runnable() {
                    @Override
                    public void run() {
                        checkFirmware();
                    }
                });
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                showLoading(false);
            }
        });
    }

    
    
    /**
     * Reads the SCiO id from prefs on a background thread and saves the server's version string. A
     * null or failed response leaves the stored version unchanged.
     */
    private void fetchSCiOVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                BaseServerResponse scioVersion = serverAPI.getScioVersion(OnBoarding2ConnectActivity.this, getPrefs().getSCiOId());
                if (scioVersion == null || !scioVersion.isSuccess()) {
                    return;
                }
                ScioVersionModel scioVersionModel = (ScioVersionModel) scioVersion.getModel();
                getPrefs().setScioVersion(scioVersionModel.getScioVersion());
            }
        }).start();
    }

}
