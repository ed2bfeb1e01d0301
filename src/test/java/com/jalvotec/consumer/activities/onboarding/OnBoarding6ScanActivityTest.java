/*
 * Drives the first-scan onboarding screen through three failing scans, each followed by try again.
 * Strong ambient light leads to the high-ambient screen, a device facing air to the weak-signal
 * screen, and an unreachable server URL to the invalid-scan screen. Each condition is cleared
 * before the next is set, and the finally block restores ambient light, the sample and the server
 * URL.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.app.Activity;
import android.app.Application;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBoarding6ScanActivityTest {

    @Test
    public void aRejectedOrLostScanOpensTheMatchingErrorScreen() {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        AppHost host = new AppHost();
        host.signIn("first-scan-errors@example.com", true);
        // The onboarding state is set to calibrated, the step that comes before this scan screen.
        new Prefs(app).setOnboardingState("calibrated");
        host.launch(OnBoarding6ScanActivity.class, null);
        host.settle(1000);
        try {
            device.setAmbientLight(12000); // sunlight around the sample
            scanExpecting(host, OnBoardingScanHighAmbientActivity.class);
            // Ambient light goes back to 0 so that only the next condition causes the failure.
            device.setAmbientLight(0);
            device.setFacingAir(true); // nothing in front of the window
            scanExpecting(host, OnBoardingScanWeakSignalActivity.class);
            device.setFacingAir(false);
            ServerPrefs.setServerUrl(app, "http://127.0.0.1:1/"); // no server to reach
            scanExpecting(host, OnBoardingScanInvalidActivity.class);
        } finally {
            device.setAmbientLight(0);
            device.setFacingAir(false);
            ServerPrefs.setServerUrl(app, AppHost.server().getBaseUrl());
        }
    }

    /**
     * Presses the device button, waits up to 5 s for the expected error screen, taps try again and
     * settles 1 s back on the scan screen, so each case starts from the same place.
     */
    private static void scanExpecting(AppHost host, Class<? extends Activity> screen) {
        SimulatedSpectrometer.get().pressButton();
        host.waitFor(screen, 5000);
        host.click(R.id.tryAgain);
        host.waitFor(OnBoarding6ScanActivity.class, 0);
        host.settle(1000);
    }
}
