package com.jalvotec.consumer.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DialogFragment;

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
public class PickerFragmentsTest {

    private final AppHost host = new AppHost();
    private final Locale locale = Locale.getDefault();
    private String reported;

    @After
    public void putBack() {
        LocaleUtils.setLocale(null);
        Locale.setDefault(locale);
    }

    /** Shows the picker, turns its unit picker and taps Set. */
    private String pick(DialogFragment picker, int unitSteps) {
        picker.show(Robolectric.setupActivity(Activity.class).getFragmentManager(), "");
        host.settle(0);
        host.spin(R.id.three, unitSteps);
        host.clickText("Set");
        return reported;
    }

    /** The height picker seeded with the stored height. */
    private String pickHeight(String stored, int unitSteps) {
        HeightPickerFragment picker = new HeightPickerFragment();
        picker.setHeight(stored);
        picker.setListener(new HeightPickerFragment.OnValuesSetListener() {
            @Override
            public void onValuesSet(int one, int two, String three) {
                reported = one + " " + two + " " + three;
            }
        });
        return pick(picker, unitSteps);
    }

    /** The weight picker seeded with the stored weight. */
    private String pickWeight(String stored, int unitSteps) {
        WeightPickerFragment picker = new WeightPickerFragment();
        picker.setWeight(stored);
        picker.setListener(new WeightPickerFragment.OnValuesSetListener() {
            @Override
            public void onValuesSet(int one, int two, String three) {
                reported = one + " " + two + " " + three;
            }
        });
        return pick(picker, unitSteps);
    }

    /** The unit goes back as "FT" or "M"; a new unit starts from its default, not a conversion. */
    @Test
    public void setReportsTheHeightInTheStoredUnitCodes() {
        assertEquals("2 5 M", pickHeight("2.05 M", 0));
        assertEquals("5 11 FT", pickHeight("5.11 FT", 0));
        assertEquals("1 50 M", pickHeight("5.11 FT", 1));
        assertEquals("5 5 FT", pickHeight("1.75 M", -1));

        // Chinese shows meters only: a stored feet height starts again from 1.50 m.
        LocaleUtils.setLocale(Locale.CHINESE);
        assertEquals("1 50 M", pickHeight("5.11 FT", 0));
    }

    /** The unit goes back as "KG" or "LBS"; a new unit starts from its default, not a conversion. */
    @Test
    public void setReportsTheWeightInTheStoredUnitCodes() {
        assertEquals("70 5 KG", pickWeight("70.5 KG", 0));
        assertEquals("132 0 LBS", pickWeight(null, 0));
        assertEquals("60 0 KG", pickWeight("150.5 LBS", 1));
        assertEquals("132 0 LBS", pickWeight("70.5 KG", -1));

        // Chinese shows kilograms only: a stored pounds weight starts again from 60.0 kg.
        LocaleUtils.setLocale(Locale.CHINESE);
        assertEquals("60 0 KG", pickWeight("150.5 LBS", 0));
    }
}
