package com.jalvotec.consumer.jobs;

import android.widget.ListView;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    static void waitFor(AppHost host, Class<?> cls) throws Exception {
        for (int i = 0; i < 100 && !cls.isInstance(host.top()); i++) {
            host.settle(200);
            Thread.sleep(30);
            host.print();
        }
    }

    @Test
    public void explore() throws Exception {
        AppHost host = new AppHost();
        host.signIn("explore@example.com", true);
        host.launch(SplashScreenActivity.class, null);
        waitFor(host, HomeActivity.class);
        host.settle(1000);
        host.print();
        ListView list = (ListView) host.top().findViewById(R.id.list);
        System.out.println("rows " + list.getCount() + " children " + list.getChildCount());
        list.performItemClick(null, 0, 0);
        host.settle(500);
        host.print();
        host.click(R.id.gotIt);
        host.settle(1000);
        host.print();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        SimulatedSpectrometer.get().pressButton();
        waitFor(host, ResultsActivity.class);
        host.settle(1000);
        host.print();
    }
}
