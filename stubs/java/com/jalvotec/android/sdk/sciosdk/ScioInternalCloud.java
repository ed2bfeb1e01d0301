// Stand-in for the maker's device SDK: the SDK's link to the maker's cloud.
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

public class ScioInternalCloud {

    private ScioInternalCloud() {
    }

    /**
     * Forgets the SDK's cloud session at login and registration. The stand-in SDK opens no cloud
     * session and keeps no session data (the calibration in ScioDevicePreferences belongs to the
     * device, not to the session), so there is nothing to clear.
     */
    public static void clearPreferences(Context context) {
    }
}
