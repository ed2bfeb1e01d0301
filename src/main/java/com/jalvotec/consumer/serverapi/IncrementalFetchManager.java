/*
 * Pulls scan records from the server page by page, starting from a stored last-update marker, and
 * mirrors them into local scan storage. start() loops while the server reports more pages,
 * shutdown() has not been called and the thread is not interrupted. On each page it first saves
 * the new marker, then passes each changed scan through handleServerScan and removes deleted
 * record ids through deleteScanIfExists. handleServerScan derives the result text and value from
 * facets, replaces any local copy with the same record id, and inserts the scan, its result and
 * its attributes. Except when a run is already active, start() sends the ACTION_SCAN_LOG_SYNCED
 * local broadcast before each return.
 */
package com.jalvotec.consumer.serverapi;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.NetworkUtils;
import com.jalvotec.android.exception.ModelParserException;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.consumer.applets.AppletsFacetsModelManipulatorManager;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.demo.DemoFacetsModelManipulatorManager;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.AnalyzeScansModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.ScanResultModel;
import com.jalvotec.consumer.model.UserTaggingModel;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IncrementalFetchManager {

    private static final Logger log = Logger.getLogger(IncrementalFetchManager.class).setLogLevel(1);
    private static IncrementalFetchManager incrementalFetchManager = null;

    /**
     * Stays -1 until the first page of a run is parsed; after that it holds the count reported by
     * the latest page.
     */
    public int getTotalChanges() {
        return totalChanges;
    }

    /**
     * Replaced on every page, so after a failed run it holds the failing response.
     */
    private BaseServerResponse response;

    /**
     * Checked and set inside the synchronized block in start(), so of two overlapping callers only
     * one runs the loop.
     */
    private volatile boolean isInProgress = false;
    private int totalChanges = -1;


    /**
     * The constructor keeps only the application context, so whichever context the first caller
     * passes only supplies that.
     */
    public static IncrementalFetchManager getInstance(Context context) {
        if (incrementalFetchManager == null) {
            incrementalFetchManager = new IncrementalFetchManager(context);
        }
        return incrementalFetchManager;
    }

    /**
     * start() resets this to true so that each run asks for at least one page.
     */
    private boolean hasMore = true;

    private final Context context;

    private IncrementalFetchManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Set by shutdown() to stop the fetch loop before its next round.
     */
    private boolean isShutdown = false;

    /**
     * This action is being sent when syncing the scan logs with the main server is finished.
     * In case of error with connecting server, no internet connection...etc it will be send as well.
     */
    public final static String ACTION_SCAN_LOG_SYNCED = "com.jalvotec.consumer.action.SCAN_LOG_SYNCED";

    /**
     * Runs the whole sync on the calling thread, including network calls. Returns false if a run
     * is already active, there is no network, a response fails or a successful response carries no
     * model; otherwise returns true.
     */
    public boolean start() {

        long start = new Date().getTime();
        synchronized (this) {
            if (isInProgress) {
                log.d("start() called but alread running.");
                return false;
            }
            isInProgress = true;
        }

        // Clears the flag and still broadcasts, so listeners waiting for the end of a sync are
        // notified even with no connection.
        if (!NetworkUtils.isNetworkConnected(context)) {
            isInProgress = false;
            broadcastScanLogSyncedEnded();
            return false;
        }
        log.d("Starting...");
        isInProgress = true;
        hasMore = true;
        totalChanges = -1;
        scanStorage = StorageManager.getStorage(context, ScanStorage.class);
        Prefs prefs = new Prefs(context);

        scanLogLatestUpdate = prefs.getScanLogLastUpdate();


    // shutdown() and thread interruption are only seen here, so the page in progress finishes
    // first.
    while (hasMore && !isShutdown && !Thread.currentThread().isInterrupted()) {

        ConsumerModelParser parser = (ConsumerModelParser) ConsumerModelParser.getInstance();
        ServerAPI serverAPI = new ServerAPI(parser);

        // The request sends the marker from the previous page, or from prefs on the first page, so
        // each call continues where the last one stopped.
        response = serverAPI.getIncrementalRecords(context, scanLogLatestUpdate);
        if (!response.isSuccess()) {
            log.d("response failed!");
            broadcastScanLogSyncedEnded();
            isInProgress = false;
            long end = new Date().getTime();
            log.d("Took " + (end - start) + " milliseconds.");
            return false;

        } else {

            AnalyzeScansModel scansModel = (AnalyzeScansModel)response.getModel();

            if (scansModel == null) {
                log.d("Get incremental fetch was success BUT records are NULL.");
                Crashlytics.log("Get incremental fetch was success BUT records are NULL.");
                broadcastScanLogSyncedEnded();
                isInProgress = false;
                return false;
            }


            // The marker is saved before the page's scans are stored, so the next run starts after
            // this page even if storing is cut short.
            hasMore = scansModel.hasMoreScans();
            totalChanges = scansModel.getTotalChanges();
            scanLogLatestUpdate = scansModel.getLastUpdate();
            prefs.setScanLogLastUpdate(scanLogLatestUpdate);
            log.d("Has More:" + hasMore + ", totalChanges:" + totalChanges);

            // Local scans are loaded once per page and only when the page has changes; an empty
            // page keeps the list from an earlier page or run.
            if (scansModel.getScanModelList().size() > 0 || scansModel.getDeletedScanIDs().size() > 0) {
                existingScans = scanStorage.getScansWithChildren(context);
            }

            for (ScanModel scanModel : scansModel.getScanModelList()) {

                try {
                    AnalyzeResponseModel analyzeResponseModel = (AnalyzeResponseModel) parser.parse(scanModel.getScanResultModel().getJson());
                    // The non-short-circuit & evaluates both sizes; a result with 0 errors and 0
                    // facets counts as deleted and is skipped, and any local copy stays.
                    boolean isDeleted = analyzeResponseModel.getErrors().size() == 0 & analyzeResponseModel.getFacets().size() == 0;
                    if (isDeleted) continue;
                    // let's add the scan
                    handleServerScan(scanModel, analyzeResponseModel);

                } catch (ModelParserException e) {
                    Crashlytics.log(e.getMessage());
                    // A parse failure skips only that scan. The page's deletions
                    // below still run, and the next page is still fetched.
                    continue;
                }
            }


            // Deletions run after the page's inserts, so a record listed both as changed and as
            // deleted is removed in the end.
            for (String recordId : scansModel.getDeletedScanIDs()) {
                deleteScanIfExists(recordId);
            }
        }

    }

        broadcastScanLogSyncedEnded();
        isInProgress = false;
        long end = new Date().getTime();
        log.d("Took " + (end - start) + " milliseconds.");
        return true;
    }

    ScanStorage scanStorage;
    private List<ScanModel> existingScans;
    String scanLogLatestUpdate = null;

    /**
     * The error facet is taken from the facets before the demo and applet manipulators run, while
     * the estimation and result are computed on the manipulated facets together with that error
     * facet.
     */
    private void handleServerScan(ScanModel scanModel, AnalyzeResponseModel model){
        FeedStorage feedStorage = StorageManager.getStorage(context, FeedStorage.class);

        // The feed found by the scan's feed id supplies the facet context, the internal name for
        // applets and the tagging definitions used below.
        FeedModel feed = feedStorage.getFeedBasic(scanModel.getFeedId());
        FacetsModel facetsModel = new FacetsModel(feed, model);

        // Create error facet
        ErrorFacetModel errorFacet = FacetsManager.getInstance().getErrorFacet(facetsModel);

        // Manipulate demo facets
        facetsModel = DemoFacetsModelManipulatorManager.getInstance().manipulate(context, feed, facetsModel);

        // Manipulate facets by single scan applets
        String feedType = feed.getInternalName();
        facetsModel = AppletsFacetsModelManipulatorManager.getInstance().manipulate(context, feedType, scanModel, facetsModel);

        // Get estimation value
        Double estimationFacet = FacetsManager.getInstance().getEstimationValue(facetsModel, errorFacet);

        // add the scan result / delete an existing one if needed
        ScanResultModel scanResultModel = scanModel.getScanResultModel();
        String regionName = FacetsManager.getInstance().getResult(context, feed, facetsModel, errorFacet);
        scanResultModel.setResult(regionName);
        scanResultModel.setValue(estimationFacet);
        scanModel.setScanResultModel(scanResultModel);

        // Must run before the insert: it removes the old local copy and carries over its read
        // flag. A scan with no local match is stored as read.
        boolean shouldMarkAsRead = deleteScanIfExists(scanModel);

        if (scanModel.getDate() != null) {
            Date date = DateUtils.toDate(scanModel.getDate());
            // The date is rewritten with a numeric zone offset such as +0200, formatted with
            // ASCII digits.
            String dateString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.US).format(date);

            scanModel.setDate(dateString);
        }

        scanResultModel.setRead(shouldMarkAsRead);


        // The storage id comes back as a long and is narrowed to int for the model.
        int id = (int) scanStorage.insertScan(context, scanModel);
        scanModel.setId(id);


        // The result is linked to the scan only after the scan has its new id, so this has to
        // follow insertScan.
        scanResultModel.setScanId(scanModel.getId());
        long resultId = scanStorage.insertOrUpdateScanResult(context, scanResultModel);
        scanResultModel.setId((int)resultId);

        for (String key : scanModel.getAttributeModels().keySet()) {
            for (ScanAttributeModel attribute : scanModel.getAttributeModels().get(key)) {
                // Non-tagging attributes are stored with an empty scan attribute id.
                String scanAttributeId="";
                if (attribute instanceof UserTaggingModel) {
                    UserTaggingModel t = (UserTaggingModel) attribute;
                    scanAttributeId = t.getScanAttributeId();
                    List<UserTaggingModel> sampleFeedModelList = feed.getUserTaggingModels();
                    for (UserTaggingModel tag : sampleFeedModelList) {
                        // On a match the feed's definition fills in name, mandatory flag and type;
                        // the row is still stored under the map key, not the attribute's own key.
                        if (tag.getScanAttributeId().equals(scanAttributeId)) {
                            t.setName(tag.getName());
                            t.setMandatory(tag.isMandatory());
                            t.setType(tag.getType());
                            attribute.setKey("user_tagging");
                            break;
                        }
                    }
                }
                scanStorage.insertScanAttribute(context, scanModel, key, attribute.getValue(), attribute.getServerValue(), false, 1, scanAttributeId);
            }
        }
    }

    /**
     * Deletes every local scan whose record id equals the given scan's and returns the read flag
     * of the last one deleted. Returns true when the list is null or nothing matches: with two
     * matches read false then true, the result is true.
     */
    private boolean deleteScanIfExists(ScanModel scan) {
        if (existingScans == null) return false;
        boolean shouldMarkAsRead = true;
        for (ScanModel scanModel : existingScans) {
            // Local scans without a record id can never match and are never deleted here.
            if (scanModel.getRecordId() == null) continue;
            boolean isSameScan = scanModel.getRecordId().equals(scan.getRecordId());

            if (isSameScan) {
                shouldMarkAsRead = scanModel.getScanResultModel().isRead();
                scanStorage.deleteScan(context, scanModel, false);
            }
        }
        return shouldMarkAsRead;
    }

    /**
     * Same matching as the ScanModel version, used for ids the server lists as deleted; no read
     * flag is needed.
     */
    private void deleteScanIfExists(String recordId) {
        if (existingScans == null) return;
        for (ScanModel scanModel : existingScans) {
            if (scanModel.getRecordId() == null) continue;
            // let's check if we have this scan already somewhere in here
            boolean isSameScan = scanModel.getRecordId().equals(recordId);
            if (isSameScan) {
                scanStorage.deleteScan(context, scanModel, false);
            }
        }
    }

    /**
     * Broadcasting that scan log sync has ended.
     */
    private final void broadcastScanLogSyncedEnded() {
        // The intent is sent through the app's LocalBroadcastManager, so only receivers registered
        // there see it.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(ACTION_SCAN_LOG_SYNCED));
    }

    /**
     * Callback shape carrying the records, a success flag and the total record count.
     */
    public interface OnRecordResults {
        void onResult(RecordsModel records,
                      boolean success,
                      int totalRecords);
    }

    /**
     * start() does not clear this flag, so once set, a later start() skips the loop, broadcasts
     * and returns true.
     */
    public void shutdown() {
        this.isShutdown = true;
    }

    /**
     * Returns the response of the last page requested, which after a failed run is the failed one.
     */
    public BaseServerResponse getResponse() {return response;}
}
