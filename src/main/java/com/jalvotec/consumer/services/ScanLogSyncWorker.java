/*
 * WorkManager job enqueued by BackgroundIntentService.startScanLogSync; it starts the shared
 * IncrementalFetchManager obtained with the stored context and reports success as soon as start
 * returns, after which a new KEEP request can be enqueued.
 */
package com.jalvotec.consumer.services;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalvotec.consumer.serverapi.IncrementalFetchManager;

public class ScanLogSyncWorker extends Worker {

    private Context _context;

    public ScanLogSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        _context = context;
    }

    @NonNull
    @Override
    public Result doWork() {


        IncrementalFetchManager incrementalFetchManager =
                IncrementalFetchManager.getInstance(_context);
        incrementalFetchManager.start();



        return Result.success();
    }
}
