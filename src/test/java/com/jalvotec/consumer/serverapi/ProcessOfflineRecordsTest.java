/*
 * Checks ProcessOfflineRecords on scan rows inserted as pending: status 0 with a network error
 * recorded, for a signed-in user whose feeds are stored. A single scan is sent and takes the
 * server's status, record id and result. A batch is a parent row without json plus children that
 * point to it through parentId, and each batch needs two valid scans. The statuses read here are 0
 * pending, 1 sent and 3 failed. The boolean given to ProcessOfflineRecords separates a run made
 * while the user is still scanning from a final one.
 */
package com.jalvotec.consumer.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessOfflineRecordsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ScanStorage storage = StorageManager.getStorage(app, ScanStorage.class);

    /** A scan row as the scan screens store one while offline. */
    private ScanModel pending(String feedId, String json, String batchId, int parentId, int status) {
        ScanModel scan = new ScanModel();
        scan.setFeedId(feedId);
        scan.setDate(DateUtils.getNow());
        if (json != null) {
            scan.setJson(json); // a batch's parent keeps the model's empty json
        }
        scan.setStatus(status);
        scan.setBatchId(batchId);
        scan.setParentId(parentId);
        scan.setMinValidScans(2);
        scan.setNetworkErrorStatus("disconnected");
        scan.setId((int) storage.insertScan(app, scan));
        assertTrue(scan.getId() > 0);
        return scan;
    }

    /**
     * Reloads the row by local id from getScans; null means processing deleted it.
     */
    private ScanModel stored(ScanModel scan) {
        for (ScanModel s : storage.getScans(app)) {
            if (s.getId() == scan.getId()) {
                return s;
            }
        }
        return null;
    }

    /** A reading of the simulated device, with its white reference, as a scan request holds it. */
    private static String reading() throws Exception {
        // Returned as a JSON string, so it can be stored as a row's json or extended with
        // batch_id.
        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        SimulatedSpectrometer.Measurement white = device.measure(true, true);
        SimulatedSpectrometer.Measurement sample = device.measure(false, true);
        return new JSONObject().put("sample", sample.sample).put("sample_dark", sample.dark)
                .put("sample_white", white.sample).put("sample_white_dark", white.dark).toString();
    }

    @Test
    public void pendingScansTakeTheServersAnswerAndABatchThatCannotAggregateIsDropped() throws Exception {
        new AppHost().signIn("offline1@example.com", true);
        FeedsModel feeds = (FeedsModel) new ServerAPI(ConsumerModelParser.getInstance()).getFeed(app, new Prefs(app).getSCiOId()).getModel();
        StorageManager.getStorage(app, FeedStorage.class).updateOrInsertFeedModel(FeedStorage.Type.LOG, app, feeds);

        ScanModel good = pending("food-analyzer", reading(), null, 0, 0);
        // Three sample values against two dark values make a reading the server refuses.
        ScanModel unreadable = pending("food-analyzer", "{\"sample\":\"1,2,3\",\"sample_dark\":\"1,2\"}", null, 0, 0);
        ScanModel batch = pending("fruit-sweetness", null, "batch-1", 0, 0);
        // The only child is already failed (status 3), so the batch can never reach its two valid
        // scans.
        pending("fruit-sweetness", reading(), "batch-1", batch.getId(), 3);

        new ProcessOfflineRecords(app, false).start();

        // Status 1, a server record id and a result starting with Calories show that the server's
        // answer was stored.
        ScanModel sent = stored(good);
        assertEquals(1, sent.getStatus());
        assertNotNull(sent.getRecordId());
        assertTrue(sent.getScanResultModel().getResult(), sent.getScanResultModel().getResult().startsWith("Calories: "));
        ScanModel refused = stored(unreadable);
        assertEquals(3, refused.getStatus());
        assertEquals(app.getString(R.string.result_error_unknown), refused.getScanResultModel().getResult());
        // one failed scan of the two the batch needs, and none pending: the batch is dropped
        assertNull(stored(batch));
        // No row is left in status 0 once a final run is done.
        assertTrue(storage.getScans(app, 0).isEmpty());
    }

    @Test
    public void aParentWaitsWhileScanningThenAggregatesItsSentChildrenOrTakesAFailedChildsResult() throws Exception {
        new AppHost().signIn("offline2@example.com", true);
        FeedsModel feeds = (FeedsModel) new ServerAPI(ConsumerModelParser.getInstance()).getFeed(app, new Prefs(app).getSCiOId()).getModel();
        StorageManager.getStorage(app, FeedStorage.class).updateOrInsertFeedModel(FeedStorage.Type.LOG, app, feeds);
        String bad = "{\"sample\":\"1,2,3\",\"sample_dark\":\"1,2\"}";

        // two good scans of a batch that needs two
        ScanModel fruit = pending("fruit-sweetness", null, "batch-2", 0, 0);
        // Children carry the batch id inside their json as well as on the row.
        String batched = new JSONObject(reading()).put("batch_id", "batch-2").toString();
        ScanModel first = pending("fruit-sweetness", batched, "batch-2", fruit.getId(), 0);
        pending("fruit-sweetness", batched, "batch-2", fruit.getId(), 0);
        // three scans of a batch that needs two: one good, two unreadable
        ScanModel failed = pending("fruit-sweetness", null, "batch-3", 0, 0);
        // Only one of the three children is readable, one short of the two the batch needs.
        pending("fruit-sweetness", new JSONObject(reading()).put("batch_id", "batch-3").toString(), "batch-3", failed.getId(), 0);
        ScanModel unreadable = pending("fruit-sweetness", bad, "batch-3", failed.getId(), 0);
        pending("fruit-sweetness", bad, "batch-3", failed.getId(), 0);

        // While the user still scans, the children are sent but no parent is aggregated.
        new ProcessOfflineRecords(app, true).start();
        assertEquals(1, storage.getScansByParentId(app, "fruit-sweetness", fruit.getId()).get(0).getStatus());
        assertEquals(0, stored(fruit).getStatus());
        assertEquals(0, stored(failed).getStatus());

        new ProcessOfflineRecords(app, false).start();
        ScanModel aggregated = stored(fruit);
        assertEquals(1, aggregated.getStatus());
        assertNotNull(aggregated.getRecordId());
        // The aggregate gets its own server record, not a child's.
        assertNotEquals(child(first).getRecordId(), aggregated.getRecordId());
        assertTrue(aggregated.getScanResultModel().getResult(), aggregated.getScanResultModel().getResult().startsWith("Sweetness: "));
        ScanModel refused = stored(failed);
        assertEquals(3, refused.getStatus());
        assertEquals(app.getString(R.string.result_error_unknown), refused.getScanResultModel().getResult());
        // The failed parent's result json equals that of a refused child.
        assertEquals(child(unreadable).getScanResultModel().getJson(), refused.getScanResultModel().getJson());
        // No parent or child is left pending.
        assertTrue(storage.getScansWithChildren(app, 0).isEmpty());
    }

    /**
     * Searches getScansWithChildren rather than getScans to find a row by local id; returns null
     * if the row is gone.
     */
    private ScanModel child(ScanModel child) {
        for (ScanModel s : storage.getScansWithChildren(app)) {
            if (s.getId() == child.getId()) {
                return s;
            }
        }
        return null;
    }
}
