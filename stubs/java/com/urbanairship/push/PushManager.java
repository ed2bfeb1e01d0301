// Stand-in for the push service's PushManager: holds whether the user wants notifications and
// logs the change.
package com.urbanairship.push;

import android.util.Log;

public class PushManager {

    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
        Log.i("UAirship", "user notifications enabled: " + userNotificationsEnabled);
    }
}
