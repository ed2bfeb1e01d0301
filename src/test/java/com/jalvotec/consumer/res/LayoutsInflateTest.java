/*
 * Inflates every layout resource listed in R.layout inside a running screen of a signed-in app.
 * Each failure is collected instead of stopping the test at the first one.
 */
package com.jalvotec.consumer.res;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    /** Every layout inflates in the app's theme inside one of its screens. */
    @Test
    public void everyLayoutInflatesInTheAppTheme() throws Exception {
        AppHost host = new AppHost();
        host.signIn("layouts@example.com", false);
        // A launched activity supplies an inflater that carries the app's theme, so theme
        // attributes referenced by layouts resolve.
        Activity activity = host.launch(AboutActivity.class, null);
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            try {
                // Each field's static int resource id is read by reflection. Attaching to a fresh
                // LinearLayout gives every layout real parent layout params.
                inflater.inflate(field.getInt(null), new LinearLayout(activity), true);
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // The failure list, holding each layout name with its exception, serves as the assertion
        // message.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
