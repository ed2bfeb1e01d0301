package com.jalvotec.android.config;

import java.util.Locale;

/**
 * Stand-in for the maker's Android library: shared constants.
 */
public class Config {

    /** Short connect timeout (ms) for calls that retry quickly. */
    public static final int QUICK_HTTP_CONNECTION_TIMEOUT = 10000;
    /** Short read timeout (ms) for calls that retry quickly. */
    public static final int QUICK_HTTP_SOCKET_TIMEOUT = 15000;
    /** Locale of fixed date/time formats, so month names don't follow the device locale. */
    public static final Locale DEFAULT_DATE_TIME_FORMAT_LOCALE = Locale.US;
}
