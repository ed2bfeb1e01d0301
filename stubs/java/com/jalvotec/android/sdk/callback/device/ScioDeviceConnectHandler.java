// Stand-in for the maker's device SDK: the outcome of a connect. The device's ids are readable inside onConnected().
package com.jalvotec.android.sdk.callback.device;

public interface ScioDeviceConnectHandler {
    void onConnected();

    void onConnectFailed();

    void onTimeout();
}
