// Stand-in for the maker's device SDK: the steps and outcome of one scan.
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.sdk.model.ScioReading;

public interface ScioDeviceScanHandler {
    /** The lamp is off; the user may take the device away from the sample. */
    void onLightOff();

    void onSuccess(ScioReading reading);

    /** No white reference is stored; nothing was measured. */
    void onNeedCalibrate();

    void onError();

    void onTimeout();
}
