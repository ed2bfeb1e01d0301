package com.jalvotec.consumer.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers for the results, and the spectrum processing used by every chart.
 * <p>
 * A chart shows a spectrum in two steps: raw turns reflectance into absorbance, log10(1/R), and
 * process normalises the absorbance (standard normal variate: minus the mean, over the standard
 * deviation) and takes its first derivative with a 5-point Savitzky-Golay filter. The derivative
 * shows where the absorbance changes, whatever the brightness of the sample.
 */
public class MathUtils {

    /**
     * Absorbance log10(1/R) for each reflectance value. A reflectance of 0 gives an infinite
     * value and a missing one NaN.
     */
    public static float[] raw(Float[] reflectance) {
        float[] absorbance = new float[reflectance.length];
        for (int i = 0; i < reflectance.length; i++) {
            Float r = reflectance[i];
            absorbance[i] = r == null ? Float.NaN : (float) -Math.log10(r);
        }
        return absorbance;
    }

    /**
     * The normalised first derivative of an absorbance spectrum, one value per point. The two
     * points at each end use a plain difference of their neighbours.
     */
    public static double[] process(float[] absorbance) {
        int n = absorbance.length;
        double[] result = new double[n];
        if (n < 2) {
            return result;
        }

        // standard normal variate
        double mean = 0;
        for (float value : absorbance) {
            mean += value;
        }
        mean /= n;
        double variance = 0;
        for (float value : absorbance) {
            variance += (value - mean) * (value - mean);
        }
        double sd = Math.sqrt(variance / (n - 1));
        double[] snv = new double[n];
        for (int i = 0; i < n; i++) {
            snv[i] = sd == 0 ? 0 : (absorbance[i] - mean) / sd;
        }

        // first derivative: Savitzky-Golay, quadratic, window 5 -> (-2, -1, 0, 1, 2) / 10
        for (int i = 0; i < n; i++) {
            if (i >= 2 && i < n - 2) {
                result[i] = (-2 * snv[i - 2] - snv[i - 1] + snv[i + 1] + 2 * snv[i + 2]) / 10;
            } else if (i == 0) {
                result[i] = snv[1] - snv[0];
            } else if (i == n - 1) {
                result[i] = snv[n - 1] - snv[n - 2];
            } else {
                result[i] = (snv[i + 1] - snv[i - 1]) / 2;
            }
        }
        return result;
    }

    public static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    /**
     * Rounds half up to a whole number; -0.3 gives 0.
     */
    public static long round(double value) {
        return Math.round(value);
    }

    /**
     * Rounds half up to the given number of decimals, so 70.25f with 1 gives 70.3f.
     */
    public static float round(float value, int digits) {
        return new BigDecimal(Float.toString(value)).setScale(digits, RoundingMode.HALF_UP).floatValue();
    }
}
