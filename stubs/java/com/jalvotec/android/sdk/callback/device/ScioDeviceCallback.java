// Stand-in for the maker's device SDK: a plain device event (button press, link lost, services discovered or not).
package com.jalvotec.android.sdk.callback.device;

public interface ScioDeviceCallback {
    void execute();
}
