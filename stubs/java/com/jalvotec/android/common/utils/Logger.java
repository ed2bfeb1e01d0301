package com.jalvotec.android.common.utils;

import android.util.Log;

/**
 * Stand-in for the maker's Android library: a tagged logger writing to android.util.Log. The log
 * level is the lowest android.util.Log priority that is written (default INFO; the app sets 1,
 * which writes everything).
 */
public class Logger {

    private final String tag;
    private int logLevel = Log.INFO;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public Logger setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public boolean isDebug() {
        return logLevel <= Log.DEBUG;
    }

    public void d(String msg) {
        if (isDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public void d(String msg, Throwable t) {
        if (isDebug()) {
            Log.d(tag, String.valueOf(msg), t);
        }
    }

    public void i(String msg) {
        if (logLevel <= Log.INFO) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public void w(String msg) {
        if (logLevel <= Log.WARN) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public void e(String msg) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public void e(String msg, Throwable t) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, String.valueOf(msg), t);
        }
    }
}
