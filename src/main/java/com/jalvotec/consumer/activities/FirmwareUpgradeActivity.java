/*
 * Runs a firmware upgrade of the connected device from a ViewFlipper screen. Each stored file is
 * streamed in 192-byte messages, and each message is split into frames. The `state` field and the
 * connect, disconnect and reset callbacks set the order of the work: an optional first set holding
 * only the BLE file, a device reset, the remaining files, a second reset, and then verification.
 * Verification reads the BLE id, the file list and four file-header checksums. It compares those
 * checksums with ones computed from the sent bytes and reports them to the server. Any failure
 * returns the session to the start screen through resetFirmware.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.common.model.FirmwareUpgradeResponseModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;
import com.jalvotec.android.scioconnection.protocol.commands.BleIDResponseCommandHandler;
import com.jalvotec.android.scioconnection.utils.Utils;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileHeaderHandler;
import com.jalvotec.android.sdk.callback.internal.ScioInternalFileListHandler;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.settings.ContextualSettingsItem;
import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.sciosettings.ResetBluetoothActivity;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Device callbacks hand their follow-up work to viewSwitcher.post, postDelayed or runOnUiThread
 * before they touch views or the upgrade state.
 */
public class FirmwareUpgradeActivity extends BaseScioAwareActivity {

    private static final Logger log = Logger.getLogger(FirmwareUpgradeActivity.class).setLogLevel(1);
    /**
     * Id given to requestScioTimout and clearScioTimout for the per-frame watchdog. onScioTimeout
     * checks for this id and shows the upgrade failure instead of running the base handling.
     */
    private static final int DOWNLOAD_REQUEST_ID = 444;
    /**
     * The watchdog is re-armed before every frame, so 5 s without progress between frames fails
     * the upgrade.
     */
    private static final int DOWNLOAD_TIMEOUT_MILLISEC = 5000;
    /**
     * If the device is still connected this long after a reset command, the reset is treated as
     * not having happened and performReset runs again.
     */
    private static final int RESET_DEVICE_DELAY_MILLIS_FALLBACK = 10 * 1000;
    /**
     * Tracks the file being sent: its bytes, its checksum, and the current message and frame. It
     * becomes null once no unhandled file remains.
     */
    private UpgradeState upgradeState = new UpgradeState();
    /**
     * Files fully sent in this session. performDownloadNextFile skips them when picking the next
     * file, and resetFirmware empties the set.
     */
    private Set<FirmwareFiles> handledFiles = new HashSet<FirmwareFiles>();
    private ViewFlipper viewSwitcher;
    /**
     * onBackPressed ignores the back key until done() sets this. Every failure path sets it back
     * to false.
     */
    private boolean canBack = false;
    /**
     * Upgrade phase. The reconnect and disconnect callbacks read it to choose whether to continue
     * with the second set, start verification or fail.
     */
    private State state = State.WAITING_TO_START;
    private Button btnStart;
    private TextView txtDownloadFile;
    private FirmwareUpgradeModel fum;
    /**
     * One-based index of the second-set file being sent, shown as "n of total". The BLE file sent
     * in the first set does not count toward it.
     */
    private int currentDownloadedFile = 0;
    private TextView txtDownloadFileBytes;

    /**
     * Attempts left for the BLE id read and then for the file list read. Each try decrements it,
     * and a successful BLE id read sets it back to 3.
     */
    private int performDeviceOperationsNumberOfRetries = 3;
    /**
     * Only one error popup is kept. Each new error dismisses the previous popup before showing its
     * own.
     */
    private MessagePopup popup;
    /**
     * Taken from the device after the second reset and sent with the checksum report.
     */
    private String i2sTag;
    /**
     * Checksums of the second-set files as they were sent, keyed by file value. validateChecksums
     * compares entries 100 to 103 with the headers the device reports.
     */
    private Map<Integer, Long> localChecksums = new HashMap<Integer, Long>();
    /**
     * Carries only the reset fallback runnable. Connect, disconnect and reset completion all clear
     * it.
     */
    private Handler resetHandler;
    /**
     * Time the last reset command was sent, or -1 when none is being timed. onScioConnected logs
     * the elapsed time and then clears it.
     */
    private long resetStartTime = -1;
    private boolean isResetBluetoothForced = false;

    /**
     * Adds feedback and help items to the title bar menu. Both pass isValidateFirmware, which is
     * false here, on to the screen they open.
     */
    @Override
    public void setupContextualSettings() {
        ContextualSettingsItem itemFeedback = new ContextualSettingsItem(R.drawable.menu_icon_feedback, getString(R.string.contexual_settings_feedback), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is saved as an image so the feedback screen can attach it.
                // include.image tells that screen whether writing the file worked.
                Bitmap bitmap = ViewUtils.toBitmap(FirmwareUpgradeActivity.this, getRootView());
                boolean hasImage = ViewUtils.toBitmapFile(FirmwareUpgradeActivity.this, bitmap, "feedback.png");

                Intent i = new Intent(FirmwareUpgradeActivity.this, FeedbackActivity.class);
                i.putExtra("isValidateFirmware", FirmwareUpgradeActivity.this.isValidateFirmware());
                i.putExtra("include.image", hasImage);
                i.putExtra("last.screen.name", getAnalyticsScreenName());
                i.putExtra("analytics.from.screen", "contexual_menu");
                FirmwareUpgradeActivity.this.startActivity(i);
            }
        });
        itemFeedback.isNetworkConnectionSensitive = true;
        getTitleBarView().addContextualSettingsItem(itemFeedback);

        ContextualSettingsItem itemHelp = new ContextualSettingsItem(R.drawable.menu_icon_help, getString(R.string.contexual_settings_help), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(FirmwareUpgradeActivity.this, ScioWebViewActivity.class);
                i.putExtra("extra.url", getString(R.string.settings_help_url));
                i.putExtra("isValidateFirmware", FirmwareUpgradeActivity.this.isValidateFirmware());
                i.putExtra("extra.help", true);

                FirmwareUpgradeActivity.this.startActivity(i);
            }
        });
        itemHelp.isNetworkConnectionSensitive = true;
        getTitleBarView().addContextualSettingsItem(itemHelp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetHandler = new Handler();


        setContentView(R.layout.activity_firmware_upgrade);
        getTitleBarView().setBackEnabled(false).showHamburger(false);

        fum = getPrefs().getFirmwareFiles();

        btnStart = (Button) viewById(R.id.btnStart);
        // Start stays disabled until onScioConnected enables it, so an upgrade cannot begin
        // without a connected device.
        btnStart.setEnabled(false);

        viewSwitcher = (ViewFlipper) viewById(R.id.viewSwitcher);
        // Children are selected by index: 0 is start, 1 downloading, 2 resetting and 3 done.
        viewSwitcher.setAutoStart(false);

        txtDownloadFile = (TextView) viewById(R.id.txtDownloadingFile);
        txtDownloadFileBytes = (TextView) viewById(R.id.txtDownloadingBytes);


        if (fum == null || fum.getFiles().isEmpty()) {
            LogglyProvider.e(getPrefs().getUserEmail() + ": FirmwareUpgradeModel is empty!! Check. exiting firmware upgrade");
            getPrefs().setFirmwareUpgradeRequired(false);
            finish();
            return;
        } else {
            LogglyProvider.d(getPrefs().getUserEmail() + ": FirmwareUpgradeModel: number of files: " + fum.getFiles().size());
        }

        // clearing cached calibration data
        new ScioDevicePreferences(this).storeCalibrationData(null);
    }

    @Override
    public void onScioConnected() {
        super.onScioConnected();

        resetHandler.removeCallbacksAndMessages(null);

        LogglyProvider.d(getPrefs().getUserEmail() + ": (onScioConnected) nSCiO Restarted and connected. State: " + state);
        if (resetStartTime != -1) {
            LogglyProvider.d(getPrefs().getUserEmail() + ": Reset done. took: " + (System.currentTimeMillis() - resetStartTime) + "ms");
            resetStartTime = -1;
        }

        btnStart.setEnabled(true);

        log.d("on scio connected: " + state);

        // After a 1 s delay the phase decides the next step. After the first reset the remaining
        // files are sent, and after the second reset verification starts. Any other phase, such as
        // a reset pressed mid-transfer, is only logged.
        btnStart.postDelayed(new Runnable() {
            @Override
            public void run() {
                // SCiO Restarted and connected.

                if (state == State.RESET_FIRST_SET) {
                    state = State.DOWNLOADING_SECOND_SET;
                    performDownloadNextFile();
                } else if (state == State.RESET_SECOND_SET) {
                    performDone();
                } else {
                    // Capture any reset that is not part of the flow - reset pressed while upgrading.
                    LogglyProvider.d(getPrefs().getUserEmail() + ": (onScioConnected) SCiO is not in finial state. not doing anything.");
                }
            }
        }, 1000);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        resetHandler.removeCallbacksAndMessages(null);


        LogglyProvider.d(getPrefs().getUserEmail() + ": SCiO Disconnected.");
        btnStart.setEnabled(false);

        if (state == State.DOWNLOADING_FIRST_SET || state == State.DOWNLOADING_SECOND_SET) {
            canBack = false;
            state = State.DONE;


            // Avoids putting a second error on top of one already showing.
            if (popup == null || !popup.isShowing()) {
                showFirmwareFailedError();
            }
        }
    }

    /**
     * Returns to the start view with fresh progress, no local checksums and no handled files. The
     * firmware set is reloaded from preferences, so the next attempt begins with the first file.
     */
    private void resetFirmware() {
        LogglyProvider.d(getPrefs().getUserEmail() + ": Resetting firmware...");
        viewSwitcher.setDisplayedChild(0);
        state = State.WAITING_TO_START;
        upgradeState = new UpgradeState();
        localChecksums = new HashMap<Integer, Long>();
        currentDownloadedFile = 0;
        fum = getPrefs().getFirmwareFiles();
        handledFiles.clear();
    }

    @Override
    protected MessagePopup showScioTimeout() {
        LogglyProvider.d(getPrefs().getUserEmail() + ": SCiO Timeout...");

        LogglyProvider.d(getPrefs().getUserEmail() + ": Resetting SCiO...");
        log.e(getPrefs().getUserEmail() + ": showScioTimeout()");

        if (!isActivityActive()) {
            return null;
        }

        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        // Setting WAITING_TO_START here makes the reconnect after the reset below only log,
        // instead of continuing the upgrade.
        resetFirmware();

        popup = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getBaseView());
        popup.setTitle(R.string.error_title_scio_comm_error).setMessage(R.string.error_scio_timeout);
        popup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        popup.show();

        setWorking(false);
        showLoading(false);

        LogglyProvider.d(getPrefs().getUserEmail() + ": Resetting SCiO...");
        // Lets onScioConnected log how long the device took to come back.
        resetStartTime = System.currentTimeMillis();
        getScioDevice().resetDevice(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {
            }
        });

        return null;
    }

    @Override
    public void onBackPressed() {
        LogglyProvider.d(getPrefs().getUserEmail() + ": Back pressed.");
        if (!canBack) {
            log.w("back disabled for this screen!");
            Toast.makeText(this, R.string.firmware_upgrade_back_disabled, Toast.LENGTH_LONG).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void clickHandler(View view) {
        if (view.getId() == R.id.btnStart) {
            startUpgrade();
        } else if (view.getId() == R.id.btnOk) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.clickHandler(view);
        }
    }

    /**
     * A BLE upgrade first sends only the BLE file and then resets. Otherwise the flow starts
     * directly with the second set, which sends every file in the set that has not been handled.
     */
    private void startUpgrade() {
        log.d("start upgrade");

        canBack = false;

        if (fum.isBLEUpgrade()) {
            state = State.DOWNLOADING_FIRST_SET;
        } else {
            state = State.DOWNLOADING_SECOND_SET;
        }

        LogglyProvider.d(getPrefs().getUserEmail() + ": Starting upgrade... State: " + state);

        performDownloadNextFile();
    }

    /**
     * Marks the upgrade finished. Clearing the stored files and the upgrade flag keeps the next
     * connection from starting another upgrade. Back is allowed again and the done view appears on
     * the UI thread.
     */
    private void done() {

        LogglyProvider.d(getPrefs().getUserEmail() + ": Done!");

        getPrefs().storeFirmwareFiles(null); // removing firmware from preferences, so we won't try to upgrade again on the next scio connect.
        State prevState = state;
        state = State.DONE;
        canBack = true;

        // disable firmware update, so we won't get here again on the next connect to scio
        getPrefs().setFirmwareUpgradeRequired(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewSwitcher.setDisplayedChild(3);
            }
        });
    }

    /**
     * Starts verification after the second reset. It keeps the image-to-spec tag for the server
     * report, then chains BLE id, file list, header checksums and report.
     */
    private void performDone() {
        i2sTag = getScioDevice().getImage2SpecTag();
        performReadDeviceBLEId();
    }

    /**
     * Prepares one file per call. The first set always uses the BLE file, whose checksum is not
     * stored. The second set takes the first file of the set that is not yet in handledFiles.
     */
    private void performDownloadNextFile() {
        viewSwitcher.setDisplayedChild(1);
        log.d("perform download next file: " + state);
        // Cleared first so that, when every file is handled, it stays null and the code below
        // moves on to the reset.
        upgradeState = null;
        if (state == State.DOWNLOADING_FIRST_SET) {
            FirmwareFiles fwfFile = FirmwareFiles.ble;
            upgradeState = new UpgradeState();
            upgradeState.file = fwfFile;
            upgradeState.data = fum.getByteData(fwfFile);
            upgradeState.checksum = fum.getChecksumData(fwfFile);
        } else {
            for (FirmwareFiles file : fum.getFiles()) {
                if (handledFiles.contains(file)) {
                    log.d("file " + file + " already handled");
                } else {

                    currentDownloadedFile++;
                    upgradeState = new UpgradeState();
                    upgradeState.file = file;
                    upgradeState.data = fum.getByteData(file);
                    upgradeState.checksum = fum.getChecksumData(file);

                    // Builds the checksum from its bytes in little-endian order. Masking each byte
                    // to 0..255 stops sign extension; for example {0x10, 0xFF} gives 16 + (255 <<
                    // 8) = 65296.
                    long checksumLong = 0;
                    for (int i = 0; i < upgradeState.checksum.length; i++) {
                        checksumLong += (long) (upgradeState.checksum[i] & 0xff) << (8 * i);
                    }

                    // Keyed by file value so validateChecksums can look up 100 to 103. Another
                    // file with the same value would overwrite the entry.
                    localChecksums.put((int) file.getValue(), checksumLong);
                    // Stops at the first unhandled file. The next file is picked only after this
                    // one finishes.
                    break;
                }
            }
        }

        txtDownloadFile.setText(getString(R.string.firmware_upgrade_downloading, "" + currentDownloadedFile, "" + fum.getFiles().size()));
        log.d((upgradeState != null ? "file to upgrade: " + upgradeState.file : "") + " | currentFileSeq: " + currentDownloadedFile + " | number of files: " + fum.getFiles().size());
        LogglyProvider.d(getPrefs().getUserEmail() + ": Starting upgrade... State: " + state);
        LogglyProvider.d(getPrefs().getUserEmail() + ": " + (upgradeState != null ? "file to upgrade: " + upgradeState.file : "") + " | currentFileSeq: " + currentDownloadedFile + " | number of files: " + fum.getFiles().size());

        // No file left means the current set is complete, so the device is reset.
        if (upgradeState != null) {
            performSendNextMessage();
        } else {
            LogglyProvider.d(getPrefs().getUserEmail() + ": done downloading files - upgrade state null");
            log.d("done downloading files - upgrade state null");
            performReset();
        }
    }

    /**
     * Shows the working view, switches the download phase to its matching reset phase and sends
     * the reset. The flow continues in onScioConnected once the device reconnects.
     */
    private void performReset() {

        LogglyProvider.d(getPrefs().getUserEmail() + ": perform reset: " + state);
        log.d("perform reset: " + state);
        viewSwitcher.setDisplayedChild(2);
        WorkingView workingView = (WorkingView) viewById(R.id.workingView);
        workingView.startAnimation();

        canBack = false;

        // Kept so the fallback can restore the download phase before retrying. Only download
        // phases map to reset phases; any other phase is only logged as wrong.
        final State previousState = state;

        if (state == State.DOWNLOADING_FIRST_SET)
            state = State.RESET_FIRST_SET;
        else if (state == State.DOWNLOADING_SECOND_SET)
            state = State.RESET_SECOND_SET;
        else {
            log.e("perform reset - wrong state: " + state);
            LogglyProvider.e(getPrefs().getUserEmail() + ": perform reset - wrong state: " + state);
        }

        resetStartTime = System.currentTimeMillis();

        // If the device is still connected 10 s later, the reset is sent again. If it is
        // disconnected or null, nothing happens and the flow waits for the reconnect.
        resetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getScioDevice() != null && getScioDevice().isConnected()) {
                    LogglyProvider.e("failed to reset device. trying again.");
                    log.d("failed to reset device. trying again.");

                    state = previousState;

                    performReset();
                } else {
                    LogglyProvider.e("failed to reset device. scio device is null or not connected.. doing nothing. waiting for connection.");
                }
            }
        }, RESET_DEVICE_DELAY_MILLIS_FALLBACK);


        getScioDevice().resetDevice(new ResponseCommandHandler() {
            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {
                // do nothing - resetting
                log.d("do nothing - resetting");
                // Completion of the reset command cancels the fallback.
                resetHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * Moves to the next 192-byte message of the file and slices it out. The frame index restarts
     * at -1, so the first performSendNextFrame call sends frame 0.
     */
    private void performSendNextMessage() {
        upgradeState.currentFrame = -1;
        upgradeState.currentMessage++;
        log.d("perform send next message, current message:" + upgradeState.currentMessage);

        // Missing file data sends the session back to the start view without an error popup.
        if (upgradeState.data == null) {
            log.d("perform send next message, upgradeState.data is null! resetting!");
            LogglyProvider.e(getPrefs().getUserEmail() + ": perform send next message, upgradeState.data is null! resetting!");
            resetFirmware();
            return;
        }

        // Both checks below are needed. For 400 bytes there are 2 whole messages; messages 0, 1
        // and 2 are sent (the last carrying 16 bytes) and message 3 exceeds 2. For 384 bytes,
        // message 2 passes this check but its start of 384 reaches the length.
        if (upgradeState.currentMessage > upgradeState.getNumberOfMessages()) {
            log.d("done file download to device - current message > numberofmessages");
            LogglyProvider.d(getPrefs().getUserEmail() + ": done file download to device - current message > numberofmessages");
            performDoneFileDownloadToDevice();
            return;
        }

        int start = upgradeState.currentMessage * 192;
        if (start >= upgradeState.data.length) {
            log.d("done file download to device - start >= length");
            LogglyProvider.d(getPrefs().getUserEmail() + ": done file download to device - start >= length");
            performDoneFileDownloadToDevice();
            return;
        }

        int end = start + 192;
        if (end > upgradeState.data.length) {
            // The last message of a file whose length is not a multiple of 192 is shorter.
            end = upgradeState.data.length;
        }
        upgradeState.currentMessageData = Arrays.copyOfRange(upgradeState.data, start, end);
        performSendMessage();
    }

    /**
     * Records the file as sent. In the first set the BLE file is followed straight away by a
     * reset; in the second set the next file is picked.
     */
    private void performDoneFileDownloadToDevice() {
        LogglyProvider.d(getPrefs().getUserEmail() + ": done download file: " + upgradeState.file.getName());
        log.d("done download file: " + upgradeState.file.getName());
        handledFiles.add(upgradeState.file);
        if (state == State.DOWNLOADING_FIRST_SET) {
            performReset();
        } else {
            performDownloadNextFile();
        }
    }

    /**
     * Starts sending the current message from its first frame.
     */
    private void performSendMessage() {
        log.d("message length: " + upgradeState.currentMessageData.length);
        performSendNextFrame();
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogglyProvider.d("onStop()");

        resetFirmware();
    }

    @Override
    protected void onScioTimeout(int requestId) {

        LogglyProvider.e(getPrefs().getUserEmail() + ": onScioTimeout: requestId: " + requestId);
        if (requestId == DOWNLOAD_REQUEST_ID) {
            viewSwitcher.post(new Runnable() {
                @Override
                public void run() {
                    showFirmwareFailedError();
                }
            });
        } else {
            super.onScioTimeout(requestId);
        }


    }

    /**
     * Sends one frame of the current message per call. Each sent frame schedules the next either
     * through its write callback or through a 10 ms delayed call. The device's response to the
     * whole message then moves on to the next message.
     */
    private void performSendNextFrame() {

        // Clearing and re-arming the watchdog on each frame makes it measure the gap between
        // frames rather than the whole file.
        clearScioTimout(DOWNLOAD_REQUEST_ID);

        // A session reset replaces upgradeState with one that has no message data. Late callbacks
        // then stop here without re-arming the watchdog.
        if (upgradeState.currentMessageData == null) {
            return;
        }

        requestScioTimout(DOWNLOAD_REQUEST_ID, DOWNLOAD_TIMEOUT_MILLISEC);

        upgradeState.currentFrame++;
        // Counts the bytes already covered before this frame, assuming 15 bytes in frame 0 and 19
        // in each later frame. At frame 3 this is 15 + 2 * 19 = 53.
        int numberOfBytesSentInCommand = upgradeState.getNumberOfBytesSentInCommand();

        // Progress across the whole file. For message 1 at frame 3 of a 400-byte file: (192 + 53)
        // * 100 / 400 = 61%.
        int percentFull = (int) (upgradeState.getNumberOfBytesSentInFile() * 100.0f / upgradeState.data.length);
        txtDownloadFileBytes.setText(percentFull + "%");

        log.d("number of bytes sent command/currentmessage/file/infile: " + numberOfBytesSentInCommand + "/" + upgradeState.currentMessageData.length + "/" + upgradeState.getNumberOfBytesSentInFile() + "/" + upgradeState.data.length);
        // Once the frames already sent cover the message, no more are sent. For a full 192-byte
        // message this happens at frame 11, where 15 + 10 * 19 = 205 is capped to 192, after
        // frames 0 to 10 have gone out.
        if (numberOfBytesSentInCommand >= upgradeState.currentMessageData.length) {
            // done current message
            log.d("stop - waiting for command response");
            return;
        }

        log.d("send frame/message: " + upgradeState.currentFrame + ":" + upgradeState.currentMessage);

        // Without a device the upgrade fails, and the watchdog is cleared so it does not raise a
        // second error.
        if (getScioDevice() == null) {

            clearScioTimout(DOWNLOAD_REQUEST_ID);

            viewSwitcher.post(new Runnable() {
                @Override
                public void run() {
                    canBack = false;
                    showFirmwareFailedError();
                }
            });

            return;
        }

        // Both the write callback and the delayed call below may move on from this frame; only the
        // first of them to run sends the next frame.
        final UpgradeState sentState = upgradeState;
        // A trigger only proceeds if upgradeState is still this object and is still at this
        // message and frame. A newer frame or a session reset makes the check fail.
        final int sentMessage = upgradeState.currentMessage;
        final int sentFrame = upgradeState.currentFrame;

        getScioDevice().performFileDownload(upgradeState.currentMessageData, upgradeState.currentFrame, new ResponseCommandHandler() {

            // Set once the device answers the whole message, so a write callback arriving later
            // cannot send another frame.
            boolean messageComplete = false;

            @Override
            public boolean isAllowTimeout() {
                return false;
            }

            @Override
            public void onMessageWriteComplete(boolean success) {
                clearScioTimout(DOWNLOAD_REQUEST_ID);

                log.d("on message write complete - frame/message sent - success: " + success);
                if (messageComplete) {
                    log.d("message complete - ignore on write");
                    return;
                }
                // A successful write moves to the next frame on the UI thread, unless the 10 ms
                // fallback already did.
                if (success) {
                    viewSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (upgradeState == sentState && sentState.currentMessage == sentMessage && sentState.currentFrame == sentFrame) {
                                performSendNextFrame();
                            }
                        }
                    });
                } else {
                    LogglyProvider.e(getPrefs().getUserEmail() + ": ERROR onMessageWriteComplete: failed to write message. resetting");
                    log.e("failed to write message - ");
                    viewSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            showFirmwareFailedError();
                        }
                    });
                }
            }

            @Override
            public void onTimeout() {
                clearScioTimout(DOWNLOAD_REQUEST_ID);


                LogglyProvider.e(getPrefs().getUserEmail() + ": onTimeout - frame/message sent - move to next. resetting...");
                log.e("TINMOUT - frame/message sent - move to next");
                viewSwitcher.post(new Runnable() {
                    @Override
                    public void run() {
                        showFirmwareFailedError();
                    }
                });
            }

            @Override
            public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {
                clearScioTimout(DOWNLOAD_REQUEST_ID);

                messageComplete = true;

                ResponseCommand command = responses.getFirst();
                log.d("onCommandComplete- frame/message sent, response: " + Utils.asHexString(command.getData()));

                byte retVal = -1;
                if (command.getData() != null && command.getData().length > 0) {
                    retVal = command.getData()[0];
                }

                if (retVal == 0) {
                    log.d("success move to next message");
                    viewSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            performSendNextMessage();
                        }
                    });
                } else {
                    LogglyProvider.e(getPrefs().getUserEmail() + ": firmware download failed. retVal: " + (int) retVal);
                    viewSwitcher.post(new Runnable() {
                        @Override
                        public void run() {
                            showFirmwareFailedError();
                        }
                    });
                }
            }
        });
        // Moves on after 10 ms even if the write callback has not come. Whichever runs first
        // advances currentFrame, so the other one's check fails.
        txtDownloadFileBytes.postDelayed(new Runnable() {
            @Override
            public void run() {
                log.d("onCommandComplete- frame/message sent " + upgradeState.currentFrame + "/" + upgradeState.currentMessage);
                if (upgradeState == sentState && sentState.currentMessage == sentMessage && sentState.currentFrame == sentFrame) {
                    performSendNextFrame();
                }
            }
        }, 10);
    }

    /**
     * Resets the session to the start view and shows a failure popup whose link opens the
     * Bluetooth reset screen. Start can be pressed again while connected.
     */
    private void showFirmwareFailedError() {
        canBack = false;

        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        resetFirmware();

        popup = new MessagePopup(getActivity(), MessagePopup.Type.ERROR, getBaseView());
        popup.setTitle(R.string.firmware_upgrade_failed_title).setMessage(R.string.error_scio_timeout);
        popup.activateActionInMessage(getString(R.string.error_scio_timeout_link), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirmwareUpgradeActivity.this, ResetBluetoothActivity.class));
            }
        });
        popup.show();
    }

    /**
     * First verification step. The post-decrement lets calls run with 3, 2 and 1 attempts left; a
     * fourth call finds 0 and goes to done() without verifying.
     */
    private void performReadDeviceBLEId() {

        log.d("perform read device ble id. Retries left: " + performDeviceOperationsNumberOfRetries);
        if (performDeviceOperationsNumberOfRetries-- <= 0) {
            LogglyProvider.e(getPrefs().getUserEmail() + ": perform read device ble id MAX RETRY. FATAL");
            log.e("perform read device ble id MAX RETRY. FATAL");
            done();
            return;
        }

        // reading ble id after the delay; on success the file list is read next,
        // on failure we try again, and after 3 tries we go to done
        viewSwitcher.postDelayed(new Runnable() {
            @Override
            public void run() {

                LogglyProvider.d(getPrefs().getUserEmail() + ": performReadDeviceBLEId: starting read ble id");

                // The stored BLE id is the one reportChecksums later sends to the server.
                getScioDevice().readBleId(new BleIDResponseCommandHandler() {
                    @Override
                    public void onBleId(String bleId, int bleFwVersion, String deviceName, String i2sTag) {

                        LogglyProvider.d(getPrefs().getUserEmail() + ": SUCCESS reading new ble id");

                        log.d("ble id: " + bleId);
                        log.d("ble fw version: " + bleFwVersion);
                        log.d("device name: " + deviceName);
                        log.d("i2stag: " + i2sTag);

                        // updating ble id
                        getPrefs().setDeviceBleId(bleId);

                        runOnUiThread(new Runnable() {


                            @Override
                            public void run() {
                                // updating retries because this returns success
                                performDeviceOperationsNumberOfRetries = 3;
                                performReadFileList();
                            }
                        });

                    }

                    @Override
                    public void onTimeout() {
                        LogglyProvider.e(getPrefs().getUserEmail() + ": TIMEOUT while reading new ble id. retrying...");
                        log.e("Timeout while reading new ble id");

                        // Each timeout or error retries after 2 s and uses up one attempt.
                        viewSwitcher.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performReadDeviceBLEId();
                            }
                        }, 2000);
                    }

                    @Override
                    public void onError() {
                        LogglyProvider.e(getPrefs().getUserEmail() + ": ERROR while reading new ble id. retrying...");
                        log.e("Error while reading new ble id");
                        viewSwitcher.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performReadDeviceBLEId();
                            }
                        }, 2000);
                    }
                });
            }
        }, 3000);

    }

    /**
     * Second verification step, with its own 3 attempts after the BLE id succeeds. The list
     * contents are not used; success only leads on to the checksum reads.
     */
    private void performReadFileList() {

        log.d("perform read file list. Retries left: " + performDeviceOperationsNumberOfRetries);
        if (performDeviceOperationsNumberOfRetries-- <= 0) {
            LogglyProvider.e(getPrefs().getUserEmail() + ": perform read file list MAX RETRY. FATAL!");
            log.e("perform read file list MAX RETRY. FATAL!");
            done();
            return;
        }

        // reading file list after the delay; on success the file checksums are read next,
        // on failure we try again, and after 3 tries we go to done
        viewSwitcher.postDelayed(new Runnable() {
            @Override
            public void run() {

                LogglyProvider.d(getPrefs().getUserEmail() + ": performReadFileList: starting read file list");

                getScioDevice().readFileList(new ScioInternalFileListHandler() {
                    @Override
                    public void onSuccess(String response) {

                        LogglyProvider.d(getPrefs().getUserEmail() + ": performReadFileList: SUCCESS read file list");

                        getFilesChecksum();
                    }

                    @Override
                    public void onError() {

                        LogglyProvider.e(getPrefs().getUserEmail() + ": read file list on ERROR. retrying...");

                        viewSwitcher.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performReadFileList();
                            }
                        }, 2000);
                    }

                    @Override
                    public void onTimeout() {

                        LogglyProvider.e(getPrefs().getUserEmail() + ": read file list on TIMEOUT. retrying...");

                        viewSwitcher.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performReadFileList();
                            }
                        }, 2000);

                    }
                });
            }
        }, 1000);
    }

    /**
     * Starts all four header reads at once. Each read writes into the shared map when it succeeds,
     * and validateChecksums waits for the map to fill. Header types 100 to 103 match the keys in
     * localChecksums.
     */
    private void getFilesChecksum() {

        final Map<String, Long> checksums = new HashMap<String, Long>();
        performReadFileHeader("dead_pixels_indices_checksum", 100, checksums);
        performReadFileHeader("centers_checksum", 101, checksums);
        performReadFileHeader("bins_checksum", 102, checksums);
        performReadFileHeader("n_pixels_per_bin_checksum", 103, checksums);
        validateChecksums(checksums);
    }

    /**
     * Checks again every 2 s until all four checksums have arrived. The header reads retry without
     * limit, so this keeps waiting until every read succeeds.
     */
    private void validateChecksums(final Map<String, Long> checksums) {
        if (checksums.size() < 4) {
            viewSwitcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    validateChecksums(checksums);
                }
            }, 2000);
            return;
        }

        boolean match = true;

        // Values are compared as Long objects. A file value missing from localChecksums compares
        // as unequal and counts as a mismatch.
        if (!checksums.get("dead_pixels_indices_checksum").equals(localChecksums.get(100))) {
            LogglyProvider.e(getPrefs().getUserEmail() + ": error validating dead_pixels_indices_checksum checksum");
            match = false;
        }
        if (!checksums.get("centers_checksum").equals(localChecksums.get(101))) {
            LogglyProvider.e(getPrefs().getUserEmail() + ": error validating centers_checksum checksum");
            match = false;
        }
        if (!checksums.get("bins_checksum").equals(localChecksums.get(102))) {
            LogglyProvider.e(getPrefs().getUserEmail() + ": error validating bins_checksum checksum");
            match = false;
        }
        if (!checksums.get("n_pixels_per_bin_checksum").equals(localChecksums.get(103))) {
            LogglyProvider.e(getPrefs().getUserEmail() + ": error validating n_pixels_per_bin_checksum checksum");
            match = false;
        }

        // Every mismatch is logged before failing, so the log lists all the files that differ.
        if (!match) {
            showFirmwareFailedError();
        } else {
            reportChecksums(checksums);
        }
    }

    /**
     * Sends the device checksums, the image-to-spec tag and the BLE id to the server. Only a reply
     * saying the update is completed calls done(); any other reply fails the upgrade.
     */
    private void reportChecksums(final Map<String, Long> checksums) {
        LogglyProvider.d(getPrefs().getUserEmail() + ": reportChecksums: starting report firmware checksum to server...");

        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_initiate_app)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).reportFirmwareParamsChecksum(getApplicationContext(), i2sTag, getPrefs().getDeviceBleId(), checksums.get("bins_checksum") + "", checksums.get("centers_checksum") + "", checksums.get("dead_pixels_indices_checksum") + "", checksums.get("n_pixels_per_bin_checksum") + "");
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                FirmwareUpgradeResponseModel possibleAuthErrorResponse = ((FirmwareUpgradeResponseModel) response.getModel());

                if (possibleAuthErrorResponse.isUpdateCompleted()) {
                    done();
                } else {

                    LogglyProvider.e(getPrefs().getUserEmail() + ": reportChecksums: error: server rejected checksum check. resetting...");
                    showFirmwareFailedError();
                }
            }

            @Override
            protected void onErrorsDialogDismissed() {
                resetFirmware();
            }
        });
    }

    /**
     * Reads one header checksum and retries every 2 s on error or timeout, with no limit on
     * attempts.
     */
    private void performReadFileHeader(final String fileNameType, final int fileType, final Map<String, Long> checksums) {

        LogglyProvider.d(getPrefs().getUserEmail() + ": performReadFileHeader: starting read file header: " + fileNameType);

        getScioDevice().readFileHeader(fileType, new ScioInternalFileHeaderHandler() {
            @Override
            public void onSuccess(long checkSum) {
                LogglyProvider.d(getPrefs().getUserEmail() + ": performReadFileHeader: SUCCESS read file header: " + fileNameType);

                checksums.put(fileNameType, checkSum);
            }

            @Override
            public void onError() {

                LogglyProvider.e(getPrefs().getUserEmail() + ": readFileHeader on error. retrying... " + fileNameType);

                viewSwitcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performReadFileHeader(fileNameType, fileType, checksums);
                    }
                }, 2000);
            }

            @Override
            public void onTimeout() {
                LogglyProvider.e(getPrefs().getUserEmail() + ": readFileHeader on timeout. retrying... " + fileNameType);

                viewSwitcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performReadFileHeader(fileNameType, fileType, checksums);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Phases in flow order. The first set and its reset happen only for a BLE upgrade.
     */
    private enum State {
        WAITING_TO_START, DOWNLOADING_FIRST_SET, RESET_FIRST_SET, DOWNLOADING_SECOND_SET, RESET_SECOND_SET, DONE
    }

    /**
     * Message and frame indices start at -1 so the first increment of each gives 0.
     */
    private class UpgradeState {
        FirmwareFiles file = FirmwareFiles.no_file;
        private int currentMessage = -1;
        private int currentFrame = -1;
        byte[] data;
        byte[] checksum;
        byte[] currentMessageData;

        int getLength() {
            return data.length;
        }

        /**
         * Counts whole messages only; a shorter last message is still sent, as
         * performSendNextMessage shows.
         */
        int getNumberOfMessages() {
            return getLength() / 192;
        }

        /**
         * Bytes covered before currentFrame, capped to the message length: frame 0 gives 0, frame
         * 1 gives 15, frame 4 gives 15 + 3 * 19 = 72.
         */
        int getNumberOfBytesSentInCommand() {
            int sentInFrames = 0;
            if (currentFrame > 0) {
                sentInFrames += 15;
            }
            if (currentFrame > 1) {
                sentInFrames += (currentFrame - 1) * 19;
            }
            return (sentInFrames > currentMessageData.length) ? currentMessageData.length : sentInFrames;
        }

        /**
         * Adds the bytes of the full messages before this one, for example 2 * 192 + 72 = 456 at
         * message 2, frame 4.
         */
        int getNumberOfBytesSentInFile() {
            return (currentMessage * 192) + getNumberOfBytesSentInCommand();
        }

    }

    @Override
    protected boolean isSetReadyForWhiteReference() {
        return false;
    }

    @Override
    protected boolean isValidateFirmware() {
        return false;
    }


}
