// Stand-in for the maker's common library: string helpers.
package com.jalvotec.common.utils;

import android.content.Context;
import android.content.res.Resources;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The app's string resource whose name is the given key. Throws Resources.NotFoundException
     * when there is no such resource.
     */
    public static String getString(Context context, String name) {
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("No string resource named " + name);
        }
        return context.getString(id);
    }

    /**
     * The string resource named by the value, or the value itself when there is none.
     */
    public static String tryGetStringAsKey(Context context, String value) {
        if (isEmpty(value)) {
            return value;
        }
        try {
            return getString(context, value);
        } catch (Resources.NotFoundException e) {
            return value;
        }
    }
}
