// Stand-in for the maker's device SDK: the outcome of taking a white reference.
package com.jalvotec.android.sdk.callback.device;

public interface ScioDeviceCalibrateHandler {
    void onSuccess();

    void onError();

    void onTimeout();
}
