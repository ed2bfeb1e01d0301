package com.jalvotec.consumer.jobs;

import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private final AppHost host = new AppHost();

    @Test
    public void explore() {
        host.signIn("dan@example.com", true);
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setBTDevice("SCiO Old", "5C:10:00:00:00:99");
        prefs.setSCiOId("old-device");
        new ScioDevicePreferences(RuntimeEnvironment.getApplication()).storeCalibrationData(null);
        host.launch(SplashScreenActivity.class, null);
        host.until(HomeActivity.class, 10000);
        host.clickText("Skip");
        host.openDrawer();
        host.clickText("Scanner settings");
        host.print();
        host.click(R.id.connect);
        host.settle(2000);
        host.print();
        host.click(R.id.connectOtherNotConnected);
        host.settle(2000);
        host.print();
        System.out.println("WR " + new ScioDevicePreferences(RuntimeEnvironment.getApplication()).getWhiteReference());
        host.clickText("SCiO Sim");
        for (int i = 0; i < 10; i++) { host.settle(1000); host.print(); System.out.println(host.stack.size() + " " + host.external);}
        System.out.println(host.stack.size() + " " + prefs.getSCiOId() + " " + prefs.getBTDeviceAddress() + " " + prefs.getDeviceBleId());
    }
}
