package com.jalvotec.consumer;

import static org.junit.Assert.assertTrue;

import com.jalvotec.consumer.activities.LoginActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: SplashScreenActivity launched as the launcher would, against the stand-in
 * server, printing each screen that it reaches with its visible text (README: how to start it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startsFromTheLauncherAndReachesTheLoginScreen() {
        AppHost host = new AppHost();
        host.launch(SplashScreenActivity.class, null);
        host.print();
        for (int i = 0; i < 20 && !(host.top() instanceof LoginActivity); i++) {
            host.settle(500);
            host.print();
        }
        assertTrue(host.top() instanceof LoginActivity);
    }
}
