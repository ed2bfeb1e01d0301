/*
 * Runs IncrementalFetchManager against the server that AppHost provides. Scans are created on that
 * server through ServerAPI from simulated spectrometer readings. Each sync is then judged by what
 * reaches ScanStorage, by the cursor stored in Prefs and by the count of scan-log-synced
 * broadcasts. The first test covers a paged first fetch, a later fetch of only the changes, and a
 * run with no server; the second covers a page holding a record that cannot be read.
 * signInWithTheFeeds must run before sync, because it registers the receiver that sync's count
 * relies on.
 */
package com.jalvotec.consumer.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.db.FeedStorage;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IncrementalFetchManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
    private final ScanStorage storage = StorageManager.getStorage(app, ScanStorage.class);
    /**
     * Incremented by the broadcast receiver that signInWithTheFeeds registers; sync compares it
     * before and after a run.
     */
    private int synced;

    /**
     * Posts one reading to the server's scan endpoint: a white reference and a sample, each with
     * its dark frame. Returns the record_id parsed from the raw response.
     */
    private String serverScan() throws Exception {
        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        SimulatedSpectrometer.Measurement white = device.measure(true, true);
        SimulatedSpectrometer.Measurement sample = device.measure(false, true);
        JSONObject reading = new JSONObject().put("sample", sample.sample).put("sample_dark", sample.dark)
                .put("sample_white", white.sample).put("sample_white_dark", white.dark).put("sampled_at", DateUtils.getNow());
        return new JSONObject(api.scan(app, "food-analyzer", reading).getHcasString()).getString("record_id");
    }

    /**
     * Linear search of the stored scans by server record id. It returns null when nothing matches,
     * which the tests use to prove a deletion.
     */
    private ScanModel local(String recordId) {
        for (ScanModel scan : storage.getScans(app)) {
            if (recordId.equals(scan.getRecordId())) {
                return scan;
            }
        }
        return null;
    }

    /** Signs in with the feeds stored, as the app has them before a sync, and counts each sync's end. */
    private void signInWithTheFeeds(String email) throws Exception {
        host.signIn(email, true);
        FeedsModel feeds = (FeedsModel) api.getFeed(app, new Prefs(app).getSCiOId()).getModel();
        StorageManager.getStorage(app, FeedStorage.class).updateOrInsertFeedModel(FeedStorage.Type.LOG, app, feeds);
        // Registered once per sign-in, so each broadcast adds exactly one to synced.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced++;
            }
        }, new IntentFilter(IncrementalFetchManager.ACTION_SCAN_LOG_SYNCED));
    }

    /** One sync as the worker runs it; true if it ended well. Each run announces its end. */
    private boolean sync() {
        int before = synced;
        boolean ok = IncrementalFetchManager.getInstance(app).start();
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // the count is checked. The assertion also proves that a failed run still announces its
        // end.
        ShadowLooper.idleMainLooper();
        assertEquals(before + 1, synced);
        return ok;
    }

    @Test
    public void theLogIsFetchedPageByPageAndThenOnlyItsChangesAfterTheCursor() throws Exception {
        signInWithTheFeeds("fetch1@example.com");
        List<String> records = new ArrayList<>();
        for (int i = 0; i < 52; i++) {
            records.add(serverScan());
        }

        // 52 scans: a page of 50, then one of 2
        assertTrue(sync());
        assertEquals(52, storage.getScans(app).size());
        // getTotalChanges reports the last page's count here: 2 from the second page, not 52 in
        // all.
        assertEquals(2, IncrementalFetchManager.getInstance(app).getTotalChanges());
        // the stored cursor is past every change
        assertEquals(0, new JSONObject(api.getIncrementalRecords(app, new Prefs(app).getScanLogLastUpdate()).getHcasString())
                .getInt("total_changes"));
        // the user has not seen this one yet
        ScanModel unseen = local(records.get(0));
        // Marked unread locally and saved, so the next sync can show that a server-side change to
        // this record does not reset the local read flag.
        unseen.getScanResultModel().setRead(false);
        storage.updateScanResultsRead(app, unseen.getScanResultModel());

        // Changed since: one deleted, one noted (on another phone), one new; nothing else is fetched
        // again. The noted one keeps its read flag, a new one counts as seen.
        api.deleteScan(app, records.get(1));
        ScanModel noted = new ScanModel();
        noted.setRecordId(records.get(0));
        ScanAttributeModel note = new ScanAttributeModel();
        note.setKey("note");
        note.setValue("Kept in the fridge");
        // The note is added on the server only, like an edit made on another phone, so it reaches
        // this device only through the sync.
        api.addScanAttribute(app, noted, note);
        String added = serverScan();
        assertTrue(sync());
        assertEquals(3, IncrementalFetchManager.getInstance(app).getTotalChanges());
        // 52 before, minus the deleted scan, plus the new one, leaves 52.
        assertEquals(52, storage.getScans(app).size());
        assertNull(local(records.get(1)));
        ScanModel changed = local(records.get(0));
        assertEquals("Kept in the fridge", changed.getAttributeModels().get("note").get(0).getValue());
        assertFalse(changed.getScanResultModel().isRead());
        assertTrue(local(added).getScanResultModel().isRead());

        // With no server, nothing changes, the cursor stays, and the end is still announced.
        String cursor = new Prefs(app).getScanLogLastUpdate();
        // Port 0 asks for a free port. Closing the socket at the end of the try leaves that port
        // with no listener, so every request to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ServerPrefs.setServerUrl(app, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        assertFalse(sync());
        assertEquals(cursor, new Prefs(app).getScanLogLastUpdate());
        assertEquals(52, storage.getScans(app).size());
    }

    @Test
    public void aScanThatCannotBeReadDoesNotCostTheRestOfItsPage() throws Exception {
        signInWithTheFeeds("fetch2@example.com");
        // The server holds a scan whose error has lost its error_type, then two good scans: one page.
        String unreadable = serverScan();
        // The server's private records map, keyed by record id, is opened by reflection so the
        // stored record's errors can be swapped for one without error_type.
        Field records = AppHost.server().getClass().getDeclaredField("records");
        records.setAccessible(true);
        Object record = ((Map<?, ?>) records.get(AppHost.server())).get(unreadable);
        Field errors = record.getClass().getDeclaredField("errors");
        errors.setAccessible(true);
        errors.set(record, new JSONArray().put(new JSONObject().put("message", "Sample invalid")));
        String first = serverScan();
        String second = serverScan();

        // The run still counts as a success. The assertions below check that the two scans after
        // the bad one were stored.
        assertTrue(sync());
        assertNotNull("the scan after the unreadable one is stored", local(first));
        assertNotNull("the last scan of the page is stored", local(second));
    }
}
