package com.jalvotec.consumer.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.LocaleUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HeightPickerFragmentTest {

    private final AppHost host = new AppHost();
    private final Locale locale = Locale.getDefault();
    private String reported;

    @After
    public void putBack() {
        LocaleUtils.setLocale(null);
        Locale.setDefault(locale);
    }

    /** Shows the picker seeded with the stored height, turns its unit picker and taps Set. */
    private String pick(String stored, int unitSteps) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        HeightPickerFragment picker = new HeightPickerFragment();
        picker.setHeight(stored);
        picker.setListener(new HeightPickerFragment.OnValuesSetListener() {
            @Override
            public void onValuesSet(int one, int two, String three) {
                reported = one + " " + two + " " + three;
            }
        });
        picker.show(activity.getFragmentManager(), "");
        host.settle(0);
        host.spin(R.id.three, unitSteps);
        host.clickText("Set");
        return reported;
    }

    /** The unit goes back as "FT" or "M"; a new unit starts from its default, not a conversion. */
    @Test
    public void setReportsTheHeightInTheStoredUnitCodes() {
        assertEquals("2 5 M", pick("2.05 M", 0));
        assertEquals("5 11 FT", pick("5.11 FT", 0));
        assertEquals("1 50 M", pick("5.11 FT", 1));
        assertEquals("5 5 FT", pick("1.75 M", -1));

        // Chinese shows meters only: a stored feet height starts again from 1.50 m.
        LocaleUtils.setLocale(Locale.CHINESE);
        assertEquals("1 50 M", pick("5.11 FT", 0));
    }
}
