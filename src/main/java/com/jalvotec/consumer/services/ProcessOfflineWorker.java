/*
 * Self-repeating offline job: each run starts ProcessOfflineRecords, enqueues the scan-attributes
 * worker, and schedules another run of itself 90 seconds later under "unique_process_offline".
 * BackgroundIntentService.startOfflineProcessing uses that same name with REPLACE, so calling it
 * swaps the pending delayed run for an immediate one.
 */
package com.jalvotec.consumer.services;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalvotec.consumer.serverapi.ProcessOfflineRecords;

import java.util.concurrent.TimeUnit;

public class ProcessOfflineWorker extends Worker {

    private boolean _isCurrentlyInScanningProcess = false;

    public ProcessOfflineWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Read once from the input data; an absent key gives false.
        _isCurrentlyInScanningProcess =
                getInputData().getBoolean("isCurrentlyInScanningProcess",false);
    }

    @Override
    public Result doWork() {

        ProcessOfflineRecords processOfflineRecords = new ProcessOfflineRecords(getApplicationContext(), _isCurrentlyInScanningProcess);
        processOfflineRecords.start();


        OneTimeWorkRequest processOfflineScanAttributesWorker =
                new OneTimeWorkRequest.Builder(ProcessOfflineScanAttributesWorker.class)
                        .build();
        // KEEP drops this request while an earlier attributes job is still pending or running, so
        // they never stack up.
        WorkManager
                .getInstance()
                .beginUniqueWork("unique_process_attributes", ExistingWorkPolicy.KEEP,
                        processOfflineScanAttributesWorker)
                .enqueue();


        //schedule for 90 sec the same work

        OneTimeWorkRequest processOfflineWorker =
                new OneTimeWorkRequest.Builder(ProcessOfflineWorker.class)
                        .setInitialDelay(90, TimeUnit.SECONDS)
                        .build();
        // The follow-up carries no input data, so it runs with the flag false. Example: a run
        // started with true schedules a next run that uses false.
        WorkManager
                .getInstance()
                .beginUniqueWork("unique_process_offline", ExistingWorkPolicy.REPLACE,
                        processOfflineWorker)
                .enqueue();


        return Result.success();
    }

}
