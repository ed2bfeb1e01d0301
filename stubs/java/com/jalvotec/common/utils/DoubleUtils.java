// Stand-in for the maker's common library: Double helpers.
package com.jalvotec.common.utils;

public class DoubleUtils {

    /**
     * True for a missing (null) or NaN value.
     */
    public static boolean isEmpty(Double value) {
        return value == null || value.isNaN();
    }
}
