// Stand-in for the maker's device SDK: the outcome of a device command without data (reset LED, rename).
package com.jalvotec.android.sdk.callback.device;

public interface ScioDeviceCallbackHandler {
    void onSuccess();

    void onError();

    void onTimeout();
}
