/*
 * Calibrates with the simulated spectrometer facing air, first with the server's
 * calibration_validation rollout flag on and then with it off. With validation on, the
 * invalid-calibration screen appears, no white reference is kept and the onboarding state stays
 * paired. With it off, a second user's calibration completes and the state becomes calibrated. The
 * finally block puts the device back to facing a sample and turns the flag on again.
 */
package com.jalvotec.consumer.activities.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBoarding4CalibrateActivityTest {

    @Test
    public void aCalibrationOutOfTheCoverFailsOnlyWhenTheServerValidatesIt() {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        AppHost host = new AppHost();
        host.signIn("calibrate-no-cover@example.com", true);
        Prefs prefs = new Prefs(app);
        // The state is set to paired so the test can show that a failed calibration does not move
        // it on.
        prefs.setOnboardingState("paired");
        device.setFacingAir(true);
        try {
            host.launch(OnBoarding4CalibrateActivity.class, null);
            host.settle(1000);
            host.click(R.id.btnCalibrate);
            host.waitFor(OnBoardingInvalidCalibrationActivity.class, 3000);
            // A rejected calibration must not leave the measured white reference stored.
            assertNull(new ScioDevicePreferences(app).getWhiteReference());
            assertEquals("paired", prefs.getOnboardingState());
            host.click(R.id.tryAgain);

            // The flag changes before the second sign-in, so the second user's attempt runs with
            // validation off.
            AppHost.server().setRolloutFlag("calibration_validation", false);
            host.signIn("calibrate-unvalidated@example.com", true);
            host.waitFor(OnBoarding4CalibrateActivity.class, 0);
            host.settle(1000);
            host.click(R.id.btnCalibrate);
            host.settle(3000);
            // The device still faces air; the same kind of reading now passes because the server
            // no longer validates it.
            assertTrue(host.screenText().contains("Calibration completed"));
            assertEquals("calibrated", new Prefs(app).getOnboardingState());
        } finally {
            device.setFacingAir(false);
            AppHost.server().setRolloutFlag("calibration_validation", true);
        }
    }
}
