/*
 * Reads body-fat profile values (age, gender and weight) from Prefs, taken from the guest fields
 * or the stored UserModel depending on the guest flag. Weight strings have the form value, space,
 * unit, and the KG checks split on that space.
 */
package com.jalvotec.consumer.utils;

import android.content.Context;

import com.jalvotec.common.model.UserModel;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class BodyFatUtils {
 
    public static int getAge(Context context, boolean guest) {
        Prefs prefs = new Prefs(context);
        String birthday = guest ? prefs.getBodyFatGuestBirthDate() : prefs.getUserModel().getBirthday();

        // Birthday text is three space-separated numbers, year, month and day, with the month
        // stored zero-based, so a stored 0 becomes Joda month 1 below.
        String[] parts = birthday.split(" ");
        int year = Integer.valueOf(parts[0]);
        int month = Integer.valueOf(parts[1]);
        int day = Integer.valueOf(parts[2]);
        LocalDate birthdate = new LocalDate(year , month + 1, day);  //Birth date
        LocalDate now = new LocalDate();                    //Today's date
        // Counts whole years only, so the age rises on the birthday itself and not before.
        return Years.yearsBetween(birthdate, now).getYears();
    }

    public static String getGender(Context context, boolean guest) {
        Prefs prefs = new Prefs(context);
        return guest ? prefs.getBodyFaGuestGender() : prefs.getUserModel().getGender();
    }

    public static String getWeight(Context context, boolean guest) {
        Prefs prefs = new Prefs(context);
        if (guest) {
            return prefs.getBodyFatGuestWeight();
        } else {
            UserModel model = prefs.getUserModel();
            if (model != null && model.getWeight() != null && model.getWeightUnit() != null) {
                // Joins value and unit with one space, the same form isWeightInKg splits; the
                // result is null if the model, value or unit is missing.
                return model.getWeight() + " " + model.getWeightUnit();
            }
        }
        return null;
    }

    public static boolean isWeightInKg(Context context, boolean guest) {
        Prefs prefs = new Prefs(context);
        return guest ? prefs.getBodyFatGuestWeight().split(" ")[1].equals("KG") : prefs.getUserModel().getWeightUnit().equals("KG");
    }

    public static boolean isWeightInKg(String weight) {
        // Compares the token after the first space with "KG" exactly, so "70 KG" gives true and
        // "70 kg" gives false.
        return weight.split(" ")[1].equals("KG");
    }
}
