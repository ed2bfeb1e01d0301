/*
 * Signs in a user who already owns ten mini applets, starts the app from the splash screen and,
 * once home is reached, checks that adding another shows the limit message instead of the workshop
 * welcome and stays on the home screen.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.workshop.MiniApplets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void aUserWithTenMiniAppletsIsToldThatNoMoreCanBeAdded() {
        AppHost host = new AppHost();
        host.signIn("home-ten@example.com", true);
        // Ten applets are created before the app starts, the count the limit message is checked
        // for.
        for (int i = 1; i <= 10; i++) {
            MiniApplets.create("Applet " + i);
        }
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class, 10000);
        host.settle(500);

        host.click(R.id.addApplets);
        String shown = host.screenText();
        assertTrue(shown, shown.contains(host.top().getString(R.string.workshop_max_collections_message)));
        assertFalse(shown.contains("Welcome to the workshop"));
        assertTrue(host.top() instanceof HomeActivity);
    }
}
