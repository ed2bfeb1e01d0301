/*
 * Checks the remind-me-later timing of the upgrade prompt. With the server offering version 9.0,
 * the splash screen opens UpdateAvailableActivity, closing it leads home, and a restart right away
 * goes straight home again. Backdating every stored key ending in last.remaind.me.later makes the
 * next restart show the prompt again; the finally block clears the versions for later tests.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void laterHidesTheUpgradePromptForFifteenMinutes() {
        AppHost host = new AppHost();
        host.signIn("later@example.com", true);
        try {
            AppHost.server().setAppVersions("9.0", null, "");
            host.launch(SplashScreenActivity.class, null);
            host.waitFor(UpdateAvailableActivity.class);
            // Closing the prompt is what stores the remind-me-later time that the restarts below
            // read.
            host.click(R.id.close);
            host.waitFor(HomeActivity.class);

            host.restartApp();
            host.waitFor(HomeActivity.class);

            // The app reads the wall clock, so "16 minutes later" moves the stored time back.
            SharedPreferences prefs = new Prefs(host.top()).getSharedPreferences();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().endsWith("last.remaind.me.later")) {
                    // 16 * 60 * 1000 = 960000 ms, one minute past the fifteen-minute window, so
                    // the stored moment now lies outside it.
                    prefs.edit().putLong(entry.getKey(), (Long) entry.getValue() - 16 * 60 * 1000).commit();
                }
            }
            host.restartApp();
            host.waitFor(UpdateAvailableActivity.class);
        } finally {
            AppHost.server().setAppVersions(null, null, "");
        }
    }
}
