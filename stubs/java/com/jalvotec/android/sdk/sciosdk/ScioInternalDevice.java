// Stand-in for the maker's device SDK: one connection to one device, by Bluetooth address. Behind it is
// the simulated spectrometer (sdk.sim.SimulatedSpectrometer, which documents the address, the reading
// encoding and the firmware frames); there is no radio. Every callback arrives on the main thread,
// after the call has returned, after a short simulated delay. disconnect() called by the app drops the
// callbacks still pending on this object and fires no disconnect callback; a device reset does.
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.scioconnection.utils.CalibrateStatus;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileHeaderHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileListHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.ScioInternalBattery;
import com.jalvotec.android.sdk.model.ScioInternalReading;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;

import java.util.LinkedList;

public class ScioInternalDevice {

    private static final String TAG = "ScioInternalDevice";

    private static final long CONNECT_DELAY = 300;
    private static final long CONNECT_FAIL_DELAY = 1000;
    private static final long AUTO_RECONNECT_DELAY = 1000;
    private static final long COMMAND_DELAY = 150;
    private static final long RESET_DROP_DELAY = 250;
    private static final long LIGHT_OFF_DELAY = 700;
    private static final long SCAN_DELAY = 900;
    private static final long CALIBRATE_DELAY = 800;
    private static final long FRAME_DELAY = 20;
    private static final long MESSAGE_REPLY_DELAY = 60;
    private static final long COMMAND_TIMEOUT = 3000;

    private final String address;
    private final SimulatedSpectrometer device;
    private final ScioDevicePreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile boolean connected;
    private volatile boolean waiting;
    private boolean autoConnectOnDisconnect = true;
    private boolean buttonEnabled;
    private boolean disableGradient;

    private ScioDeviceConnectHandler connectHandler;
    private ScioDeviceCallback buttonPressedCallback;
    private ScioDeviceCallback disconnectCallback;
    private ScioDeviceCallback servicesDiscoveredCallback;
    private ScioDeviceCallback servicesDiscoveredFailedCallback;

    private volatile String id = "";
    private volatile String bleId = "";
    private volatile String firmwareFileVersions = "";
    private volatile String image2SpecTag = "";
    private volatile int firmwareVersion;
    private volatile int remoteRssi;
    private volatile ScioInternalBattery battery;
    private volatile TemperatureResponseCommandHandler.DeviceTemperature lastTemperature;

    private final SimulatedSpectrometer.Link link = new SimulatedSpectrometer.Link() {
        @Override
        public void onDeviceReset() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    linkLost();
                }
            }, RESET_DROP_DELAY);
        }

        @Override
        public void onButtonPressed() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connected && buttonEnabled && buttonPressedCallback != null) {
                        buttonPressedCallback.execute();
                    }
                }
            });
        }
    };

    public ScioInternalDevice(Context context, String address) {
        this.address = address;
        this.device = SimulatedSpectrometer.find(address);
        this.preferences = new ScioDevicePreferences(context);
        if (device != null) {
            readStatus();
        } else {
            lastTemperature = new TemperatureResponseCommandHandler.DeviceTemperature(0, 0, 0);
        }
    }

    // ---- connection -----------------------------------------------------------------------------

    public void connect(final ScioDeviceConnectHandler h) {
        connectHandler = h;
        if (connected) {
            post(new Runnable() {
                @Override
                public void run() {
                    h.onConnected();
                }
            });
            return;
        }
        waiting = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                waiting = false;
                if (device == null) {
                    Log.w(TAG, "no device at " + address);
                    h.onConnectFailed();
                    return;
                }
                connected = true;
                device.addLink(link);
                id = device.getDeviceId();
                bleId = device.getBleId();
                firmwareFileVersions = device.getFirmwareFileVersions();
                image2SpecTag = device.getImage2SpecTag();
                firmwareVersion = device.getFirmwareVersion();
                readStatus();
                if (servicesDiscoveredCallback != null) {
                    servicesDiscoveredCallback.execute();
                }
                h.onConnected();
            }
        }, device != null ? CONNECT_DELAY : CONNECT_FAIL_DELAY);
    }

    /** Connects again with the last connect handler. */
    public void reconnect() {
        if (!connected && !waiting && connectHandler != null) {
            connect(connectHandler);
        }
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        waiting = false;
        if (connected) {
            connected = false;
            device.removeLink(link);
        }
    }

    /**
     * @param release also forget the connect handler, so reconnect() does nothing
     */
    public void disconnect(boolean release) {
        disconnect();
        if (release) {
            connectHandler = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isWaitingForConnection() {
        return waiting;
    }

    public void disableAutoConnectOnDisconnect() {
        autoConnectOnDisconnect = false;
    }

    public void setDisableGradient(boolean disableGradient) {
        this.disableGradient = disableGradient;
    }

    public void connectToScioButton(boolean enable) {
        buttonEnabled = enable;
    }

    public void setButtonPressedCallback(ScioDeviceCallback callback) {
        buttonPressedCallback = callback;
    }

    public void setScioDisconnectCallback(ScioDeviceCallback callback) {
        disconnectCallback = callback;
    }

    public void setScioServicesDiscoveredCallback(ScioDeviceCallback callback) {
        servicesDiscoveredCallback = callback;
    }

    /** Never fired by the stand-in: a simulated device always offers its services. */
    public void setScioServicesDiscoveredFailedCallback(ScioDeviceCallback callback) {
        servicesDiscoveredFailedCallback = callback;
    }

    private void linkLost() {
        if (!connected) {
            return;
        }
        connected = false;
        device.removeLink(link);
        Log.d(TAG, "link lost: " + address);
        if (disconnectCallback != null) {
            disconnectCallback.execute();
        }
        if (autoConnectOnDisconnect && connectHandler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnect();
                }
            }, AUTO_RECONNECT_DELAY);
        }
    }

    // ---- device information (read at connect) ---------------------------------------------------

    public String getId() {
        return id;
    }

    public String getBleId() {
        return bleId;
    }

    public String getFirmwareFileVersions() {
        return firmwareFileVersions;
    }

    public String getImage2SpecTag() {
        return image2SpecTag;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void readRemoteRssi() {
        if (connected) {
            remoteRssi = device.readRssi();
            SCiOBLeService.remoteRssiCache = remoteRssi;
        }
    }

    public int getRemoteRssi() {
        return remoteRssi;
    }

    public void readBattery(final ScioInternalDeviceBatteryHandler h) {
        if (!connected) {
            post(new Runnable() {
                @Override
                public void run() {
                    h.onError();
                }
            });
            return;
        }
        device.readBattery();
        readStatus();
        final ScioInternalBattery result = battery;
        post(new Runnable() {
            @Override
            public void run() {
                h.onSuccess(result);
            }
        });
    }

    /** @return the last battery reading; null only for an address with no device */
    public ScioInternalBattery getScioInternalBattery() {
        return battery;
    }

    /** @return the temperatures of the last reading (or of the connect); never null */
    public TemperatureResponseCommandHandler.DeviceTemperature getLastTemperature() {
        return lastTemperature;
    }

    private void readStatus() {
        ScioInternalBattery.ChargingStatus status = ScioInternalBattery.ChargingStatus.NOT_CHARGING;
        if (device.isCharging()) {
            status = device.getChargePercent() >= 100 ? ScioInternalBattery.ChargingStatus.FULL
                    : ScioInternalBattery.ChargingStatus.CHARGING;
        }
        battery = new ScioInternalBattery(device.getChargePercent(), device.getHealthPercent(), status);
        double[] t = device.readTemperatures();
        lastTemperature = new TemperatureResponseCommandHandler.DeviceTemperature(t[0], t[1], t[2]);
    }

    // ---- calibration ----------------------------------------------------------------------------

    /**
     * Loads the calibration limits for the user. The simulated device has fixed limits, so there is
     * nothing to load; this returns at once on any thread.
     */
    public void updateCalibrationLimits(String token) {
    }

    public CalibrateStatus isCalibrationNeeded() {
        return preferences.getWhiteReference() == null ? CalibrateStatus.NEVER : CalibrateStatus.NO_NEED;
    }

    public boolean isNeedToCalibrate() {
        return isCalibrationNeeded() != CalibrateStatus.NO_NEED;
    }

    /** Turns on the LED that asks the user to put the device in its cover. */
    public void readyForWR() {
        if (connected) {
            device.setReadyForWhiteReference(true);
        }
    }

    public void clearReadyForWR() {
        if (connected) {
            device.setReadyForWhiteReference(false);
        }
    }

    public void resetLed(final ScioDeviceCallbackHandler h) {
        final boolean ok = connected;
        if (ok) {
            device.setReadyForWhiteReference(false);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    h.onSuccess();
                } else {
                    h.onError();
                }
            }
        });
    }

    /** Reads the white target and stores it as the white reference in ScioDevicePreferences. */
    public void calibrate(final ScioDeviceCalibrateHandler h) {
        if (!connected) {
            post(new Runnable() {
                @Override
                public void run() {
                    h.onError();
                }
            });
            return;
        }
        SimulatedSpectrometer.Measurement m = device.measure(true, !disableGradient);
        readStatus();
        preferences.storeCalibrationData(new ScioInternalReading(m.sample, m.dark, m.gradient, System.currentTimeMillis()));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                h.onSuccess();
            }
        }, CALIBRATE_DELAY);
    }

    /** @return the stored white reference, or null when the device is not calibrated */
    public ScioInternalReading getLastWhiteReference() {
        return preferences.getWhiteReference();
    }

    // ---- scanning -------------------------------------------------------------------------------

    public void scan(final ScioDeviceScanHandler h) {
        if (!connected) {
            post(new Runnable() {
                @Override
                public void run() {
                    h.onError();
                }
            });
            return;
        }
        if (preferences.getWhiteReference() == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    h.onNeedCalibrate();
                }
            });
            return;
        }
        SimulatedSpectrometer.Measurement m = device.measure(false, !disableGradient);
        readStatus();
        preferences.incrementNumberOfScansSinceLastCalibration();
        final ScioReading reading = new ScioReading(m.sample, m.dark, m.gradient, m.status);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                h.onLightOff();
            }
        }, LIGHT_OFF_DELAY);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                h.onSuccess(reading);
            }
        }, SCAN_DELAY);
    }

    public void setFirmwareThresholds(float sampleIntensity, float divisor) {
        if (connected) {
            device.setThresholds(sampleIntensity, divisor);
        }
    }

    // ---- device commands ------------------------------------------------------------------------

    /** The new name is advertised after the next reset. */
    public void renameDevice(String name, final ScioDeviceCallbackHandler h) {
        final boolean ok = connected && device.rename(name);
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    h.onSuccess();
                } else {
                    h.onError();
                }
            }
        });
    }

    /** Answers, then the device reboots and the link drops (the disconnect callback fires). */
    public void resetDevice(ResponseCommandHandler h) {
        if (!connected) {
            noAnswer(h);
            return;
        }
        reply(h, true, new byte[]{0}, COMMAND_DELAY);
        device.reset();
    }

    /** Reads the power-saver timeout: reply byte 2-3 = seconds, little-endian. */
    public void readBle(ResponseCommandHandler h) {
        if (!connected) {
            noAnswer(h);
            return;
        }
        reply(h, true, device.readBleReply(), COMMAND_DELAY);
    }

    public void writeBle(int seconds, ResponseCommandHandler h) {
        if (!connected) {
            noAnswer(h);
            return;
        }
        boolean ok = device.setPowerSaverSeconds(seconds);
        reply(h, ok, new byte[]{(byte) (ok ? 0 : 1)}, COMMAND_DELAY);
    }

    // ---- firmware -------------------------------------------------------------------------------

    /** Sends one frame of a message; see SimulatedSpectrometer for the frame layout. */
    public void performFileDownload(byte[] message, int frame, final ResponseCommandHandler h) {
        final int result = connected ? device.writeFrame(message, frame) : SimulatedSpectrometer.FRAME_REJECTED;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                h.onMessageWriteComplete(result != SimulatedSpectrometer.FRAME_REJECTED);
            }
        }, FRAME_DELAY);
        if (result == SimulatedSpectrometer.MESSAGE_ACCEPTED || result == SimulatedSpectrometer.MESSAGE_REJECTED) {
            boolean accepted = result == SimulatedSpectrometer.MESSAGE_ACCEPTED;
            reply(h, true, new byte[]{(byte) (accepted ? 0 : 1)}, MESSAGE_REPLY_DELAY);
        }
    }

    public void readBleId(BleIDResponseCommandHandler h) {
        if (!connected) {
            noAnswer(h);
            return;
        }
        reply(h, true, device.bleIdReply(), COMMAND_DELAY);
    }

    public void readFileList(final ScioInternalFileListHandler h) {
        final String list = connected ? device.getFileList() : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (list != null) {
                    h.onSuccess(list);
                } else {
                    h.onError();
                }
            }
        });
    }

    /** Reads the checksum of the stored file of this type; an error if there is none. */
    public void readFileHeader(int fileType, final ScioInternalFileHeaderHandler h) {
        final Long checksum = connected ? device.getFileChecksum(fileType) : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (checksum != null) {
                    h.onSuccess(checksum);
                } else {
                    h.onError();
                }
            }
        });
    }

    // ---- helpers --------------------------------------------------------------------------------

    private void post(Runnable r) {
        handler.postDelayed(r, COMMAND_DELAY);
    }

    private void reply(final ResponseCommandHandler h, final boolean success, byte[] data, long delay) {
        final LinkedList<ResponseCommand> responses = new LinkedList<ResponseCommand>();
        responses.add(new ResponseCommand(data));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                h.onCommandComplete(success, responses);
            }
        }, delay);
    }

    /** No link: the command is not answered; the handler hears onTimeout() unless it runs its own. */
    private void noAnswer(final ResponseCommandHandler h) {
        if (h.isAllowTimeout()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    h.onTimeout();
                }
            }, COMMAND_TIMEOUT);
        }
    }
}
