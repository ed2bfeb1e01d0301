/*
 * Drives the device's first set-up end to end on Robolectric through AppHost, which signs a user
 * in, launches screens, taps views, waits for activities and lets time pass with settle. Each test
 * seeds the stored onboarding state ("paired" or "calibrated") so the app starts at the step under
 * test, and the middle tests check that the state moves on to "calibrated" and then "done". The
 * simulated spectrometer stands in for hardware: tests press its button to start calibration or a
 * scan and read back the ids it reports. The final test checks the analytics counters on their
 * own, without any screen.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.data.LineData;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding1ConnectActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding2ConnectActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding3CalibrateActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding4CalibrateActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding5ScanExplainActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding6ScanActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding7ScanResultsActivity;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The first set-up of a device, from the first start after login to home: Bluetooth and pairing,
 * the first calibration, the scan explainer, the first scan and its result.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {

    @Test
    public void turnsOnBluetoothFindsPairsAndRenamesTheDevice() throws InterruptedException {
        AppHost host = new AppHost();
        host.signIn("onboard-pair@example.com", false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off so the first screen must turn it on through its own button.
        shadowOf(adapter).setEnabled(false);
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(OnBoarding1ConnectActivity.class, 10000);

        host.click(R.id.enableBluetooth);
        assertTrue(adapter.isEnabled());
        host.click(R.id.btnHaveScio);
        host.waitFor(OnBoarding2ConnectActivity.class, 0);
        host.settle(1000);
        ListView list = (ListView) host.top().findViewById(R.id.list);
        // The list holds two rows: the header and the one simulated device.
        assertEquals(2, list.getCount()); // the header and the one device
        assertTrue(host.screenText().contains(SimulatedSpectrometer.DEFAULT_NAME));

        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        try {
            // Position 1 skips the header row and picks the device.
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            host.settle(1000);
            Prefs prefs = new Prefs(host.top());
            assertEquals(SimulatedSpectrometer.ADDRESS, prefs.getBTDeviceAddress());
            assertEquals(device.getDeviceId(), prefs.getSCiOId());
            assertEquals(device.getBleId(), prefs.getDeviceBleId());
            assertTrue(prefs.isFirmwareUpgradeChecked());
            // Polls for at most 100 × 20 ms, about two seconds, and stops early once both values
            // have arrived.
            for (int i = 0; i < 100 && (prefs.getScioVersion() == null || prefs.getAccessoriesCover() == null); i++) {
                Thread.sleep(20); // both come from the server on threads of their own
            }
            assertEquals("handheld_v1", prefs.getScioVersion());
            assertEquals("CV100001", prefs.getAccessoriesCover());

            // The new name must reach both the prefs and the simulator itself, as the two
            // assertions after the next screen check.
            host.type(R.id.newName, "SCiO Kitchen");
            host.click(R.id.next);
            host.waitFor(OnBoarding3CalibrateActivity.class, 1000);
            assertEquals("SCiO Kitchen", prefs.getBTDeviceName());
            assertEquals("SCiO Kitchen", device.getName());
            assertEquals("paired", prefs.getOnboardingState());
        } finally {
            // Runs even when an assertion fails, so the rename and pairing done to the simulator
            // are undone.
            device.rename(SimulatedSpectrometer.DEFAULT_NAME);
            device.reset();
        }
    }

    @Test
    public void calibratesThroughTheDeviceAndGoesToTheScanExplainer() {
        AppHost host = new AppHost();
        host.signIn("onboard-calibrate@example.com", true);
        // As pairing leaves it: the device paired, not calibrated.
        new ScioDevicePreferences(RuntimeEnvironment.getApplication()).storeCalibrationData(null);
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setOnboardingState("paired");

        // Opens the calibration screen directly rather than through the splash screen.
        host.launch(OnBoarding3CalibrateActivity.class, null);
        host.settle(1000);
        host.click(R.id.btnTryCalibrate);
        host.waitFor(OnBoarding4CalibrateActivity.class, 1000);
        host.settle(1000);
        // The device's button starts the calibration; the three-second settle gives it time to
        // finish and update the screen.
        SimulatedSpectrometer.get().pressButton();
        host.settle(3000);
        assertTrue(host.screenText().contains("Calibration completed"));
        assertEquals("calibrated", prefs.getOnboardingState());
        // A stored white reference shows that the calibration result was saved, not only shown.
        assertNotNull(new ScioDevicePreferences(host.top()).getWhiteReference());

        host.click(R.id.btnFirstScan);
        host.waitFor(OnBoarding5ScanExplainActivity.class, 1000);
    }

    @Test
    public void explainerPlaysItsClipsAndSkipEndsOnboardingAtHome() {
        AppHost host = new AppHost();
        host.signIn("onboard-explain@example.com", true);
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // With the device calibrated, the splash screen goes straight to the scan explainer, as
        // the wait below checks.
        prefs.setOnboardingState("calibrated");
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(OnBoarding5ScanExplainActivity.class, 10000);

        View buttons = host.top().findViewById(R.id.buttons1);
        assertEquals(View.GONE, buttons.getVisibility());
        host.settle(1200); // the clip runs, then the page's buttons show
        assertEquals(View.VISIBLE, buttons.getVisibility());
        host.click(R.id.gotIt);
        // Tapping gotIt starts the next clip; its buttons stay hidden until that clip has run.
        assertFalse(host.top().findViewById(R.id.buttons2).isShown());
        host.settle(1200);
        assertTrue(host.top().findViewById(R.id.buttons2).isShown());

        // Skip leaves the explainer early, yet onboarding still counts as done.
        host.click(R.id.skip);
        host.waitFor(HomeActivity.class, 1000);
        assertEquals("done", prefs.getOnboardingState());
    }

    @Test
    public void firstScanShowsTheServersSpectrumSharesItAndStartsTheApp() {
        AppHost host = new AppHost();
        host.signIn("onboard-scan@example.com", true);
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setOnboardingState("calibrated");
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(OnBoarding5ScanExplainActivity.class, 10000);
        // Each explainer page needs its clip to run before its button can be tapped: gotIt, then
        // cool, then startScan.
        host.settle(1200);
        host.click(R.id.gotIt);
        host.settle(1200);
        host.click(R.id.cool);
        host.settle(1200);
        host.click(R.id.startScan);
        host.waitFor(OnBoarding6ScanActivity.class, 0);
        host.settle(1000);

        SimulatedSpectrometer.get().pressButton();
        OnBoarding7ScanResultsActivity results = host.waitFor(OnBoarding7ScanResultsActivity.class, 5000);
        // Reaching the results screen already marks onboarding done, before the user taps start.
        assertEquals("done", prefs.getOnboardingState());
        // Reads the chart's data field by reflection; the first data set has one entry per sensor
        // pixel.
        LineData chart = ReflectionHelpers.getField(results.findViewById(R.id.chart), "data");
        assertEquals(SimulatedSpectrometer.PIXELS, chart.getDataSets().get(0).getEntries().size());

        host.click(R.id.share);
        host.settle(500);
        // host.external records intents sent out of the app, so the last one comes from the share
        // tap.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send of a PNG image with a stream Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertNotNull((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));

        host.click(R.id.start);
        host.waitFor(HomeActivity.class, 1000);
    }

    /** A scan screen starting after the first guide resets its own error count, not the guide's. */
    @Test
    public void theFirstGuidesScanErrorsOutliveAnAppletsErrorCount() {
        AnalyticsPrefs prefs = new AnalyticsPrefs(RuntimeEnvironment.getApplication());
        AnalyticsPrefs.OnboardingAnalytics guide = new AnalyticsPrefs.OnboardingAnalytics();
        guide.numberOfScanErrors = 2;
        prefs.setOnboardingAnalytics(guide);
        prefs.resetFinishedApplet();
        // Adds one error to the count that resetFinishedApplet has just reset, leaving the guide's
        // count of 2 untouched.
        prefs.setAppFinishedNumberOfError(prefs.getAppFinishedNumberOfError() + 1);
        assertEquals(2, prefs.getOnboardingAnalytics().numberOfScanErrors);
        assertEquals(1, prefs.getAppFinishedNumberOfError());
    }
}
