package com.jalvotec.consumer.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.LocaleUtils;

/**
 * Dialog with three number pickers for a height: a whole part, a second part and a unit. The set
 * button reports them to the listener as (one, two, "FT" or "M"). onCreate loads the localized
 * unit labels. onCreateView then builds the pickers for the locale, offering metres only for
 * Chinese and feet or metres otherwise, and finally applies any height given through setHeight.
 * The one, two and three fields follow the pickers through change listeners, and a unit change
 * resets both number pickers to that unit's defaults.
 */
public class HeightPickerFragment extends DialogFragment {


    /**
     * FEET and METER are the localized labels shown in the unit picker and compared against three.
     * FEET_ENG and METER_ENG are the fixed codes sent to the listener.
     */
    private String FEET;
    private String METER;
    private String FEET_ENG = "FT";
    private String METER_ENG = "M";

    /**
     * The unit picker's index addresses this array, so index 0 is feet and 1 is metres.
     */
    private String[] FEET_METER;

    private String[] METER_ONLY;

    private OnValuesSetListener listener;

    private int one;
    private int two;
    private String three;

    private String height;

    public void setHeight(String height) {
        this.height = height;
    }

    public interface OnValuesSetListener {

        void onValuesSet(int one, int two, String three);
    }


    public void setListener(OnValuesSetListener listener) {
        this.listener = listener;
    }

    /**
     * Labels are loaded here, so onCreateView, which reads them, depends on onCreate having run
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FEET = getString(R.string.feet);
        METER = getString(R.string.meter);
        FEET_METER = new String[]{FEET, METER};
        METER_ONLY = new String[]{METER};

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.dialog_height_picker, null);
        Button set = (Button) view.findViewById(R.id.set);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onValuesSet(one, two, getUnitType());
                }
                dismiss();
            }
        });
        NumberPicker onePicker = (NumberPicker) view.findViewById(R.id.one);
        NumberPicker twoPicker = (NumberPicker) view.findViewById(R.id.two);
        NumberPicker threePicker = (NumberPicker) view.findViewById(R.id.three);

        initPicker(onePicker, twoPicker, threePicker);

        handleCurrentHeight(onePicker, twoPicker, threePicker);

        return view;
    }

    private String getUnitType() {
        // Any unit label other than the metre label is reported as "FT".
        return three.equals(METER) ? METER_ENG : FEET_ENG;
    }

    // Stored height is "<one>.<two> <unit>"
    private void handleCurrentHeight(NumberPicker onePicker, NumberPicker twoPicker, NumberPicker threePicker) {
        if (!StringUtils.isEmpty(height)) {
            // The stored format is "<one>.<two> <unit>". For example, "5.7 FT" gives the unit
            // token "FT", which is passed through tryGetStringAsKey and then compared with the
            // localized labels.
            String s = height.split(" ")[1];
            three = StringUtils.tryGetStringAsKey(getActivity(), s);
            // In a Chinese locale a stored feet height is not converted. The unit becomes metre,
            // and the pickers keep their metre defaults of 1 and 50.
            if (three.equals(FEET)) {
                if (LocaleUtils.isChinese(getActivity())) {
                    three = METER;
                    return;
                }
            }
            // If no label matches, index 0, feet, is selected.
            int value = 0;
            for (int i = 0; i < FEET_METER.length; i++) {
                if (FEET_METER[i].equals(three)) {
                    value = i;
                    break;
                }
            }
            // The unit is applied and setupPickers resets ranges and defaults before the stored
            // numbers are set. The reverse order would have the defaults overwrite them.
            threePicker.setValue(value);
            setupPickers(onePicker, twoPicker);

            // For "5.7 FT", splitting on "." gives "5" and "7 FT", so one becomes 5 and two
            // becomes 7. A string with no dot throws ArrayIndexOutOfBoundsException.
            String[] split = height.split("\\.");
            one = Integer.valueOf(split[0]);
            onePicker.setValue(one);
            two = Integer.valueOf(split[1].split(" ")[0]);
            twoPicker.setValue(two);
        }
    }

    private void setupPickers(NumberPicker onePicker, NumberPicker twoPicker){
        // For feet, the first picker runs from 3 to 7 and the second from 0 to 12, with defaults 5
        // and 5. For metres they run from 1 to 2 and 0 to 99, with defaults 1 and 50. A label
        // matching neither leaves the pickers as they are.
        if (three.equals(FEET)) {
            onePicker.setMinValue(3);
            onePicker.setMaxValue(7);
            onePicker.setValue(5);
            one = 5;

            twoPicker.setMinValue(0);
            twoPicker.setMaxValue(12);
            twoPicker.setValue(5);
            two = 5;

        } else if (three.equals(METER)) {
            onePicker.setMinValue(1);
            onePicker.setMaxValue(2);
            onePicker.setValue(1);
            one = 1;

            twoPicker.setMinValue(0);
            twoPicker.setMaxValue(99);
            twoPicker.setValue(50);
            two = 50;
        }

    }

    private void initPicker(NumberPicker onePicker, NumberPicker twoPicker, NumberPicker threePicker) {
        // The locale alone decides whether the unit picker offers a choice.
        if (LocaleUtils.isChinese(getActivity())) {
            initWithMeterOnly(onePicker, twoPicker, threePicker);
        } else{
            initWithFeetAndMeter(onePicker, twoPicker, threePicker);
        }
    }

    private void initWithFeetAndMeter(final NumberPicker onePicker, final NumberPicker twoPicker, final NumberPicker threePicker) {
        one = 5;
        two = 5;
        three = FEET;

        // Blocking focus on inner views stops keyboard editing, so the fields change only through
        // the listeners below.
        onePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        onePicker.setMaxValue(7);
        onePicker.setMinValue(4);
        onePicker.setValue(one);
        onePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                one = newVal;
            }
        });

        twoPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        twoPicker.setMaxValue(12);
        twoPicker.setMinValue(0);
        twoPicker.setValue(two);
        twoPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                two = newVal;
            }
        });

        threePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The labels from FEET_METER are shown in place of the numbers 0 and 1.
        threePicker.setDisplayedValues(FEET_METER);
        threePicker.setMaxValue(FEET_METER.length - 1);
        threePicker.setMinValue(0);
        // Changing the unit stores the new label and resets both number pickers, so any earlier
        // whole and second parts are discarded.
        threePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                three = FEET_METER[newVal];
                setupPickers(onePicker, twoPicker);
            }
        });
    }

    /**
     * There is a single unit here, so the unit picker gets no change listener and three stays
     * METER.
     */
    private void initWithMeterOnly(final NumberPicker onePicker, final NumberPicker twoPicker, final NumberPicker threePicker) {
        one = 1;
        two = 50;
        three = METER;

        onePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        onePicker.setMaxValue(2);
        onePicker.setMinValue(1);
        onePicker.setValue(one);
        onePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                one = newVal;
            }
        });

        twoPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        twoPicker.setMaxValue(99);
        twoPicker.setMinValue(0);
        twoPicker.setValue(two);
        twoPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                two = newVal;
            }
        });

        threePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        threePicker.setDisplayedValues(METER_ONLY);
        threePicker.setMaxValue(METER_ONLY.length - 1);
        threePicker.setMinValue(0);
    }
}
