// Stand-in for the maker's device SDK: the outcome of a battery read.
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.model.ScioInternalBattery;

public interface ScioInternalDeviceBatteryHandler {
    void onSuccess(ScioInternalBattery battery);

    void onError();

    void onTimeout();
}
