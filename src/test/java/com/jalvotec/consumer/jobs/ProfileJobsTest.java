package com.jalvotec.consumer.jobs;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void explore() {
        AppHost host = new AppHost();
        host.signIn("explore1@example.com", true).setName("Ann", "Lee");
        host.launch(SplashScreenActivity.class, null);
        for (int i = 0; i < 20 && !(host.top() instanceof HomeActivity); i++) {
            host.settle(500);
            host.print();
        }
        host.settle(2000);
        host.print();
        host.clickText("Skip");
        host.openDrawer();
        android.widget.ListView l = host.top().findViewById(R.id.navList);
        System.out.println("drawer children " + l.getChildCount() + " count " + l.getCount() + " shown " + l.isShown() + " h " + l.getHeight());
        host.print();
        host.clickText("My profile");
        host.settle(1000);
        host.print();
        host.back();
        host.openDrawer();
        host.clickText("Scanner settings");
        host.settle(3000);
        host.print();
        System.out.println(host.top().findViewById(R.id.battery).getContentDescription());
    }
}
