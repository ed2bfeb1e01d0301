/*
 * Dialog that lets the user pick a birth date inside an age window and sends the chosen year,
 * month and day to the listener when the set button is pressed. The start date comes from a stored
 * "year month day" string if setBirthDay was called before the view is created; otherwise it is
 * today's month and day, 25 years back. The picker's change callback keeps mYear, mMonth and mDay
 * current, and those fields are what the button sends.
 */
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
import android.widget.DatePicker;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;

import java.util.Calendar;

public class BirthDayPickerFragment extends DialogFragment {

    /**
     * Ages in years relative to the current year: the earliest selectable date is January 1 of
     * current year minus 120, the latest is December 31 of current year minus 18, and the default
     * year is current year minus 25.
     */
    private static final int MAXIMAL_AGE = 120;
    private static final int MINIMAL_AGE = 18;
    private static final int INITIAL_AGE = 25;

    private int mDay;
    private int mMonth;
    private int mYear;
    private String birthDay;

    private OnValuesSetListener listener;

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public interface OnValuesSetListener {

        void onValuesSet(int y, int m, int d);
    }


    public void setListener(OnValuesSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog gets its content, which is
        // why it is done as soon as the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.dialog_bday_picker, null);
        final Button set = (Button) view.findViewById(R.id.set);
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The month is zero-based, as DatePicker and Calendar give it, so 0 means
                    // January.
                    listener.onValuesSet(mYear, mMonth, mDay);

                }
                dismiss();
            }
        });
        Calendar cal = Calendar.getInstance();

        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        int minimalAbsoluteAge = currentYear - MINIMAL_AGE;
        // Despite its name, this holds a year, not an age; the stored birthday's year replaces it
        // below.
        int initialAge = currentYear - INITIAL_AGE;

        // Stored birthday is "year month day"
        if (!StringUtils.isEmpty(birthDay)){
            String[] split = birthDay.split(" ");
            // The stored string must hold three space-separated integers with a zero-based month.
            // Fewer parts throw ArrayIndexOutOfBoundsException, and non-numeric parts throw
            // NumberFormatException.
            initialAge = Integer.valueOf(split[0]);
            currentMonth = Integer.valueOf(split[1]);
            currentDay = Integer.valueOf(split[2]);
        }

        DatePicker pickerYears = (DatePicker) view.findViewById(R.id.dp);


        pickerYears.init(initialAge, currentMonth, currentDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
            }
        });

        // The fields are seeded because the change callback fires only when the user moves the
        // picker. Pressing set without touching it then sends the initial date.
        mYear = initialAge;
        mMonth = currentMonth;
        mDay = currentDay;

        pickerYears.updateDate(initialAge, currentMonth, currentDay);

        // cal.set changes only the date and keeps the time of day from getInstance, so both bounds
        // carry the current clock time.
        cal.set(currentYear - MAXIMAL_AGE, 0, 1);
        pickerYears.setMinDate(cal.getTimeInMillis());


        // Month 11 is December, so every date in the year the user turns 18 stays selectable.
        cal.set(minimalAbsoluteAge, 11, 31);
        pickerYears.setMaxDate(cal.getTimeInMillis());


        // Stops the picker's inner text fields from taking focus, so dates are chosen by scrolling
        // rather than typing.
        pickerYears.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);


        return view;
    }
}
