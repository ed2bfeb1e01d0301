// Stand-in for the analytics service's CoolaDataTrackerOptions: the app key (may be null).
package com.cooladata.android;

public class CoolaDataTrackerOptions {

    private final String appKey;

    public CoolaDataTrackerOptions(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
