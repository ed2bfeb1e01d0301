/*
 * Lets the user view and change the connected SCiO device's timeout in minutes with a seek bar.
 * When the device connects, a one-second delayed task reads the current value over BLE and moves
 * the seek bar to it. Pressing the set button converts the chosen minutes to seconds and writes
 * them. On success it resets the device and closes the screen about three seconds later.
 * isTimeChanged and minutesChanged keep the outcome for an analytics event filled in onDestroy,
 * and connection or Bluetooth errors are shown in additionalTop.
 */
package com.jalvotec.consumer.activities.sciosettings;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class PowerSaverActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(PowerSaverActivity.class).setLogLevel(1);

    private static final int ONE_SECOND_DELAY_MILLIS = 1000;
    private static final int TWO_SECONDS_DELAY_MILLIS = 2000;
    /**
     * Seek bar progress is zero-based, so the shown minutes are progress plus this value; progress
     * 0 shows 1 minute.
     */
    private static final int TIMEOUT_MINIMUM_VALUE = 1;

    private LinearLayout additionalTop;

    /**
     * Posts onto the looper of the thread that creates the activity; used to delay the first read
     * after connecting.
     */
    private Handler handler = new Handler();

    private TextView timeout;
    private SeekBar seek;

    /**
     * Set once the delayed read is scheduled and never cleared, so later reconnections in the same
     * activity do not read again.
     */
    private boolean isHandling = false;
    /**
     * True only if the last timeout write reported success; read by reportAnalytics.
     */
    private boolean isTimeChanged = false;
    /**
     * Minutes last sent to the device, 0 if nothing was sent; read by reportAnalytics.
     */
    private int minutesChanged = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_saver);

        additionalTop = (LinearLayout) viewById(R.id.additionalTop);
        timeout = (TextView) viewById(R.id.timeout);
        seek = (SeekBar) viewById(R.id.seek);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress change, including the one made by handleReadBleResponse, shows the
                // explanatory text and writes progress plus one as minutes, e.g. progress 4 shows
                // 5.
                viewById(R.id.text).setVisibility(View.VISIBLE);
                timeout.setText(Integer.toString(progress + TIMEOUT_MINIMUM_VALUE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When Bluetooth is unsupported or not ready, the Bluetooth error is shown with the saved
        // device name and SelectDeviceActivity.
        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        // The analytics values are filled before super.onDestroy, using the final isTimeChanged
        // and minutesChanged.
        reportAnalytics();
        super.onDestroy();
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();

        ScioConnectionUtils.resetErrorView(this, additionalTop);

        if (!isHandling) {
            isHandling = true;

            // Both inner posts go to the same handler and run in order, so the loading indicator
            // is shown before readBle starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // explicitly call to the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(true);
                        }
                    });

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            readBle();
                            showLoading(false);
                        }
                    });
                }
            }, ONE_SECOND_DELAY_MILLIS);
        }
    }

    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();

        // The not-connected and disconnected callbacks show the same error in additionalTop.
        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();

        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
    }

    @Override
    protected void onScioTimeout(int operationId) {
        super.onScioTimeout(operationId);

        showScioTimeout();
    }

    @Override
    public void clickHandler(View v) {

        switch (v.getId()) {
            case R.id.btnSetTimeout:
                performSetTimeout();
                break;

            default:
                super.clickHandler(v);
                break;
        }
    }

    private void performSetTimeout() {

        // Without a connection nothing is written and only the error is shown.
        if (!isConnected()) {
            ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
            return;
        }

        // Same minutes as the label shows: progress plus one.
        minutesChanged = seek.getProgress() + 1;
        showLoading(true);

        // Callback for the write: success goes on to resetDevice, and failure only hides the
        // loading indicator.
        ResponseCommandHandler handler = new ResponseCommandHandler() {

            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responses) {
                log.d("finished setting timeout. success=" + isSuccess);

                isTimeChanged = isSuccess;

                if (isSuccess) {
                    resetDevice();
                }
                else {
                    showLoading(false);
                }

            }
        };

        // Minutes to seconds, e.g. progress 4 gives 5 minutes and 300 seconds, whose low byte 44
        // is at least 15, so it is written unchanged.
        int seconds = (int) TimeUnit.SECONDS.convert(seek.getProgress() + 1, TimeUnit.MINUTES);
        // The low byte of the seconds value, compared unsigned. For example, 64 minutes gives 3840
        // seconds with a low byte of 0, so 15 is added and 3855 is written. 1 minute gives 60 and
        // 3 minutes 180, which are left as they are.
        byte bSeconds = (byte) (seconds & 0xff);
        if ((bSeconds & 0xff) < 15) { // raise the low byte of the value to at least 15
            seconds += (byte) (15 - bSeconds);
        }

        // The handler passed here is the local write callback, which shadows the handler field.
        getScioDevice().writeBle(seconds, handler);
    }

    /**
     * Waits one second, sends the reset, then finishes two seconds later without waiting for the
     * reset reply; both delays are posted on the timeout view.
     */
    private void resetDevice() {
        timeout.postDelayed(new Runnable() {
            @Override
            public void run() {

                log.d("calling reset device...");
                getScioDevice().resetDevice(new ResponseCommandHandler() {
                    @Override
                    public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responses) {
                        log.d("reset device done!");
                    }
                });

                timeout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, TWO_SECONDS_DELAY_MILLIS);
            }
        }, ONE_SECOND_DELAY_MILLIS);
    }

    /**
     * Starts the read on the UI thread with the loading indicator shown; the reply goes to
     * handleReadBleResponse, which posts its view changes through runOnUiThread.
     */
    private void readBle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showLoading(true);
                getScioDevice().readBle(new ResponseCommandHandler() {
                    @Override
                    public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responses) {
                        log.d("finished reading ble! success=" + isSuccess);
                        handleReadBleResponse(isSuccess, responses);
                    }
                });
            }
        });
    }

    private void handleReadBleResponse(boolean isSuccess, LinkedList<ResponseCommand> responses) {

        if (isSuccess) {
            ResponseCommand command = responses.get(0);
            // Takes the unsigned 16-bit value at index 2 of the first response as seconds and
            // divides it by 60 with integer division, e.g. 3855 seconds gives 64 minutes, which
            // drops the 15 seconds added when writing.
            final int scioTimeout = command.getU16(2) / 60;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeout.setText(String.valueOf(scioTimeout));
                    // Progress is minutes minus one; setting it also triggers onProgressChanged,
                    // which rewrites the same label.
                    seek.setProgress(scioTimeout - 1);
                    showLoading(false);
                }
            });
        }

        else {
            // A failed read closes the screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Records whether a timeout write succeeded and the minutes last sent.
     */
    private void reportAnalytics() {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Set SCiO Timeout");

        event.setValue("timeout_changed", isTimeChanged ? "yes" : "no");
        event.setValue("timeout_value", minutesChanged);
    }
}
