/*
 * Tests of the my scans screen against the test server. Scans and batches are made directly
 * through ServerAPI with readings of the simulated device, then synced into the list. Scans made
 * offline stay pending and are sent once the phone is online again. The tests cover notes, photos,
 * tags, where bought, deletion and the WorkManager job that runs offline work. Offline means the
 * server URL points at a closed local port and no network is active, announced by a connectivity
 * broadcast. The app's workers run on real threads, so several waits combine settled steps with
 * real sleeps in bounded loops and end with an assert.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AddScanNoteActivity;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.EditScanAttributeActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.MultiScanActivity;
import com.jalvotec.consumer.activities.MyScansActivity;
import com.jalvotec.consumer.activities.OfflineResultsActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.ScanMetaDataActivity;
import com.jalvotec.consumer.activities.WhereBoughtFragment;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.widgets.MetaDataFacetView;
import com.jalvotec.consumer.widgets.ScanAttributesFacetView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;

/** Jobs of my scans, their notes, photos and tags, and the background sync. */
@RunWith(RobolectricTestRunner.class)
public class MyScansJobsTest {

    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();
    private final ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The network active when the test starts, kept so setOnline(true) can restore it after it was
     * cleared.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    /** A reading of the simulated device as a scan screen sends it. */
    private static JSONObject reading() throws Exception {
        SimulatedSpectrometer device = SimulatedSpectrometer.get();
        // One white-reference measurement and one sample, each with its dark reading, sent with
        // the current time.
        SimulatedSpectrometer.Measurement white = device.measure(true, true);
        SimulatedSpectrometer.Measurement sample = device.measure(false, true);
        return new JSONObject().put("sample", sample.sample).put("sample_dark", sample.dark)
                .put("sample_white", white.sample).put("sample_white_dark", white.dark)
                .put("sampled_at", DateUtils.getNow());
    }

    /** A scan the user made earlier, as the server keeps it; its record id. */
    private String serverScan(String feedId) throws Exception {
        // The server's reply is parsed as JSON for the id under which it keeps the scan.
        return new JSONObject(api.scan(app, feedId, reading()).getHcasString()).getString("record_id");
    }

    /** A fruit measured with two scans of a batch, and their result, as the server keeps them; the result's record id. */
    private String serverBatch(String feedId) throws Exception {
        // A fresh random id for each batch, so scans from other tests or batches are never
        // aggregated together.
        String batch = UUID.randomUUID().toString();
        api.scan(app, feedId, reading().put("batch_id", batch));
        api.scan(app, feedId, reading().put("batch_id", batch));
        // The aggregate asks for this device's scans with the batch id; the id returned is the
        // result's, not either scan's.
        return new JSONObject(api.aggregateResult(app, feedId, SimulatedSpectrometer.get().getDeviceId(), batch).getHcasString()).getString("record_id");
    }

    /** The server's log entry of this record, as any phone of the user reads it (null once deleted). */
    private JSONObject logged(String recordId) throws Exception {
        // All records the server's log gives when asked from null, searched for the one record id.
        JSONArray scans = new JSONObject(api.getIncrementalRecords(app, null).getHcasString()).getJSONArray("scans");
        for (int i = 0; i < scans.length(); i++) {
            if (recordId.equals(scans.getJSONObject(i).getString("record_id"))) {
                return scans.getJSONObject(i);
            }
        }
        return null;
    }

    /** Waits in real time (the app's workers run on threads of their own) until the server's log entry says so. */
    private JSONObject waitForLog(String recordId, String part) throws Exception {
        // At most 200 rounds of a 100 ms settle plus 20 ms of real sleep, about 4 s of real time;
        // String.valueOf lets a missing entry be tested as the text "null".
        for (int i = 0; i < 200 && !String.valueOf(logged(recordId)).contains(part); i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        // The last entry seen, or "null", is the failure message.
        assertTrue(String.valueOf(logged(recordId)), String.valueOf(logged(recordId)).contains(part));
        return logged(recordId);
    }

    /** Opens my scans from the drawer and waits until the log sync has filled the list. */
    private void openMyScans() throws InterruptedException {
        host.click(R.id.btnHamburger);
        ListView drawer = (ListView) host.top().findViewById(R.id.navList);
        // Every drawer row with the my scans title is clicked; the loop does not stop at the
        // first.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (app.getString(R.string.results_history).equals(((NavigationDrawerItem) drawer.getAdapter().getItem(i)).getTitle())) {
                drawer.getAdapter().getView(i, null, drawer).performClick();
            }
        }
        MyScansActivity myScans = host.waitFor(MyScansActivity.class, 30000);
        // The main list shows only once the sync has filled it, so this waits with settles and
        // real sleeps, then asserts.
        for (int i = 0; i < 200 && !myScans.findViewById(R.id.main).isShown(); i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        assertTrue(myScans.findViewById(R.id.main).isShown());
    }

    /** The rows of a list of my scans, as "title / note". */
    private List<String> rows(int listId) {
        ListView list = (ListView) host.top().findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String note = ((TextView) row.findViewById(R.id.note)).getText().toString();
            // Rows read as the trimmed title, plus " / " and the note when it is not empty, such
            // as "Calories: ... / Second slice".
            rows.add(((TextView) row.findViewById(R.id.title)).getText().toString().trim() + (note.isEmpty() ? "" : " / " + note));
        }
        return rows;
    }

    private List<String> rows() {
        return rows(R.id.log);
    }

    /** The row at this position of the list as drawn, with its views. */
    private View row(int position) {
        ListView list = (ListView) host.top().findViewById(R.id.log);
        // A fresh view built by the adapter, not the one on screen, so its texts reflect the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private void tapRow(int position) {
        ListView list = (ListView) host.top().findViewById(R.id.log);
        list.performItemClick(row(position), position, position);
        host.settle(0);
    }

    private void longPressRow(int position) {
        ListView list = (ListView) host.top().findViewById(R.id.log);
        // The long-click listener is called directly, so the list must have one set.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        host.settle(0);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Taps the applet cards of the strip in turn until the one of this applet is selected. */
    private void tapCard(String applet) {
        RecyclerView cards = (RecyclerView) host.top().findViewById(R.id.cardView);
        // At most one pass over the cards, stopping as soon as the selected applet's label
        // matches.
        for (int i = 0; i < cards.getAdapter().getItemCount() && !applet.equals(text(R.id.selectedApplet)); i++) {
            // Scrolling first binds the card, because the view holder lookup gives nothing for a
            // position not laid out.
            cards.scrollToPosition(i);
            host.settle(0);
            cards.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.card_view).performClick();
            host.settle(0);
        }
        assertEquals(applet, text(R.id.selectedApplet));
    }

    /** The phone loses or regains its network (nothing reaches the server meanwhile), as the system announces it. */
    private void setOnline(boolean online) throws IOException {
        String nowhere;
        // Port 0 gets a free port from the system; once the socket closes, nothing listens there,
        // so every request to that URL fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            nowhere = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        ServerPrefs.setServerUrl(app, online ? AppHost.server().getBaseUrl() : nowhere);
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
        // The broadcast's no-connectivity extra is the opposite of online, matching the network
        // just set or cleared.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        host.settle(500);
    }

    /** A Food Analyzer scan with the phone offline: the app keeps it pending, the user closes its screen. */
    private void scanOffline() throws IOException {
        setOnline(false);
        host.openApplet("Food Analyzer");
        // Up to 30 settles of 100 ms for the scan screen's device to connect before its button is
        // pressed.
        for (int i = 0; i < 30 && !connected(); i++) {
            host.settle(100);
        }
        SimulatedSpectrometer.get().pressButton();
        host.waitFor(OfflineResultsActivity.class, 30000);
        host.click(R.id.btnClose);
        host.waitFor(HomeActivity.class, 30000);
    }

    private boolean connected() {
        // The top activity must be a BaseScioAwareActivity, or the cast fails.
        ScioInternalDevice device = ((BaseScioAwareActivity) host.top()).getScioDevice();
        return device != null && device.isConnected();
    }

    /** The server's log synced into my scans, then a scan made offline; my scans open again. */
    private void syncThenScanOffline() throws Exception {
        // Syncing first puts the server's rows on the phone, so the offline scan shows as a
        // pending row above them.
        openMyScans();
        host.back();
        host.waitFor(HomeActivity.class, 30000);
        scanOffline();
        openMyScans();
    }

    /** A picture file as a gallery app leaves it. */
    private File picture() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3a8f3a);
        // The same file in the external cache directory is overwritten on every call.
        File file = new File(app.getExternalCacheDir(), "gallery.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** From the results screen: the note facet's screen, the note typed in, Done. */
    private void addNote(String shownText, String note) {
        // Done is not pressed here: callers press it after any photos are added.
        host.clickText(shownText);
        host.waitFor(AddScanNoteActivity.class, 30000);
        host.type(R.id.note, note);
    }

    @Test
    public void myScansListsTheServersLogAndPendingScansByTabAndApplet() throws Exception {
        host.home("myscans1@example.com");
        serverScan("food-analyzer");
        serverScan("plant-moisture");
        openMyScans();
        List<String> synced = rows();
        // Two synced rows, newest first: the moisture scan made second is on top.
        assertEquals(2, synced.size());
        assertTrue(synced.toString(), synced.get(0).startsWith("Moisture: ") && synced.get(1).startsWith("Calories: "));
        assertEquals("2 scans", text(R.id.scanCount));
        assertFalse(host.top().findViewById(R.id.pendingScanCount).isShown());
        tapCard("Plant Moisture");
        // The Plant Moisture card narrows the list to its scan; the all-scans card restores both.
        assertEquals(Arrays.asList(synced.get(0)), rows());
        tapCard(app.getString(R.string.my_scans_all_scans));
        assertEquals(synced, rows());

        host.back();
        host.waitFor(HomeActivity.class, 30000);
        scanOffline();
        openMyScans();
        String pending = app.getString(R.string.my_scan_log_pending_results);
        // The pending scan is listed first, above the synced ones, and counted apart from them.
        assertEquals(Arrays.asList(pending, synced.get(0), synced.get(1)), rows());
        assertEquals("1 pending", text(R.id.pendingScanCount));
        host.click(R.id.pendingScanCount);
        // Tapping the pending count narrows the list to pending scans only.
        assertEquals(Arrays.asList(pending), rows());
    }

    @Test
    public void searchNarrowsTheListToMatchingNotesAndResults() throws Exception {
        host.home("myscans2@example.com");
        ScanModel noted = new ScanModel();
        noted.setRecordId(serverScan("food-analyzer"));
        ScanAttributeModel note = new ScanAttributeModel();
        note.setKey("note");
        note.setValue("Apple pie from the Corner shop");
        // The note is added on the server only, so it reaches the phone with the sync.
        api.addScanAttribute(app, noted, note);
        serverScan("plant-moisture");
        serverScan("food-analyzer");
        openMyScans();

        host.click(R.id.search);
        host.type(R.id.searchString, "corner");
        host.settle(0);
        List<String> found = rows(R.id.searchList);
        assertEquals(1, found.size());
        // "corner" matches the note despite the capital letter in it.
        assertTrue(found.get(0), found.get(0).endsWith("/ Apple pie from the Corner shop"));
        host.type(R.id.searchString, "moisture");
        host.settle(0);
        assertEquals(1, rows(R.id.searchList).size());
        assertTrue(rows(R.id.searchList).get(0).startsWith("Moisture: "));
        host.type(R.id.searchString, "calories");
        host.settle(0);
        assertEquals(2, rows(R.id.searchList).size());
        // Two of the three scans match "calories", and the count follows the search: 2 scans.
        assertEquals("2 scans", text(R.id.scanCount));
        host.type(R.id.searchString, "cherry");
        host.settle(0);
        assertTrue(rows(R.id.searchList).isEmpty());

        host.back();
        assertTrue(host.top().findViewById(R.id.log).isShown());
        // Back closes the search and shows all three synced rows again.
        assertEquals(3, rows().size());
    }

    @Test
    public void aStoredScanOpensItsResultAndAPendingOneTheOfflineScreen() throws Exception {
        host.home("myscans3@example.com");
        serverScan("food-analyzer");
        syncThenScanOffline();
        tapRow(0);
        OfflineResultsActivity offline = host.waitFor(OfflineResultsActivity.class, 30000);
        // Row 0 is the pending scan; the offline screen receives it with status 0.
        assertEquals(0, ((ScanModel) offline.getIntent().getSerializableExtra("scan.model")).getStatus());
        assertTrue(host.topText().contains(app.getString(R.string.offline_results_message)));
        host.back();
        host.waitFor(MyScansActivity.class, 30000);

        // The second word of the row, e.g. "250" from "Calories: 250", is matched against the
        // results screen.
        String calories = rows().get(1).split(" ")[1];
        tapRow(1);
        ResultsActivity result = host.waitFor(ResultsActivity.class, 30000);
        // A scan opened from the log is shown with the online flag false.
        assertFalse(result.getIntent().getBooleanExtra("is.online", true));
        assertTrue(host.topText(), host.topText().contains("Calories | " + calories));
    }

    @Test
    public void aLongPressDeletesAScanOrABatchOnTheServerAndOnThePhone() throws Exception {
        host.home("myscans4@example.com");
        String single = serverScan("food-analyzer");
        String batch = serverBatch("fruit-sweetness");
        String kept = serverScan("plant-moisture");
        openMyScans();
        List<String> synced = rows();
        // Newest first: moisture, then the sweetness batch, then the food scan.
        assertTrue(synced.toString(), synced.get(1).startsWith("Sweetness: "));

        longPressRow(1);
        host.clickText(app.getString(R.string.my_scans_delete_delete_button));
        host.settle(500);
        // After the batch is deleted, the single food scan has moved up to row 1, so the same
        // position is deleted again.
        longPressRow(1);
        host.clickText(app.getString(R.string.my_scans_delete_delete_button));
        host.settle(500);
        assertEquals(Arrays.asList(synced.get(0)), rows());
        // Deleting the batch's row removes the batch's result record from the server's log, and
        // the single scan is gone as well.
        assertNull(logged(batch));
        assertNull(logged(single));
        assertTrue(logged(kept) != null);

        host.back();
        host.waitFor(HomeActivity.class, 30000);
        // Reopening my scans shows the deletions were also kept on the phone.
        openMyScans();
        assertEquals(Arrays.asList(synced.get(0)), rows());
    }

    @Test
    public void rowsFollowScansSentAndEditsSyncedWhileMyScansIsOpen() throws Exception {
        host.home("myscans5@example.com");
        String record = serverScan("food-analyzer");
        syncThenScanOffline();
        tapRow(1);
        host.waitFor(ResultsActivity.class, 30000);
        addNote(app.getString(R.string.scan_note_facet_explain), "Second slice");
        host.click(R.id.done);
        host.waitFor(ResultsActivity.class, 30000);
        host.back();
        host.waitFor(MyScansActivity.class, 30000);
        host.settle(500);
        String pending = app.getString(R.string.my_scan_log_pending_results);
        assertEquals(pending, rows().get(0));
        assertTrue(rows().get(1), rows().get(1).endsWith("/ Second slice"));
        // The status view shows that the note made offline still waits to be sent.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.status).getVisibility());

        setOnline(true);
        // Waits until the pending scan has been sent and the note synced, both done by the app's
        // workers in real time.
        for (int i = 0; i < 200 && (rows().get(0).equals(pending) || row(1).findViewById(R.id.status).getVisibility() == View.VISIBLE); i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        // The sent scan now shows its own result in row 0 instead of the pending label.
        assertTrue(rows().toString(), rows().get(0).startsWith("Calories: "));
        assertFalse(host.top().findViewById(R.id.pendingScanCount).isShown());
        assertEquals(View.GONE, row(1).findViewById(R.id.status).getVisibility());
        assertEquals("Second slice", logged(record).getString("comment"));
    }

    @Test
    public void aNoteAndAGalleryPhotoAreSentWithTheScanAndADeletedPhotoIsDeletedThere() throws Exception {
        host.home("myscans6@example.com");
        String record = serverScan("food-analyzer");
        openMyScans();
        tapRow(0);
        host.waitFor(ResultsActivity.class, 30000);
        addNote(app.getString(R.string.scan_note_facet_explain), "From the corner shop");
        host.click(R.id.camera);
        // The last intent started outside the app is the chooser, wrapping a request for content.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        host.answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The gallery answer puts one photo in the note screen's grid.
        assertEquals(1, ((GridView) host.top().findViewById(R.id.images)).getAdapter().getCount());
        host.click(R.id.done);
        host.waitFor(ResultsActivity.class, 30000);
        assertTrue(host.topText().contains("From the corner shop"));
        // The server's entry must list a photo URL beginning with http, not just an empty list.
        JSONObject sent = waitForLog(record, "photos_url\":[\"http");
        assertEquals("From the corner shop", sent.getString("comment"));

        host.back();
        host.waitFor(MyScansActivity.class, 30000);
        tapRow(0);
        host.waitFor(ResultsActivity.class, 30000);
        // The note facet now shows the note itself, so its text is what opens the note screen.
        addNote("From the corner shop", "From the corner shop");
        GridView images = (GridView) host.top().findViewById(R.id.images);
        images.getAdapter().getView(0, null, images).findViewById(R.id.delete).performClick();
        // The photo is removed only after its deletion is confirmed.
        host.clickText(app.getString(R.string.add_scan_note_delete_delete_button));
        assertEquals(0, images.getAdapter().getCount());
        host.click(R.id.done);
        waitForLog(record, "photos_url\":[]");
    }

    /** Opens the tags facet's screen from the results screen and types this variety. */
    private void editVariety(String variety) {
        AppHost.find(ScanAttributesFacetView.class).findViewById(R.id.scan_attribute_facet_root).performClick();
        RecyclerView rows = (RecyclerView) host.waitFor(EditScanAttributeActivity.class, 30000).findViewById(R.id.attribute_recycler_view);
        // Scrolling binds row 1, the variety field, so its view holder can be looked up.
        rows.scrollToPosition(1);
        host.settle(0);
        ((EditText) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.attributeEditText)).setText(variety);
        host.click(R.id.button_next);
        host.waitFor(ResultsActivity.class, 30000);
    }

    @Test
    public void editedTagsReachTheServerAndAnOfflineEditIsSentLater() throws Exception {
        host.home("myscans8@example.com");
        String record = serverScan("plant-moisture");
        openMyScans();
        tapRow(0);
        host.waitFor(ResultsActivity.class, 30000);
        editVariety("Merlot");
        assertTrue(host.topText(), host.topText().contains("Variety | Merlot"));
        // Online, the edited tag is already in the server's log when the results screen returns,
        // with no wait.
        assertEquals("[{\"id\":\"variety\",\"value\":\"Merlot\"}]", logged(record).getJSONArray("widget_scan_attributes").toString());

        setOnline(false);
        host.settle(1000);
        // The offline edit shows on the results screen at once and reaches the server only after
        // the phone is online again.
        editVariety("Syrah");
        assertTrue(host.topText(), host.topText().contains("Variety | Syrah"));
        setOnline(true);
        waitForLog(record, "Syrah");
    }

    /** The app's offline work queued to run again later, with its delay in ms (-1 if none is queued). */
    private long queuedOfflineWorkDelay() throws Exception {
        // Only the first enqueued entry of the unique offline work is read; its initialDelay is in
        // ms.
        for (WorkInfo work : WorkManager.getInstance().getWorkInfosForUniqueWork("unique_process_offline").get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                // WorkManager's database is read off the main thread, as WorkManager requires.
                FutureTask<Long> delay = new FutureTask<>(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                        .workSpecDao().getWorkSpec(work.getId().toString()).initialDelay);
                new Thread(delay).start();
                return delay.get();
            }
        }
        return -1;
    }

    @Test
    public void theBackgroundWorkSendsAndAggregatesAnOfflineBatchAndRunsAgainLater() throws Exception {
        host.home("myscans9@example.com");
        setOnline(false);
        host.openApplet("Fruit Sweetness");
        host.waitFor(ScanActivity.class, 30000);
        // Three button presses each add a scan to the multi-scan screen, each waiting for the
        // device to connect and settling 3 s.
        for (int n = 0; n < 3; n++) {
            for (int i = 0; i < 30 && !connected(); i++) {
                host.settle(100);
            }
            SimulatedSpectrometer.get().pressButton();
            host.waitFor(MultiScanActivity.class, 30000);
            host.settle(3000);
        }
        host.click(R.id.analyze_button);
        host.waitFor(OfflineResultsActivity.class, 30000);
        ScanStorage storage = StorageManager.getStorage(app, ScanStorage.class);
        // Before sending, four entries are stored under status 0.
        assertEquals(4, storage.getScansWithChildren(app, 0).size());
        host.click(R.id.btnClose);
        host.waitFor(HomeActivity.class, 30000);

        // Back online, the app's workers run on WorkManager's threads: the test waits in real time.
        setOnline(true);
        // Waits until a status 1 scan exists and the work is queued again with a delay of 90000
        // ms, 90 s.
        for (int i = 0; i < 200 && (storage.getScans(app, 1).isEmpty() || queuedOfflineWorkDelay() != 90000); i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        ScanModel parent = storage.getScans(app, 1).get(0);
        // The sent parent holds the three scans, each now at status 1, and none remain at status
        // 0.
        assertEquals(3, parent.getChildren().size());
        for (ScanModel child : parent.getChildren()) {
            assertEquals(1, child.getStatus());
        }
        assertTrue(storage.getScansWithChildren(app, 0).isEmpty());
        assertEquals(90000, queuedOfflineWorkDelay());

        openMyScans();
        assertEquals(1, rows().size());
        assertTrue(rows().get(0), rows().get(0).startsWith("Sweetness: "));
        // The row synced from the server has the same record id as the parent the worker sent.
        assertEquals(parent.getRecordId(), storage.getScans(app).get(0).getRecordId());
        assertTrue(logged(parent.getRecordId()) != null);
    }

    /** The where-bought and note tabs of the meta data screen, opened from the results screen's facet. */
    private Fragment[] openWhereBought() {
        AppHost.find(MetaDataFacetView.class).findViewById(R.id.bought).performClick();
        ScanMetaDataActivity meta = host.waitFor(ScanMetaDataActivity.class, 30000);
        Fragment[] tabs = new Fragment[2];
        for (Fragment tab : meta.getSupportFragmentManager().getFragments()) {
            // The where-bought fragment goes to slot 0 and any other fragment to slot 1.
            tabs[tab instanceof WhereBoughtFragment ? 0 : 1] = tab;
        }
        return tabs;
    }

    @Test
    public void wherePlaceBoughtIsKeptAsASuggestionAndTheNoteIsSent() throws Exception {
        host.home("myscans7@example.com");
        String record = serverScan("tomato");
        serverScan("tomato");
        openMyScans();
        // Newest first, so row 1 is the first scan made, whose record is checked.
        tapRow(1);
        host.waitFor(ResultsActivity.class, 30000);
        Fragment[] tabs = openWhereBought();
        // Before any place is saved, the suggestions are hidden.
        assertFalse(tabs[0].getView().findViewById(R.id.suggested).isShown());
        ((TextView) tabs[0].getView().findViewById(R.id.auto)).setText("Farmers market");
        tabs[0].getView().findViewById(R.id.done).performClick();
        ((TextView) tabs[1].getView().findViewById(R.id.note)).setText("Very ripe");
        tabs[1].getView().findViewById(R.id.done).performClick();
        host.click(R.id.close);
        host.waitFor(ResultsActivity.class, 30000);
        assertEquals("Very ripe", waitForLog(record, "comment").getString("comment"));

        host.back();
        host.waitFor(MyScansActivity.class, 30000);
        host.settle(500);
        // nothing of this scan waits to be synced
        assertEquals(View.GONE, row(1).findViewById(R.id.status).getVisibility());
        tapRow(0);
        host.waitFor(ResultsActivity.class, 30000);
        tabs = openWhereBought();
        ListView suggestions = (ListView) tabs[0].getView().findViewById(R.id.list);
        assertTrue(tabs[0].getView().findViewById(R.id.suggested).isShown());
        // The place saved for the other scan is offered once as a suggestion for this one.
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("Farmers market", ((ScanAttributeModel) suggestions.getAdapter().getItem(0)).getValue());
    }

    /** A photo added to the note stays when done is pressed again, as after closing the keyboard with back. */
    @Test
    public void aNotePhotoStaysWhenDoneIsPressedAgain() throws Exception {
        host.home("myscans10@example.com");
        serverScan("tomato");
        openMyScans();
        tapRow(0);
        host.waitFor(ResultsActivity.class, 30000);
        Fragment[] tabs = openWhereBought();
        tabs[1].getView().findViewById(R.id.camera).performClick();
        host.settle(0);
        // The last intent started outside the app is answered with the picture, as a gallery
        // would.
        host.answer(host.external.get(host.external.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        tabs[1].getView().findViewById(R.id.done).performClick();
        host.settle(0);
        tabs[1].getView().findViewById(R.id.done).performClick();
        host.settle(0);
        assertEquals(1, ((GridView) tabs[1].getView().findViewById(R.id.images)).getAdapter().getCount());
    }
}
