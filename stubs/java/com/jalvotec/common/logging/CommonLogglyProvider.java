// Stand-in for the maker's common library: remote log lines, forwarded to Timber (whose planted
// trees ship them).
package com.jalvotec.common.logging;

import timber.log.Timber;

public class CommonLogglyProvider {

    public static void e(String message) {
        Timber.e("%s", message);
    }

    public static void d(String message) {
        Timber.d("%s", message);
    }
}
