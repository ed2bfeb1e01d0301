package com.jalvotec.android.common.utils;

import android.os.AsyncTask;

/**
 * Stand-in for the maker's Android library: an AsyncTask without params or progress, and a static
 * helper to start one.
 */
public abstract class SimpleAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

    public SimpleAsyncTask() {
    }

    /** Starts the task on AsyncTask's default (serial) executor. */
    public static void execute(SimpleAsyncTask<?> task) {
        task.execute();
    }
}
