/*
 * Enqueues background work through WorkManager under fixed unique names, so repeated calls never
 * stack duplicate jobs. Offline processing uses REPLACE, which swaps out pending work under that
 * name, including the delayed follow-up ProcessOfflineWorker schedules under the same name.
 * Scan-log sync uses KEEP, which ignores a call while a sync is still enqueued or running.
 */
package com.jalvotec.consumer.services;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jalvotec.android.common.utils.Logger;

public class BackgroundIntentService {
    private final static Logger log = Logger.getLogger(BackgroundIntentService.class).setLogLevel(1);

    public BackgroundIntentService() {
    }

    public static void startOfflineProcessing() {
        startOfflineProcessing(false);
    }

    public static void startOfflineProcessing(boolean isCurrentlyInScanningProcess) {
        // The key must match the one ProcessOfflineWorker reads in its constructor; a mismatch
        // yields its default of false.
        Data inputData = new Data.Builder()
                .putBoolean("isCurrentlyInScanningProcess", isCurrentlyInScanningProcess)
                .build();

        OneTimeWorkRequest processOfflineWorker =
                new OneTimeWorkRequest.Builder(ProcessOfflineWorker.class)
                        .setInputData(inputData)
                        .build();
        WorkManager
                .getInstance()
                .beginUniqueWork("unique_process_offline", ExistingWorkPolicy.REPLACE,
                        processOfflineWorker)
                .enqueue();

    }

    public static void startScanLogSync() {
        OneTimeWorkRequest scanLogSyncWorker =
                new OneTimeWorkRequest.Builder(ScanLogSyncWorker.class)
                         .build();
        WorkManager
                .getInstance()
                .beginUniqueWork("unique_scan_log_sync", ExistingWorkPolicy.KEEP,
                        scanLogSyncWorker)
                .enqueue();

    }

}
