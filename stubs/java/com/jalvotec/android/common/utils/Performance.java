package com.jalvotec.android.common.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's Android library: named timers that log their duration.
 */
public class Performance {

    private static final Logger log = Logger.getLogger(Performance.class).setLogLevel(1);
    private static final Map<String, Long> starts = new HashMap<>();
    private static final Map<String, String> extras = new HashMap<>();

    public static synchronized void start(String name, String extra) {
        starts.put(name, SystemClock.elapsedRealtime());
        extras.put(name, extra);
    }

    public static synchronized void end(String name) {
        Long start = starts.remove(name);
        String extra = extras.remove(name);
        if (start != null) {
            log.d(name + (extra != null ? " (" + extra + ")" : "") + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
