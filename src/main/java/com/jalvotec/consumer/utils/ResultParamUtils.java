/*
 * Turns nutrition result values into display strings. getType classifies a parameter by substring
 * tests on a type string from NutritionUnitsManipulatorManager, and round(double, Type) maps each
 * Type to a rule: half steps, calorie steps of 5 or 10, or a fixed number of decimals through
 * BigDecimal. round(double, ParameterConfigModel) instead takes precision and rounding step from a
 * config object.
 */
package com.jalvotec.consumer.utils;

import android.content.Context;

import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.demo.NutritionUnitsManipulatorManager;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ParameterConfigModel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ResultParamUtils {

    /**
     * Used by the one-argument round, which the STARCH and default branches reach.
     */
    private static final int DEFAULT_DECIMAL_PLACES = 2;
    private static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    public enum Type {
        BRIX,
        DAILY_VALUE,
        MAIN_FACET,
        CALORIES,
        CALORIES_CALCULATED,
        OTHER,

        FRUITS_AND_VEGETABLES,
        WATER,
        FAT,
        BODY,
        COCOA,
        CARBS,
        STARCH,
        PROTEIN,
        MILK_FAT,
        MILK_CARBS,
        MILK_SUCROSE,
        ROUND1,
        ROUND0,
        ROUND_HALF,
    }

    public static Type getType(Context context, FeedModel feed, String name) {
        // Body-fat feeds go straight to ROUND0, before the type lookup.
        if (AppletsConstants.isBodyFat(feed.getInternalName())) {
            return Type.ROUND0;
        }

        name = name.toLowerCase();
        final String type = NutritionUnitsManipulatorManager.getInstance().getType(context, feed, name);
        // Tests run in order and the first match wins, so specific substrings precede broad ones:
        // "calories_calculated" before "calor", "milk_fat" before "fat", "milk_carbs" before
        // "carb"; e.g. "milk_fat_pct" yields MILK_FAT, not FAT.
        if (type.contains("brix")) {
            return Type.BRIX;
        } else if (type.contains("starch")) {
            return Type.STARCH;
        } else if (type.contains("cocoa")) {
            // Cocoa types share BODY's whole-number rounding.
            return Type.BODY;
        } else if (type.contains("body")) {
            return Type.BODY;
        } else if (type.contains("calories_calculated")) {
            return Type.CALORIES_CALCULATED;
        } else if (type.contains("calor")) {
            return Type.CALORIES;
        } else if (type.contains("water")) {
            return Type.WATER;
        } else if (type.contains("alcohol_round1")) {
            return Type.ROUND1;
        } else if (type.contains("sugar_round1")) {
            return Type.ROUND1;
        } else if (type.contains("sugar_in_ml_round1")) {
            return Type.ROUND1;
        } else if (type.contains("milk_fat")) {
            return Type.MILK_FAT;
        } else if (type.contains("milk_carbs")) {
            return Type.MILK_CARBS;
        } else if (type.contains("milk_sucrose")) {
            return Type.MILK_SUCROSE;
        } else if (type.contains("fat")) {
            return Type.FAT;
        } else if (type.contains("carb")) {
            return Type.CARBS;
        } else if (type.contains("protein")) {
            return Type.PROTEIN;
        }

        // Anything unmatched, including an empty type string, is OTHER and is shown with one
        // decimal.
        return Type.OTHER;
    }

    private static String round(double d) {
        return round(d, DEFAULT_DECIMAL_PLACES, DEFAULT_ROUNDING_MODE);
    }

    private static String round(double d, int decimalPlace) {
        return round(d, decimalPlace, DEFAULT_ROUNDING_MODE);
    }

    /**
     * BigDecimal(double) keeps the double's exact binary value and setScale then rounds it;
     * toPlainString avoids exponent notation. A negative scale is rejected.
     */
    private static String round(double d, int decimalPlace, RoundingMode roundingMode) {
        if (decimalPlace < 0) throw new IllegalArgumentException();

        BigDecimal bigDecimal = new BigDecimal(d);
        return bigDecimal.setScale(decimalPlace, roundingMode).toPlainString();
    }

    private static double roundToHalf(double d) {
        // Doubles the value, rounds to the nearest integer and halves: 3.3 → 6.6 → 7 → 3.5;
        // Math.round rounds .5 up, so 3.25 also gives 3.5.
        return Math.round(d * 2) / 2.0;
    }

    public static String round(double value, Type type) {
        switch (type) {
            case BRIX:
                // String.valueOf of a double keeps a decimal part, so a whole result shows as
                // "4.0".
                return String.valueOf(roundToHalf(value));

            case CALORIES_CALCULATED:
            case CALORIES:
                // below 5 shows 0, up to 50 steps of 5, above that steps of 10
                if (value < 5) {
                    return "0";
                } else if (value > 50) {
                    // Adding 4.5 and then integer-dividing by 10 rounds to the nearest 10 with
                    // halves up: 53 → 57.5 → "58" → 50, and 55 → 59.5 → "60" → 60.
                    return String.valueOf(Integer.valueOf(round(value + 4.5, 0)) / 10 * 10);
                } else {
                    // Same scheme with 2 and 5: 7.3 → 9.3 → "9" → 5, and 7.5 → 9.5 → "10" → 10.
                    return String.valueOf(Integer.valueOf(round(value + 2, 0)) / 5 * 5);
                }
            case ROUND_HALF:
            case MILK_CARBS:
            case MILK_FAT:
                return String.valueOf(roundToHalf(value));

            case DAILY_VALUE:
            case MAIN_FACET:
            case FRUITS_AND_VEGETABLES:
            case CARBS:
            case PROTEIN:
            case FAT:
            case WATER:
            case COCOA:
            case BODY:
                return round(value, 0);
            case ROUND1:
                return round(value, 1);

            case MILK_SUCROSE:
            case ROUND0:
                return round(value, 0);

            case OTHER:
                return round(value, 1);
            case STARCH:
            default:
                return round(value);
        }
    }

    public static String round(double value, ParameterConfigModel parameterConfigModel) {

        // A null config gives precision 0 and step 1, i.e. whole numbers; a NaN step also falls
        // back to 1 below.
        int precision = 0;
        double roundingStep = 1;

        if (parameterConfigModel != null) {
            precision = parameterConfigModel.getPrecision();
            roundingStep = parameterConfigModel.getRoundingStep();
        }

        if (Double.isNaN(roundingStep)) {
            roundingStep = 1;
        }

        double result;

        // snap the value to the nearest multiple of the rounding step
        if (roundingStep < 1) {
            // Steps below 1 multiply by the reciprocal: step 0.5 and value 3.3 give 6.6 → 7 → 3.5.
            result = Math.round(value * 1 / roundingStep) * roundingStep;
        }
        else {
            // Larger steps divide, add 0.5 and floor, which rounds halves up: step 5 with 12.4
            // gives 2.98 → 2 → 10, and 12.5 gives 3.0 → 15.
            result = (Math.floor((value / roundingStep) + 0.5) * roundingStep);
        }

        // The snapped value is then fixed to precision decimals, so 3.5 with precision 0 becomes
        // "4" and 10 with precision 2 becomes "10.00".
        BigDecimal bigDecimal = new BigDecimal(result).setScale(precision, RoundingMode.HALF_UP);

        return bigDecimal.toPlainString();
    }
}
