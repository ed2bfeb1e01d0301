// Stand-in for the maker's device SDK: the outcome of reading the device's file list.
package com.jalvotec.android.sdk.callback.internal;

public interface ScioInternalFileListHandler {
    /** @param response the files on the device, "type:length" entries joined by commas */
    void onSuccess(String response);

    void onError();

    void onTimeout();
}
