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
        }
        host.settle(2000);
        host.clickText("Skip");
        host.clickText("Body Fat");
        host.clickText("Got it");
        host.click(R.id.scan);
        host.click(R.id.male);
        host.click(R.id.age);
        host.clickText("Set");
        host.click(R.id.height);
        host.clickText("Set");
        host.click(R.id.weight);
        host.clickText("Set");
        host.print();
        host.click(R.id.scan);
        host.settle(3000);
        host.print();
        host.click(R.id.scanButton);
        for (int i = 0; i < 10; i++) { host.settle(1000); host.print(); }
        System.out.println(AppHost.windows().size());
    }
}
