// Stand-in for the maker's device connection library: whether the device needs a new white reference.
package com.jalvotec.android.scioconnection.utils;

public enum CalibrateStatus {
    /** A white reference is stored. */
    NO_NEED,
    /** No white reference is stored (never taken, or cleared). */
    NEVER
}
