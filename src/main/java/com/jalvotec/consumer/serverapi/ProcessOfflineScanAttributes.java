/*
 * Sends locally stored scan attribute changes (notes, images and user tagging) to the server when
 * the device has a network connection. start() loads attributes with status 0 or 5, looks up each
 * one's scan, drops those whose scan status is 0, 2 or 4, and groups the rest by scan into a
 * tagging map and a notes-and-images map. Tagging is sent as one edit call per scan. Notes and
 * images are sent one at a time, as an add for status 0 or a delete for status 5. Each success
 * updates or deletes the local record and sends a local broadcast, and a static semaphore keeps
 * passes from overlapping.
 */
package com.jalvotec.consumer.serverapi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class ProcessOfflineScanAttributes {

    private BaseServerResponse response;
    private Context context;
    private boolean isCurrentlyInScanningProcess = false;
    /**
     * Static, so it is shared by every instance; one permit means at most one pass runs at a time
     * in the process.
     */
    private static Semaphore lock = new Semaphore(1);
    private static final Logger log = Logger.getLogger(ProcessOfflineScanAttributes.class).setLogLevel(1);

    public ProcessOfflineScanAttributes(Context context, boolean isCurrentlyInScanningProcess) {
        // Keeps the application context instead of the caller's, so an instance does not hold on
        // to an activity.
        this.context = context.getApplicationContext();
        this.isCurrentlyInScanningProcess = isCurrentlyInScanningProcess;
    }

    public ProcessOfflineScanAttributes start() {

        // A caller that finds a pass already running returns at once and does no work. This return
        // happens before the try, so the finally below releases only a permit this call actually
        // acquired.
        if(!lock.tryAcquire()) {
            return this;
        }
    
        try {
            // Returning from inside the try still runs the finally, so the permit is released when
            // offline too.
            if (!NetworkUtils.isNetworkConnected(context)) {
                return this;
            }

            // scan statuses whose attributes are dropped instead of processed
            List<Integer> invalidScanStatuses = new ArrayList<>();
            invalidScanStatuses.add(4);
            invalidScanStatuses.add(2);
            invalidScanStatuses.add(0);

            ScanStorage storage = StorageManager.getStorage(context, ScanStorage.class);
            // Status 0 attributes are sent below as adds, and status 5 attributes as deletes.
            List<ScanAttributeModel> allAttrsToProcess = storage.getScanAttributes(context, false, new int[]{0, 5});
            Map<ScanModel, List<ScanAttributeModel>> attributesToUpdate = new HashMap<>();
            Map<ScanModel, List<ScanAttributeModel>> userTaggingAttributesToUpdate = new HashMap<>();
            List<Integer> scansIdToUpdate = new ArrayList<>();

            Iterator<ScanAttributeModel> iterator = allAttrsToProcess.iterator();
            while (iterator.hasNext()) {
                ScanAttributeModel attr = iterator.next();

                // 1st filter: process notes, images and user tagging only
                if (!attr.getKey().equals("note") && !attr.getKey().equals("image") && !"user_tagging".equals(attr.getKey())) {
                    continue;
                }
                
                // 2nd filter: check scan status
                scansIdToUpdate.clear();
                scansIdToUpdate.add(attr.getScanId());
                List<ScanModel> scans = storage.getScans(context, scansIdToUpdate);
                if (scans == null || scans.isEmpty()) {
                    continue;
                }

                // Only the in-memory list is changed here. The stored attribute keeps its status
                // and is loaded again on the next pass.
                if (invalidScanStatuses.contains(scans.get(0).getStatus())) {
                    // filter invalid logs
                    iterator.remove();
                    LogglyProvider.e("scan attribute valid (" + attr.getStatus() + "), but scan status is invalid. (" + scans.get(0).getStatus() + ")");
                    continue;
                }

                if (attr.getKey().equals("user_tagging")) {

                    if (userTaggingAttributesToUpdate.get(scans.get(0)) == null) {
                        userTaggingAttributesToUpdate.put(scans.get(0), new ArrayList<ScanAttributeModel>());
                    }
                    userTaggingAttributesToUpdate.get(scans.get(0)).add(attr);
                } else {

                    if (attributesToUpdate.get(scans.get(0)) == null) {
                        attributesToUpdate.put(scans.get(0), new ArrayList<ScanAttributeModel>());
                    }
                    attributesToUpdate.get(scans.get(0)).add(attr);
                }
            }
            
            // Tagging is sent first. An exception thrown there is logged, and notes and images are
            // still sent in this pass.
            try {
                processUserTagging(storage, userTaggingAttributesToUpdate);
            } catch (Exception e) {
                LogglyProvider.e("processing user tagging failed: " + e);
            }
            processScanAttributes(storage, attributesToUpdate);
            
        } catch (Exception e) {
            LogglyProvider.e("processing offline scan attributes failed: " + e);
        } finally {
            lock.release();
        }
        return this;
    }

    private void processScanAttributes(ScanStorage storage, Map<ScanModel, List<ScanAttributeModel>> attributesToUpdate) {
        // start process in server
        for (Map.Entry<ScanModel, List<ScanAttributeModel>> entry : attributesToUpdate.entrySet()) {
            ScanModel scan = entry.getKey();

            List<ScanAttributeModel> attrs = entry.getValue();
            for (ScanAttributeModel attr : attrs) {
                try {
                    // Every attribute reaching this switch was loaded with status 0 or 5, so one
                    // of the two calls runs and overwrites the shared response field.
                    switch (attr.getStatus()) {

                        case 0:
                            response = new ServerAPI(ConsumerModelParser.getInstance()).addScanAttribute(context, scan, attr);
                            break;

                        case 5:
                            response = new ServerAPI(ConsumerModelParser.getInstance()).deleteScanAttribute(context, scan, attr);
                            break;
                    }
                    if (response != null && response.isSuccess()) {
                        switch (attr.getStatus()) {
                            case 0:
                                // replace the local value with the server's
                                if (attr.getKey().equals("image")) {
                                    ScanAttributeModel attrInServerReponse = (ScanAttributeModel) response.getModel();
                                    attr.setServerValue(attrInServerReponse.getServerValue());
                                }
                                // Status 1 marks the attribute as synced, so the next pass no
                                // longer loads it.
                                attr.setStatus(1);
                                storage.updateScanAttribute(context, scan, attr);
                                break;

                            case 5:
                                // The status is set before deleting so that the broadcast below
                                // carries 6 for a removed attribute.
                                attr.setStatus(6);
                                // remove from local db
                                storage.deleteScanAttribute(scan, attr);
                                break;
                        }

                        // Only successful calls broadcast. On failure or an exception the stored
                        // attribute keeps status 0 or 5 and is retried on a later pass.
                        broadcastRecordUpdated(attr);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the response of the last add or delete call. It is null if none has run, and tagging
     * calls do not change it.
     */
    public BaseServerResponse getResponse() {
        return response;
    }

    /**
     * Receivers registered with LocalBroadcastManager for this action get the updated attribute in
     * the "attr" extra.
     */
    public static final String ACTION_ATTRIBUTE_UPDATED = "com.jalvotec.consumer.action.ATTRIBUTE_UPDATED";

    private final void broadcastRecordUpdated(ScanAttributeModel attr) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(ACTION_ATTRIBUTE_UPDATED);
        intent.putExtra("attr", attr);
        lbm.sendBroadcast(intent);
    }

    /**
     * All of a scan's tagging attributes go in a single request. On success each is marked 1,
     * saved and broadcast. On failure none are changed, so all are retried together later.
     */
    private void processUserTagging(ScanStorage storage, Map<ScanModel, List<ScanAttributeModel>> storedScanAttributes) {
        for (Map.Entry<ScanModel, List<ScanAttributeModel>> entry : storedScanAttributes.entrySet()) {
            ScanModel scan = entry.getKey();
            List<ScanAttributeModel> attrs = entry.getValue();

            // The scan is identified by its feed, batch and record ids, not by the scan object.
            BaseServerResponse response = new ServerAPI(ConsumerModelParser.getInstance()).editScanAttributes(context, scan.getFeedId(), scan.getBatchId(), scan.getRecordId(), attrs);

            if (response.isSuccess()) {
                for (ScanAttributeModel attr : attrs) {
                    attr.setStatus(1);
                    storage.updateScanAttribute(context, scan, attr);
                    broadcastRecordUpdated(attr);
                }
            }
        }
    }
}
