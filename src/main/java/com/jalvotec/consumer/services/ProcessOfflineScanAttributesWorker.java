/*
 * WorkManager job, enqueued by ProcessOfflineWorker under "unique_process_attributes", that starts
 * ProcessOfflineScanAttributes with the application context and false, then reports success unless
 * start throws.
 */
package com.jalvotec.consumer.services;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalvotec.consumer.serverapi.ProcessOfflineScanAttributes;

public class ProcessOfflineScanAttributesWorker extends Worker {

    public ProcessOfflineScanAttributesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        ProcessOfflineScanAttributes processOfflineScanAttributes =
                new ProcessOfflineScanAttributes(getApplicationContext(), false);
        processOfflineScanAttributes.start();

        return Result.success();
    }
}
