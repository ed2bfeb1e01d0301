/*
 * Robolectric tests that drive the consumer app through an AppHost, which launches screens, clicks
 * views or text, settles simulated time and tracks the activity stack, against one simulated
 * spectrometer and one test server. Each test signs in, reaches home or the scanner settings
 * through the helpers, then acts on the screen or on the device (button press, battery level,
 * firmware offer). It then checks three things: the stack, what Prefs stored, and the device's own
 * state. The device and the server outlive each test instance, so putBack restores what the tests
 * change before the next test starts.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvotec.android.common.model.FirmwareUpgradeModel;
import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.widgets.BatteryLevelView;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.FirmwareUpgradeActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.sciosettings.CalibrateActivity;
import com.jalvotec.consumer.activities.sciosettings.PowerSaverActivity;
import com.jalvotec.consumer.activities.sciosettings.RenameDeviceActivity;
import com.jalvotec.consumer.activities.sciosettings.ResetBluetoothActivity;
import com.jalvotec.consumer.activities.sciosettings.ScioSettingsActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(app);
    /**
     * The same simulated device serves every test instance, so a change one test makes reaches the
     * next unless putBack undoes it.
     */
    private final SimulatedSpectrometer device = SimulatedSpectrometer.get();

    /** The device and the server live as long as the JVM: what a test changed is put back. */
    @After
    public void putBack() {
        // Without this, a later launch from the splash screen could be sent to the firmware
        // upgrade screen, as the firmware test itself is.
        AppHost.server().clearFirmwareUpgrade();
        device.setBattery(87, false);
        // 600 s is the 10 minutes the power saver test expects to read as the starting timeout.
        device.setPowerSaverSeconds(600);
        // Only a renamed device is renamed back and reset, with 2 s settled after the reset, so
        // most tests skip that wait.
        if (!SimulatedSpectrometer.DEFAULT_NAME.equals(device.getName())) {
            device.rename(SimulatedSpectrometer.DEFAULT_NAME);
            device.reset();
            host.settle(2000);
        }
    }

    private void startAtHome() {
        host.launch(SplashScreenActivity.class, null);
        // Up to 10 s for the splash screen to hand over to home before the text Skip shown over it
        // is tapped.
        host.waitFor(HomeActivity.class, 10000);
        host.clickText("Skip");
    }

    private void waitForText(String text) {
        // Polls at most 60 times with 500 ms settles, about 30 s, and the final assert turns a
        // timeout into a failed test instead of a silent pass.
        for (int i = 0; i < 60 && !host.screenText().contains(text); i++) {
            host.settle(500);
        }
        assertTrue(host.screenText().contains(text));
    }

    /**
     * Each 1 s settle lets the drawer open, and then the settings screen come up, before the next
     * click looks for its target.
     */
    private void openSettings() {
        startAtHome();
        host.click(R.id.btnHamburger);
        host.settle(1000);
        host.clickText("Scanner settings");
        host.settle(1000);
    }

    /** A user whose device was another one pairs the simulated device, which isn't calibrated yet. */
    @Test
    public void anotherDeviceIsConnectedAndLeadsToCalibration() {
        host.signIn("dan@example.com", true);
        // A different device and id stored, plus no calibration, make choosing the simulated
        // device a switch to a device that has never been calibrated.
        prefs.setBTDevice("SCiO Old", "5C:10:00:00:00:99");
        prefs.setSCiOId("old-device");
        new ScioDevicePreferences(app).storeCalibrationData(null);
        openSettings();
        host.click(R.id.connect);
        assertTrue(host.top() instanceof SelectDeviceActivity);
        // Picks the option to connect a device other than the stored one, which lists nearby
        // devices by name.
        host.click(R.id.connectOtherNotConnected);
        host.settle(1000);
        host.clickText(SimulatedSpectrometer.DEFAULT_NAME);
        host.waitFor(CalibrateActivity.class, 10000);

        // Only home and the calibration screen remain, so the settings and selection screens were
        // closed on the way.
        assertEquals(2, host.stack.size());
        assertTrue(host.stack.get(0).get() instanceof HomeActivity);
        // Each stored identity field, from address to the image tag, now comes from the simulated
        // device and none from the old one.
        assertEquals(device.getAddress(), prefs.getBTDeviceAddress());
        assertEquals(SimulatedSpectrometer.DEFAULT_NAME, prefs.getBTDeviceName());
        assertEquals(device.getDeviceId(), prefs.getSCiOId());
        assertEquals(device.getBleId(), prefs.getDeviceBleId());
        assertEquals(device.getImage2SpecTag(), prefs.getDeviceI2STag());
    }

    /** A body-fat scan from home with no calibration stored: the scan screen asks for one. */
    private void startBodyFatScanUncalibrated(String email) {
        host.signIn(email, true).setProfile("1990 0 15", "FEMALE", "1.65", "M", "60.0", "KG");
        // Clearing the stored calibration is what makes the scan button lead to the calibration
        // screen instead of a scan.
        new ScioDevicePreferences(app).storeCalibrationData(null);
        startAtHome();
        host.clickText("Body Fat");
        // Got it dismisses the applet's info screen, which comes before its first screen.
        host.clickText("Got it");
        host.click(R.id.scan);
        host.waitFor(CalibrateActivity.class, 5000);
        host.settle(1000);
    }

    /** The scan screen asks for calibration; the device's button calibrates; then the scan goes on. */
    @Test
    public void calibratingWithTheDeviceButtonLetsTheScanGoOn() {
        startBodyFatScanUncalibrated("cal@example.com");
        // Each link shows once, after its words; "don't show again" waits for the calibration.
        for (int[] link : new int[][] {{R.id.txtWhy, R.string.why}, {R.id.cover, R.string.calibrate_instructions_cover_link_text}}) {
            String shown = ((TextView) host.top().findViewById(link[0])).getText().toString();
            // The first index of the link words must equal the shown length minus theirs: a text
            // of 20 characters with 3-character link words passes only if they first appear at
            // index 17, that is, last.
            assertEquals(shown.length() - app.getString(link[1]).length(), shown.indexOf(app.getString(link[1])));
        }
        assertFalse(host.top().findViewById(R.id.dontShowAgain).isShown());
        // The device's button alone starts the calibration; nothing on the screen is clicked.
        device.pressButton();
        waitForText("Calibration completed");
        assertTrue(host.top().findViewById(R.id.dontShowAgain).isShown());

        // Calibration leaves a white reference stored and the verified flag set before done is
        // pressed.
        assertNotNull(new ScioDevicePreferences(app).getWhiteReference());
        assertTrue(prefs.isCalibrationVerified());
        host.click(R.id.done);
        assertTrue(host.top() instanceof ScanActivity);
        // The scan screen gets 2 s of settled time before its button is pressed.
        host.settle(2000);
        host.click(R.id.scanButton);
        host.waitFor(ResultsActivity.class, 10000);
    }

    /** Back after the calibration, instead of done, reports it as done: the scan screen stays and scans. */
    @Test
    public void backAfterCalibratingKeepsTheScanScreen() {
        startBodyFatScanUncalibrated("calback@example.com");
        device.pressButton();
        waitForText("Calibration completed");

        host.back();
        // Exact class rather than instanceof: the top must be the scan screen itself.
        assertEquals(ScanActivity.class, host.top().getClass());
        host.settle(2000);
        host.click(R.id.scanButton);
        host.waitFor(ResultsActivity.class, 10000);
    }

    /**
     * Renaming through the settings writes the new name both to Prefs and to the device; putBack
     * renames and resets it afterwards.
     */
    @Test
    public void renamedDeviceKeepsItsNewName() {
        host.signIn("ren@example.com", true);
        openSettings();
        host.click(R.id.rename);
        assertTrue(host.top() instanceof RenameDeviceActivity);
        host.settle(1000);
        ((EditText) host.top().findViewById(R.id.txtNewName)).setText("SCiO Kitchen");
        host.click(R.id.btnRename);
        host.settle(2000);

        assertTrue(host.top() instanceof ScioSettingsActivity);
        assertEquals("SCiO Kitchen", prefs.getBTDeviceName());
        assertEquals("SCiO Kitchen", device.getName());
    }

    @Test
    public void powerSaverShowsTheDeviceTimeoutAndWritesTheNewOne() {
        host.signIn("pow@example.com", true);
        openSettings();
        host.click(R.id.power_saver);
        assertTrue(host.top() instanceof PowerSaverActivity);
        host.settle(2000);

        // The device starts at 600 s and the screen shows it in minutes, as 10.
        assertEquals("10", ((TextView) host.top().findViewById(R.id.timeout)).getText().toString());
        ((SeekBar) host.top().findViewById(R.id.seek)).setProgress(19);
        host.click(R.id.btnSetTimeout);
        // 4 s of settled time for the timeout to be written to the device and the screen to close.
        host.settle(4000);
        assertTrue(host.top() instanceof ScioSettingsActivity);
        assertEquals(20 * 60, device.getPowerSaverSeconds());
    }

    /** The app turns Bluetooth off and on; the system's state broadcasts are sent here. */
    @Test
    public void resetBluetoothStopsTheServiceAndTurnsTheAdapterOffAndOn() {
        host.signIn("bt@example.com", true);
        openSettings();
        host.click(R.id.connect);
        // Cleared so that index 0 below is the first service stopped by the reset.
        host.stoppedServices.clear();
        host.clickText("Reset Bluetooth");

        assertTrue(host.top() instanceof ResetBluetoothActivity);
        assertEquals(SCiOBLeService.class.getName(), host.stoppedServices.get(0).getComponent().getClassName());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The reset screen has turned the adapter off before any broadcast arrives.
        assertFalse(adapter.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.settle(500);
        // On the off broadcast the adapter is turned back on, but the screen stays until the on
        // broadcast comes.
        assertTrue(adapter.isEnabled());
        assertTrue(host.top() instanceof ResetBluetoothActivity);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.settle(500);
        assertTrue(host.top() instanceof SelectDeviceActivity);
    }

    @Test
    public void deviceBatteryLevelShowsInTheDrawerAndTheSettings() {
        // Set before sign-in so that the first reading the app takes is already 42.
        device.setBattery(42, false);
        host.signIn("bat@example.com", true);
        startAtHome();
        host.settle(2000);
        host.click(R.id.btnHamburger);
        host.settle(1000);
        // The drawer's level view is found among all the views, and it reports the level through
        // its content description.
        assertEquals("42%", AppHost.find(BatteryLevelView.class).getContentDescription());
        host.clickText("Scanner settings");
        host.settle(1000);

        assertEquals("42%", host.top().findViewById(R.id.battery).getContentDescription());
        device.setBattery(30, false);
        // The new level is shown only after 4.5 s of settled time; the screen does not change at
        // once.
        host.settle(4500);
        assertEquals("30%", host.top().findViewById(R.id.battery).getContentDescription());
    }

    @Test
    public void firmwareFilesReachTheDeviceAndItsChecksumsTheServer() {
        FirmwareFiles[] files = {FirmwareFiles.dead_pixels_indices, FirmwareFiles.centers, FirmwareFiles.bins, FirmwareFiles.n_pixels_per_bin};
        for (FirmwareFiles file : files) {
            // Each file gets 300 plus its value bytes, byte i being i times that value cut to a
            // byte; a value of 2 would give 302 bytes 0, 2, 4, wrapping every 128.
            byte[] content = new byte[300 + file.getValue()];
            for (int i = 0; i < content.length; i++) {
                content[i] = (byte) (i * file.getValue());
            }
            AppHost.server().setFirmwareUpgrade(file, content);
        }
        // The versions before the upgrade, compared with the versions after it below.
        String versions = device.getFirmwareFileVersions();
        host.signIn("fay@example.com", true);
        host.launch(SplashScreenActivity.class, null);
        // With files offered, the splash screen leads to the upgrade screen instead of home.
        host.waitFor(FirmwareUpgradeActivity.class, 10000);
        host.settle(1000);
        host.click(R.id.btnStart);
        host.settle(300);
        // Back is pressed 300 ms into the upgrade, while it still runs, so it must be refused with
        // a toast.
        host.back();

        assertTrue(host.top() instanceof FirmwareUpgradeActivity);
        assertEquals(app.getString(R.string.firmware_upgrade_back_disabled), ShadowToast.getTextOfLatestToast());
        waitForText("The upgrade is complete.");
        assertFalse(versions.equals(device.getFirmwareFileVersions()));
        // After completion, no files wait in Prefs and no upgrade is flagged as required.
        assertTrue(prefs.getFirmwareFiles().getFiles().isEmpty());
        assertFalse(prefs.isFirmwareUpgradeRequired());
        // The server, asked with the device's new versions, no longer offers an upgrade.
        FirmwareUpgradeModel offer = (FirmwareUpgradeModel) new ServerAPI(ConsumerModelParser.getInstance())
                .getFirmwareUpgrade(app, device.getBleId(), device.getFirmwareFileVersions(), device.getImage2SpecTag()).getModel();
        assertFalse(offer.isNeedUpgrade());
        host.click(R.id.btnOk);
        assertTrue(host.top() instanceof HomeActivity);
    }
}
