package com.jalvotec.android.serverconnection;

import com.jalvotec.android.common.utils.SimpleAsyncTask;

/**
 * Stand-in for the maker's Android library: a SimpleAsyncTask whose result is a server response.
 */
public abstract class ServerAsyncTask extends SimpleAsyncTask<BaseServerResponse> {

    public ServerAsyncTask() {
    }
}
