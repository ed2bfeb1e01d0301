// Stand-in for the maker's common library: JSON helpers.
package com.jalvotec.common.utils;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONUtils {

    /**
     * A JSON array of numbers as Float[]; null for a null array.
     */
    public static Float[] toFloatArr(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        Float[] result = new Float[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (float) array.getDouble(i);
        }
        return result;
    }
}
