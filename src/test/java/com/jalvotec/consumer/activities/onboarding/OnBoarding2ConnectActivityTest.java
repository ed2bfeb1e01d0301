/*
 * Checks the pairing screen when no device answers. After the scan windows pass, it moves to
 * OnBoardingScioNotFoundActivity and Prefs counts one not-found. With announcing turned back on,
 * try again returns to the connect screen, whose list then holds a header row and the device.
 */
package com.jalvotec.consumer.activities.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnBoarding2ConnectActivityTest {

    @Test
    public void notFoundAfterTwoEmptyScanWindowsThenTryAgainSearchesAnew() {
        AppHost host = new AppHost();
        host.signIn("pair-not-found@example.com", false);
        // Turning announceDevice off keeps the simulated device out of scan results.
        host.announceDevice = false;
        host.launch(OnBoarding2ConnectActivity.class, null);

        host.settle(9000); // two 5 s scan windows, the second not yet over
        assertTrue(host.top() instanceof OnBoarding2ConnectActivity);
        // Allowing 2000 ms more makes 11 s in total, past the end of the second 5 s window at 10
        // s.
        host.waitFor(OnBoardingScioNotFoundActivity.class, 2000);
        assertEquals(1, new Prefs(host.top()).getOnboardingNotFoundCount());

        host.announceDevice = true;
        host.click(R.id.tryAgain);
        host.waitFor(OnBoarding2ConnectActivity.class, 0);
        // The 1 s settle gives the new search time to find the device that is now announced.
        host.settle(1000);
        assertEquals(2, ((ListView) host.top().findViewById(R.id.list)).getCount()); // the header and the device
    }
}
