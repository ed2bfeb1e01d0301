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
public class WeightPickerFragmentTest {

    private final AppHost host = new AppHost();
    private final Locale locale = Locale.getDefault();
    private String reported;

    @After
    public void putBack() {
        LocaleUtils.setLocale(null);
        Locale.setDefault(locale);
    }

    /** Shows the picker seeded with the stored weight, turns its unit picker and taps Set. */
    private String pick(String stored, int unitSteps) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WeightPickerFragment picker = new WeightPickerFragment();
        picker.setWeight(stored);
        picker.setListener(new WeightPickerFragment.OnValuesSetListener() {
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

    /** The unit goes back as "KG" or "LBS"; a new unit starts from its default, not a conversion. */
    @Test
    public void setReportsTheWeightInTheStoredUnitCodes() {
        assertEquals("70 5 KG", pick("70.5 KG", 0));
        assertEquals("132 0 LBS", pick(null, 0));
        assertEquals("60 0 KG", pick("150.5 LBS", 1));
        assertEquals("132 0 LBS", pick("70.5 KG", -1));

        // Chinese shows kilograms only: a stored pounds weight starts again from 60.0 kg.
        LocaleUtils.setLocale(Locale.CHINESE);
        assertEquals("60 0 KG", pick("150.5 LBS", 0));
    }
}
