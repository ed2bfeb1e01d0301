// Stand-in for the maker's device SDK: the outcome of reading one file header from the device.
package com.jalvotec.android.sdk.callback.internal;

public interface ScioInternalFileHeaderHandler {
    /** @param checkSum the CRC-32 of the stored file image */
    void onSuccess(long checkSum);

    void onError();

    void onTimeout();
}
