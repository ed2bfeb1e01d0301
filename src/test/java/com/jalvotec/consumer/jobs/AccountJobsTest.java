package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.LoginActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding1ConnectActivity;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void registeredUserLogsInAndGoesOnToOnboarding() {
        AppHost.server().addUser("ann@example.com", "secret123");
        AppHost host = new AppHost();
        host.launch(SplashScreenActivity.class, null);
        host.settle(3000);
        assertTrue(host.top() instanceof LoginActivity);
        ((EditText) host.top().findViewById(R.id.txtEmail)).setText("ann@example.com");
        ((EditText) host.top().findViewById(R.id.txtPassword)).setText("secret123");
        host.click(R.id.btnLogin);
        for (int i = 0; i < 20 && !(host.top() instanceof OnBoarding1ConnectActivity); i++) {
            host.settle(500);
            host.print();
        }
        assertTrue(host.top() instanceof OnBoarding1ConnectActivity);
        assertTrue(new Prefs(host.top()).hasToken());
    }
}
