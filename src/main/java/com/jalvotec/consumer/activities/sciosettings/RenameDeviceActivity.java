/*
 * Lets the user give the connected SCiO device a new name of at most 16 characters, limited to
 * letters, digits and a few punctuation marks. Pressing the rename button sends the trimmed name.
 * On success or error the name is stored in preferences and a device reset is requested. The
 * screen closes on the reset reply, on its timeout or one second later, whichever comes first.
 * isNameChanged keeps the outcome for an analytics event filled in onDestroy, and a rename timeout
 * instead shows a timeout message and leaves the screen open.
 */
package com.jalvotec.consumer.activities.sciosettings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.common.utils.ScioConnectionUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.LinkedList;

public class RenameDeviceActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(RenameDeviceActivity.class).setLogLevel(1);

    /**
     * Punctuation the name filter accepts besides letters and digits, including the space.
     */
    private static final char validArr [] = {'\'', '"', '_', '!', '?', ' ', '.'};

    /**
     * Runs the one-second fallback close; closeActivity clears it.
     */
    private Handler handler = new Handler();

    private EditText txtNewName;

    /**
     * Set by the rename callback: true on success, false on error, unchanged on timeout.
     */
    private boolean isNameChanged = false;

    private LinearLayout additionalTop;

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rename);

        // The saved name, trimmed, is formatted into the title string.
        final String currentName = getPrefs().getBTDeviceName().trim();

        ((TextView) viewById(R.id.txtRenameTitle)).setText(getString(R.string.rename_title, currentName));
        txtNewName = (EditText) viewById(R.id.txtNewName);

        additionalTop = (LinearLayout) viewById(R.id.additionalTop);

        //only keep the letters, digits and characters in validArr of the input
        InputFilter [] filters = new InputFilter[]
                {
                        new InputFilter(){
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                                // Collects the accepted characters of the inserted range from
                                // start up to end.
                                StringBuilder kept = new StringBuilder();
                                for(int i=start; i < end; i ++){
                                    final char c = source.charAt(i);
                                    if(Character.isLetterOrDigit(c) || isValidChar(c)) {
                                        kept.append(c);
                                    }
                                }

                                // Returning null keeps the inserted text as it is when nothing was
                                // dropped; otherwise only the kept characters are inserted, e.g.
                                // typing "a#b" inserts "ab".
                                return kept.length() == end - start ? null : kept.toString();
                            }

                            // Linear search of validArr.
                            private boolean isValidChar(char c){
                                for(int i=0; i < validArr.length; i ++){
                                    if(validArr[i] == c){
                                        return true;
                                    }
                                }

                                return false;
                            }
                        },
                        new InputFilter.LengthFilter(16)
                };

        // Filters run in array order, so characters dropped by the first filter do not count
        // toward the 16-character limit.
        txtNewName.setFilters(filters);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (BLEUtils.isSupported(this) != BLEUtils.SupportStatus.ALL_GOOD) {
            ScioConnectionUtils.showNoBlueToothError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        // Reports the final isNameChanged before super.onDestroy.
        sendAnalyticsEvent(isNameChanged);
        super.onDestroy();
    }

    @Override
    public void clickHandler(View v) {

        switch (v.getId()) {

            case R.id.btnRename:
                performRename();
                break;

            default:
                super.clickHandler(v);
                break;
        }
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();

        ScioConnectionUtils.resetErrorView(this, additionalTop);
    }

    @Override
    protected void onScioNotConnected() {
        super.onScioNotConnected();

        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();

        ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
    }

    private void performRename() {

        // Without a connection no rename is sent and only the error is shown.
        if (!isConnected()) {
            ScioConnectionUtils.showNoScioError(this, additionalTop, getPrefs().getBTDeviceName(), SelectDeviceActivity.class);
            return;
        }

        // Trimmed, so leading or trailing spaces let through by the filter are not sent; an empty
        // result is still sent.
        final String name = txtNewName.getText().toString().trim();
        log.d("perform rename to: " + name);

        showLoading(true);

        // Success and error both move to the UI thread and call performReset; they differ only in
        // the isNameChanged value.
        getScioDevice().renameDevice(name, new ScioDeviceCallbackHandler() {
            @Override
            public void onSuccess() {
                isNameChanged = true;
                RenameDeviceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performReset(name);
                    }
                });
            }

            @Override
            public void onError() {
                isNameChanged = false;
                RenameDeviceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        performReset(name);
                    }
                });
            }

            // A timeout neither resets nor closes; it shows the timeout message and hides the
            // loading indicator.
            @Override
            public void onTimeout() {
                RenameDeviceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        log.d("on timeout - rename");
                        showScioTimeout();
                        showLoading(false);
                    }
                });
            }
        });
    }

    /**
     * Stores the name in preferences before the reset and again when it completes, also after a
     * rename error.
     */
    private void performReset(final String name) {

        log.d("perform reset");

        getPrefs().setBTDeviceName(name);

        getScioDevice().resetDevice(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean isSuccess, LinkedList<ResponseCommand> responses) {

                log.d("on complete - reset");

                getPrefs().setBTDeviceName(name);
                RenameDeviceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeActivity();
                    }
                });
            }

            // A reset timeout closes the screen too.
            @Override
            public void onTimeout() {
                log.d("on timeout - reset - good thing :-) ");
                closeActivity();
            }
        });

        // close the activity after a second even if the reset has not completed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeActivity();
            }
        }, 1000);
    }

    /**
     * Clears the pending fallback close before finishing.
     */
    private void closeActivity() {
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    private void sendAnalyticsEvent(boolean isChanged) {
        BaseAnalyticsEvent event = new BaseAnalyticsEvent("Rename SCiO");

        event.setValue("name_changed", isChanged ? "changed_name" : "did_not_change_name");
    }

}
