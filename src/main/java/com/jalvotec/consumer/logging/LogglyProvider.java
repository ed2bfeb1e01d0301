/*
 * Subclass of the common Loggly provider that declares an app-specific tag string and adds no
 * behavior.
 */
package com.jalvotec.consumer.logging;

import com.jalvotec.common.logging.CommonLogglyProvider;

public class LogglyProvider extends CommonLogglyProvider {

    private static final String TAG = "android-scio-app";

}
