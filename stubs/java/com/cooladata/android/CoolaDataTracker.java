// Stand-in for the analytics service's CoolaDataTracker: events go to the log, not the network.
package com.cooladata.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CoolaDataTracker {

    private static final String TAG = "CoolaData";

    public static void setup(Context context, CoolaDataTrackerOptions options) {
        Log.i(TAG, "setup, app key " + (options.getAppKey() == null ? "none" : "set"));
    }

    public static void trackEvent(String eventName, Map<String, Object> properties) {
        Log.i(TAG, eventName + " " + properties);
    }
}
