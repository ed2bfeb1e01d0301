/*
 * Robolectric tests that scan with each kind of applet through AppHost and the simulated
 * spectrometer: food after calibration, scans kept offline and sent later, multi-scan batches, a
 * child grid, tags chosen before scanning, the spectrometer graph, body fat, banknote,
 * verification and skin care. Each test reaches a scan screen, then pressDeviceButton waits
 * briefly for a connected device, presses the simulated button and waits for the next screen. The
 * test then checks that screen's text against the scans in ScanStorage, the stored server answers
 * and the test server's state. Screens with no entry in the app are opened by setting the feed in
 * Repository and launching them directly. Views and models held in private fields are read by
 * reflection.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AppletInfoActivity;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.EditScanAttributeActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.ItemSelectionActivity;
import com.jalvotec.consumer.activities.MultiScanActivity;
import com.jalvotec.consumer.activities.OfflineResultsActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.SelectChildWidgetActivity;
import com.jalvotec.consumer.activities.SpectrometerActivity;
import com.jalvotec.consumer.activities.SpectrometerScanActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.banknotes.BankNoteResultActivity;
import com.jalvotec.consumer.activities.banknotes.BankNoteScanActivity;
import com.jalvotec.consumer.activities.bodyfat.BodyFatMyProfileActivity;
import com.jalvotec.consumer.activities.bodyfat.BodyFatSummaryActivity;
import com.jalvotec.consumer.activities.sciosettings.CalibrateActivity;
import com.jalvotec.consumer.activities.skincare.SkinCareScanActivity;
import com.jalvotec.consumer.activities.verification.VerificationResultActivity;
import com.jalvotec.consumer.activities.verification.VerificationScanActivity;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.SpectrometerSpectrumFacetModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.widgets.SpectrometerSpectrumFacetView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

/** Jobs of scanning with each kind of applet. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Presses the device's button once the screen is connected to it. */
    private <T extends Activity> T pressDeviceButton(Class<T> next) {
        // Waits at most 30 rounds for a connection, then presses whether or not one came; without
        // one, the wait for the next screen is what fails.
        for (int i = 0; i < 30 && !connected(); i++) {
            host.settle(100);
        }
        SimulatedSpectrometer.get().pressButton();
        return host.waitFor(next, 30000);
    }

    private boolean connected() {
        ScioInternalDevice device = ((BaseScioAwareActivity) host.top()).getScioDevice();
        return device != null && device.isConnected();
    }

    private List<ScanModel> scans(int... statuses) {
        // Statuses are passed as they stand: the tests read results with 1, the offline scan with
        // 0 and an open batch with 5.
        return StorageManager.getStorage(app, ScanStorage.class).getScans(app, statuses);
    }

    /** The value of the first result in the server's answer, as stored with the scan. */
    private static double serverValue(ScanModel scan) throws Exception {
        // Reads the server answer stored with the scan, so assertions compare the screen against
        // it and not against itself.
        JSONArray results = new JSONObject(scan.getScanResultModel().getJson()).getJSONArray("results");
        return results.getJSONObject(0).getDouble("value");
    }

    @Test
    public void aDeviceScanIsAnalysedStoredAndShownAfterCalibrationWhenDue() throws Exception {
        host.home("scan1@example.com");
        // With no stored calibration the applet opens CalibrateActivity first, as the wait below
        // expects.
        new ScioDevicePreferences(app).storeCalibrationData(null);
        host.openApplet("Food Analyzer");
        host.waitFor(CalibrateActivity.class, 30000);
        // Calibration needs the device, so up to 30 rounds wait for the connection before
        // btnCalibrate.
        for (int i = 0; i < 30 && !connected(); i++) {
            host.settle(100);
        }
        host.click(R.id.btnCalibrate);
        // done is only clicked after it shows, once calibration has ended.
        waitUntilShown(R.id.done);
        host.click(R.id.done);
        host.waitFor(ScanActivity.class, 30000);

        pressDeviceButton(ResultsActivity.class);
        List<ScanModel> stored = scans(1);
        assertEquals(1, stored.size());
        assertNotNull(stored.get(0).getRecordId());
        // Calories appear rounded to a whole number, e.g. 52.6 shows as 'Calories | 53kcal'.
        long calories = Math.round(serverValue(stored.get(0)));
        assertTrue(host.topText(), host.topText().contains("Calories | " + calories + "kcal"));
    }

    @Test
    public void aScanWithNoServerIsKeptAndSentOnceTheServerIsBack() throws Exception {
        host.home("scan2@example.com");
        host.openApplet("Food Analyzer");
        // Binding port 0 takes a free port and closing it leaves nothing listening there, so the
        // app's requests are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ServerPrefs.setServerUrl(app, "http://127.0.0.1:" + closed.getLocalPort() + "/");

        pressDeviceButton(OfflineResultsActivity.class);
        assertTrue(host.topText().contains(app.getString(R.string.offline_results_message)));
        // The scan kept while offline is read with status 0 and carries 'disconnected' as its
        // network error status.
        ScanModel pending = scans(0).get(0);
        assertEquals("disconnected", pending.getNetworkErrorStatus());

        // The test server is restored before leaving the offline screen, so the later send can
        // reach it.
        ServerPrefs.setServerUrl(app, AppHost.server().getBaseUrl());
        host.click(R.id.btnClose);
        host.waitFor(HomeActivity.class, 30000);
        // Up to 100 rounds with 50 ms real sleeps wait for the background send to store the
        // result.
        for (int i = 0; i < 100 && scans(1).isEmpty(); i++) {
            host.settle(100);
            Thread.sleep(50);
        }
        ScanModel sent = scans(1).get(0);
        // The same stored scan moves from status 0 to 1, keeping its id and gaining a record id.
        assertEquals(pending.getId(), sent.getId());
        assertNotNull(sent.getRecordId());
        assertTrue(scans(0).isEmpty());
    }

    private void waitUntilShown(int id) throws InterruptedException {
        // The view is looked up again each round, since the top activity may change while waiting.
        for (int i = 0; i < 100 && !host.top().findViewById(id).isShown(); i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        assertTrue(host.top().findViewById(id).isShown());
    }

    @Test
    public void consecutiveScansAreAggregatedAndAnAbortedBatchIsDeleted() throws Exception {
        host.home("scan3@example.com");
        host.openApplet("Fruit Sweetness");
        host.waitFor(ScanActivity.class, 30000);
        // Each press adds a scan to the batch on MultiScanActivity; settling 3000 between presses
        // lets each one finish first.
        pressDeviceButton(MultiScanActivity.class);
        host.settle(3000);
        pressDeviceButton(MultiScanActivity.class);
        host.settle(3000);
        pressDeviceButton(MultiScanActivity.class);
        waitUntilShown(R.id.analyze_button);
        // After three presses the list holds three scans and the analyze button shows.
        assertEquals(3, ((ListView) host.top().findViewById(R.id.list)).getAdapter().getCount());
        host.click(R.id.analyze_button);
        host.waitFor(ResultsActivity.class, 30000);
        ScanModel parent = null;
        // The parent is the stored scan with a child algorithm, the last such scan if several; its
        // three children are found by its feed id and id.
        for (ScanModel scan : scans(1)) {
            parent = scan.getChildAlgo() != null ? scan : parent;
        }
        ScanStorage storage = StorageManager.getStorage(app, ScanStorage.class);
        assertEquals(3, storage.getScansByParentId(app, parent.getFeedId(), parent.getId()).size());
        double sweetness = serverValue(parent);
        // The sweetness appears as Double's own text, e.g. 12.4, not as a formatted number.
        assertTrue(host.topText(), host.topText().contains(String.valueOf(sweetness)));

        host.back();
        host.waitFor(HomeActivity.class, 30000);
        host.openApplet("Fruit Sweetness");
        host.waitFor(ScanActivity.class, 30000);
        pressDeviceButton(MultiScanActivity.class);
        // The unfinished batch is read with status 5; its first child gets a record id once sent,
        // polled for at most 100 rounds.
        ScanModel open = scans(5).get(0);
        List<ScanModel> children = storage.getScansByParentId(app, open.getFeedId(), open.getId());
        for (int i = 0; i < 100 && children.isEmpty(); i++) {
            host.settle(100);
            Thread.sleep(20);
            children = storage.getScansByParentId(app, open.getFeedId(), open.getId());
        }
        String child = children.get(0).getRecordId();
        assertNotNull(child);
        // Backing out of an open batch asks for confirmation in the latest window; OK removes the
        // batch.
        host.back();
        View window = AppHost.windows().get(AppHost.windows().size() - 1);
        window.findViewById(R.id.btnOk).performClick();
        host.waitFor(HomeActivity.class, 30000);
        host.settle(500);
        // A 404 for the child's record and no scans left with status 5 show the batch gone from
        // server and device.
        assertEquals(404, new ServerAPI(ConsumerModelParser.getInstance()).getScan(app, child).getCode());
        assertTrue(scans(5).isEmpty());
    }

    /** The tile of the grid (as the grid builds it) showing the feed with this title. */
    private View tile(GridView grid, String title) {
        // Matches the title the feed gives for this context; the adapter builds the tile fresh,
        // click listener included.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((FeedModel) grid.getAdapter().getItem(i)).getTitle(app))) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        // Fails with the missing title instead of returning null.
        throw new AssertionError("no tile " + title);
    }

    @Test
    public void theChildGridLeadsToAChildsScanAndSaysWhenOneIsComingSoon() throws Exception {
        host.home("scan4@example.com");
        host.openApplet("Dairy");
        GridView grid = (GridView) host.waitFor(SelectChildWidgetActivity.class, 30000).findViewById(R.id.grid);
        assertEquals(3, grid.getAdapter().getCount());
        tile(grid, "Yogurt").performClick();
        // An inactive child answers with a toast and leaves the grid on top.
        assertEquals(app.getString(R.string.not_active_for_demo), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SelectChildWidgetActivity);

        tile(grid, "Milk Fat").performClick();
        host.waitFor(AppletInfoActivity.class, 30000);
        host.click(R.id.gotIt);
        host.waitFor(ScanActivity.class, 30000);
        pressDeviceButton(ResultsActivity.class);
        ScanModel scan = scans(1).get(0);
        assertEquals("milk-fat", scan.getFeedId());
        assertTrue(host.topText().contains("Milk Fat"));
    }

    @Test
    public void theTagsChosenBeforeScanningTravelWithTheScan() throws Exception {
        host.signIn("scan5@example.com", true).addLocation("North field", "loc-17", "Vines");
        new Prefs(app).setUserModel((UserModel) new ServerAPI(ConsumerModelParser.getInstance()).userMe(app).getModel());
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class, 30000);
        host.settle(500);
        host.openApplet("Plant Moisture");
        RecyclerView rows = (RecyclerView) host.waitFor(EditScanAttributeActivity.class, 30000).findViewById(R.id.attribute_recycler_view);
        ((EditText) row(rows, 1).findViewById(R.id.attributeEditText)).setText("Riesling");
        ((View) row(rows, 2).findViewById(R.id.selectPlantTextView).getParent()).performClick();
        // The plant row's click is on the parent of its text view, and it opens the item picker.
        RecyclerView items = (RecyclerView) host.waitFor(ItemSelectionActivity.class, 30000).findViewById(R.id.items_recycler_view);
        // A query that matches nothing, then one of the same length that matches, filters again.
        host.type(R.id.item_selection_search_edit_text, "xq");
        host.settle(0);
        assertFalse(host.topText(), host.topText().contains("North field"));
        host.type(R.id.item_selection_search_edit_text, "or");
        host.settle(0);
        assertTrue(host.topText(), host.topText().contains("North field"));
        // The first row of the filtered list is clicked through its first view with a listener,
        // which picks the location.
        clickable(row(items, 0)).performClick();
        host.waitFor(EditScanAttributeActivity.class, 30000);
        host.click(R.id.button_next);
        host.waitFor(ScanActivity.class, 30000);
        pressDeviceButton(ResultsActivity.class);

        // The scan's JSON holds both tags in row order: the typed text, then the picked location's
        // id rather than its name.
        JSONArray sent = new JSONObject(scans(1).get(0).getJson()).getJSONArray("widget_scan_attributes");
        assertEquals(2, sent.length());
        assertEquals("Riesling", sent.getJSONObject(0).getString("value"));
        assertEquals("loc-17", sent.getJSONObject(1).getString("value"));
        // The typed tag is also kept among the scan's attribute models under user_tagging.
        assertEquals("Riesling", scans(1).get(0).getAttributeModels().get("user_tagging").get(0).getValue());
        // Daily values are food's alone.
        assertFalse(host.topText(), host.topText().contains(app.getString(R.string.result_daily_value, "").trim()));
    }

    /** The row of the list at this position, scrolled into view. */
    private View row(RecyclerView list, int position) {
        // Scrolling and settling lay the row out; findViewHolderForAdapterPosition gives null for
        // a row not laid out.
        list.scrollToPosition(position);
        host.settle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view itself or the first view inside it that reacts to a click. */
    private static View clickable(View view) {
        // A view with a listener, or any view that is not a group, is returned as it is; a group's
        // children are searched in order.
        if (view.hasOnClickListeners() || !(view instanceof ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            // A child's search can end without a listener, so only a found listener stops the
            // loop; with none the group itself is returned.
            if (found.hasOnClickListeners()) {
                return found;
            }
        }
        return view;
    }

    /** The first view of this class in the tree. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth first, the root before its children; the first hit wins and null means the tree
        // has none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The spectra the spectrometer's graph holds, newest last. */
    private List<Float[]> traces() {
        host.settle(100);
        // Settles first so the latest scan is drawn, then reads the list from the graph's private
        // model.
        SpectrometerSpectrumFacetView graph = find(host.top().getWindow().getDecorView(), SpectrometerSpectrumFacetView.class);
        SpectrometerSpectrumFacetModel model = ReflectionHelpers.getField(graph, "spectrumFacetModel");
        return model.getSpectrumReflectances();
    }

    @Test
    public void theSpectrometerDrawsTheSpectrumOfEachScanAndClearEmptiesTheGraph() throws Exception {
        host.home("scan6@example.com");
        // From home the first press opens SpectrometerScanActivity and the second scans into
        // SpectrometerActivity.
        pressDeviceButton(SpectrometerScanActivity.class);
        pressDeviceButton(SpectrometerActivity.class);
        assertEquals(1, traces().size());
        // Each trace holds one value per simulated pixel.
        assertEquals(SimulatedSpectrometer.PIXELS, traces().get(0).length);

        // A press on the open graph adds a trace without leaving the screen; up to 50 sleeps of 50
        // ms wait for it.
        SimulatedSpectrometer.get().pressButton();
        for (int i = 0; i < 50 && traces().size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, traces().size());

        host.click(R.id.clearGraph);
        // Clearing asks for confirmation in the latest window; the graph is empty only after OK.
        AppHost.windows().get(AppHost.windows().size() - 1).findViewById(R.id.btnOk).performClick();
        assertEquals(0, traces().size());
    }

    /** Sets a picker dialog's values as they stand. */
    private void pick(int field) {
        host.click(field);
        // The set button keeps whatever the picker shows, so the test takes the pickers' defaults.
        ShadowDialog.getLatestDialog().findViewById(R.id.set).performClick();
        host.settle(0);
    }

    private double bmi(ScanModel scan) throws Exception {
        // The BMI is the first additional model input in the scan's JSON.
        return new JSONObject(scan.getJson()).getJSONArray("additional_model_inputs").getDouble(0);
    }

    @Test
    public void aBodyFatScanSendsTheBmiOfTheUserOrOfTheGuest() throws Exception {
        // A height of 1.80 m and weight of 81.0 kg give a BMI of 81 / 3.24 = 25.0.
        host.signIn("scan7@example.com", true).setProfile("1990 0 15", "FEMALE", "1.80", "M", "81.0", "KG");
        new Prefs(app).setUserModel((UserModel) new ServerAPI(ConsumerModelParser.getInstance()).userMe(app).getModel());
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class, 30000);
        host.settle(500);
        host.openApplet("Body Fat");
        host.waitFor(BodyFatSummaryActivity.class, 30000);
        assertTrue(host.topText(), host.topText().contains("81.0"));
        host.click(R.id.scan);
        host.waitFor(ScanActivity.class, 30000);
        pressDeviceButton(ResultsActivity.class);
        ScanModel regular = scans(1).get(0);
        assertEquals(81.0 / (1.8 * 1.8), bmi(regular), 0.01);
        // Fat mass is the weight times the server's percentage over 100, to one decimal, e.g. 20
        // percent of 81.0 kg shows as 16.2kg.
        String fatMass = String.format(Locale.US, "%.1fkg", 81.0 * serverValue(regular) / 100);
        assertTrue(host.topText(), host.topText().contains("Weight | 81.0kg | " + fatMass));

        host.back();
        host.waitFor(BodyFatSummaryActivity.class, 30000);
        host.click(R.id.scanGuest);
        host.waitFor(BodyFatMyProfileActivity.class, 30000);
        // A male guest with the pickers' defaults, which the checks below expect to be 132 LBS and
        // 5 ft 5 in.
        host.click(R.id.male);
        pick(R.id.age);
        pick(R.id.height);
        pick(R.id.weight);
        host.click(R.id.scan);
        host.waitFor(ScanActivity.class, 30000);
        pressDeviceButton(ResultsActivity.class);
        assertTrue(host.topText(), host.topText().contains("Weight | 132.0LBS"));
        ScanModel guest = null;
        // The guest scan is the stored one whose id differs from the first scan's.
        for (ScanModel scan : scans(1)) {
            guest = scan.getId() != regular.getId() ? scan : guest;
        }
        // The guest weight is saved in Prefs with its unit.
        assertEquals("132.0 LBS", new Prefs(app).getBodyFatGuestWeight());
        // 132 lb × 0.454 ≈ 59.93 kg and 5 ft 5 in ≈ 1.651 m, so the BMI is about 59.93 / 2.726 ≈
        // 21.99, within 0.01.
        assertEquals(132 * 0.454 / Math.pow(5 * 0.3048 + 5 * 0.0254, 2), bmi(guest), 0.01);
    }

    /** Opens a scan screen for a feed of the home list's feeds (these screens have no entry in the app). */
    private <T extends Activity> T scanWith(Class<? extends Activity> screen, String feedId, Class<T> result) {
        // The matching feed becomes the current 'feed' before the screen starts; with no match the
        // earlier feed stays.
        FeedsModel feeds = Repository.getInstance().get(app, "feeds");
        for (FeedModel feed : feeds.getFeeds()) {
            if (feed.getId().equals(feedId)) {
                Repository.getInstance().set(app, "feed", feed);
            }
        }
        host.launch(screen, null);
        return pressDeviceButton(result);
    }

    @Test
    public void banknoteVerificationAndSkincareScreensShowTheServersVerdict() throws Exception {
        host.home("scan8@example.com");
        // The test server is told which class labels to answer for this feed: Genuine shows the
        // verified view and Suspect the unrecognized one.
        AppHost.server().setClassLabels("note-20-usd", "Genuine", "Genuine");
        scanWith(BankNoteScanActivity.class, "note-20-usd", BankNoteResultActivity.class);
        assertTrue(host.top().findViewById(R.id.verified).isShown());
        AppHost.server().setClassLabels("note-20-usd", "Suspect", "Suspect");
        host.click(R.id.scan);
        pressDeviceButton(BankNoteResultActivity.class);
        assertTrue(host.top().findViewById(R.id.unrecognized).isShown());

        // Before any labels are set for pill-check, the verdict is unrecognized.
        scanWith(VerificationScanActivity.class, "pill-check", VerificationResultActivity.class);
        assertTrue(host.top().findViewById(R.id.unrecognized).isShown());
        // A genuine match whose name has an upper-case I is verified on a Turkish device too.
        AppHost.server().setClassLabels("pill-check", "VIAGRA", "VIAGRA");
        Locale locale = Locale.getDefault();
        // Locale.setDefault is JVM-wide, so the old default is restored in finally even if the
        // check fails.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            host.click(R.id.scan);
            pressDeviceButton(VerificationResultActivity.class);
            assertTrue(host.top().findViewById(R.id.verified).isShown());
        } finally {
            Locale.setDefault(locale);
        }

        // With three Oily labels for skin-type, the results screen names that class.
        AppHost.server().setClassLabels("skin-type", "Oily", "Oily", "Oily");
        scanWith(SkinCareScanActivity.class, "skin-type", ResultsActivity.class);
        assertTrue(host.topText(), host.topText().contains("Oily"));
    }
}
