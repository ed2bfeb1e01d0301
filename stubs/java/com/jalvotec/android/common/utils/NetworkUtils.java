package com.jalvotec.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the maker's Android library: network state helpers.
 */
public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Cellular signal strength in dBm, or 0 when unknown (always before Android 10). */
    public static int getMobileRssi(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength strength = tm != null ? tm.getSignalStrength() : null;
            if (strength != null) {
                for (CellSignalStrength cell : strength.getCellSignalStrengths()) {
                    return cell.getDbm();
                }
            }
        } catch (RuntimeException e) {
            // no permission or no telephony
        }
        return 0;
    }

    /** The active network's type name (e.g. "WIFI", or "MOBILE LTE"), or "NONE". */
    public static String getMobileNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return info.getTypeName() + (subtype != null && subtype.length() > 0 ? " " + subtype : "");
    }
}
