// Stand-in for the crash service's Crashlytics kit: exceptions, messages and the user fields go
// to the log, not the network.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email: " + email);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id: " + identifier);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }
}
