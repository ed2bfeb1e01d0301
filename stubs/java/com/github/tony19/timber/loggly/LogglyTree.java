// Stand-in for the Loggly Timber tree: lines go to the device log under the tag "Loggly", not to
// the network. The token is not used.
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree {

    public LogglyTree(String token) {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, "Loggly", tag == null ? message : tag + ": " + message);
    }
}
