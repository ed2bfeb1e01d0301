/*
 * Robolectric tests that drive the consumer app through AppHost from its home screen, scan with
 * the simulated spectrometer, and check what the results screen shows and where its buttons, menu
 * items and links lead. Most tests start with scan, which opens an applet and waits for
 * ScanActivity, and then pressDeviceButton, which polls until the top activity reports a connected
 * device before pressing the simulated button. Assertions compare the screen's text and views with
 * the scans kept in ScanStorage and with what the test server answers through ServerAPI. Several
 * views and models are reached by reflection on private fields by name. Waits poll the app in
 * bounded rounds with real sleeps, so work on other threads can finish.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AppletInfoActivity;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.BestResultsActivity;
import com.jalvotec.consumer.activities.EditScanAttributeActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.InaccurateAnswerActivity;
import com.jalvotec.consumer.activities.LastScansFragment;
import com.jalvotec.consumer.activities.MyScansActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.ScanHistoryActivity;
import com.jalvotec.consumer.activities.ScanMetaDataActivity;
import com.jalvotec.consumer.activities.ScioWebViewActivity;
import com.jalvotec.consumer.activities.SelectChildWidgetActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.AnalyzeResponseModel;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanHistoryFacetModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.SpectrumFacetModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.widgets.LastScansFragmentRow;
import com.jalvotec.consumer.widgets.ScanHistoryFacetView;
import com.jalvotec.consumer.widgets.SpectrumFacetView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs of a scan's result and what the results screen leads to. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own host and the
     * activity stack it tracks.
     */
    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Scans once with the applet from home (Tomato through the Produce grid) and waits for its result. */
    private ResultsActivity scan(String title) {
        // Tomato is a child of the Produce applet, so its path runs through the child grid and the
        // applet info screen, which is passed with gotIt; any other title is opened straight from
        // home.
        if (title.equals("Tomato")) {
            host.openApplet("Produce");
            GridView grid = (GridView) host.waitFor(SelectChildWidgetActivity.class, 30000).findViewById(R.id.grid);
            // The first tile is taken to be Tomato; the adapter builds the tile view with its
            // click listener, so clicking it works without the grid laying it out.
            grid.getAdapter().getView(0, null, grid).performClick();
            host.waitFor(AppletInfoActivity.class, 30000);
            host.click(R.id.gotIt);
        } else {
            host.openApplet(title);
        }
        // connected() casts the top activity to BaseScioAwareActivity, so the scan screen has to
        // be on top before the press.
        host.waitFor(ScanActivity.class, 30000);
        return pressDeviceButton(ResultsActivity.class);
    }

    /** On a result, the device's button scans again with the same applet. */
    private ResultsActivity scanAgainWithTheDevice() {
        // From a result, the press itself goes back to ScanActivity and its new result follows
        // from that same press, so the second wait needs no second press.
        pressDeviceButton(ScanActivity.class);
        return host.waitFor(ResultsActivity.class, 30000);
    }

    /** Presses the device's button once the screen is connected to it. */
    private <T extends Activity> T pressDeviceButton(Class<T> next) {
        // At most 100 rounds, each settling the app and sleeping 20 ms of real time so connection
        // work on other threads can progress; a device still unconnected fails the assertion below
        // instead of taking a press.
        for (int i = 0; i < 100 && !connected(); i++) {
            host.settle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped as unchecked so the helper needs no throws clause.
                throw new RuntimeException(e);
            }
        }
        assertTrue(connected());
        SimulatedSpectrometer.get().pressButton();
        return host.waitFor(next, 30000);
    }

    private boolean connected() {
        // The cast throws if the top activity is not a BaseScioAwareActivity; a null device counts
        // as not connected.
        ScioInternalDevice device = ((BaseScioAwareActivity) host.top()).getScioDevice();
        return device != null && device.isConnected();
    }

    private ScanStorage storage() {
        return StorageManager.getStorage(app, ScanStorage.class);
    }

    /** The stored analysed scans, newest first. */
    private List<ScanModel> scans() {
        return storage().getScans(app, 1);
    }

    /** Picks an item of the title bar's menu. */
    private void menu(int item) {
        // The item is found by its displayed string, so the menu must be opened first and the text
        // comes from the app's resources.
        host.click(R.id.btnContextualSettings);
        host.clickText(app.getString(item));
    }

    /** Runs the app (and its threads, in real time) until the view is shown. */
    private View waitUntilShown(View view) throws InterruptedException {
        // isShown turns true only when the view is attached and it and all its ancestors are
        // visible; at most 100 rounds are tried.
        for (int i = 0; i < 100 && !view.isShown(); i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        assertTrue(view.isShown());
        return view;
    }

    private static boolean hasSpectrum(ScanModel scan) throws Exception {
        // Only the presence of a spectrum key in the stored server answer is checked, not its
        // contents.
        return new JSONObject(scan.getScanResultModel().getJson()).has("spectrum");
    }

    private static Float[] serverSpectrum(Context app, String recordId) {
        // Asks the test server for the scan by record id and returns the spectrum as an array, so
        // Arrays.equals compares it with the view's values element by element.
        return ((AnalyzeResponseModel) new ServerAPI(ConsumerModelParser.getInstance()).getScan(app, recordId).getModel())
                .getSpectrum().toArray(new Float[0]);
    }

    private static Float[] shownSpectrum() {
        // Reads the private model of the SpectrumFacetView that AppHost.find returns; renaming
        // that field breaks this lookup at run time.
        SpectrumFacetModel model = ReflectionHelpers.getField(AppHost.find(SpectrumFacetView.class), "spectrumFacetModel");
        return model.getSpectrumReflectance();
    }

    @Test
    public void aResultShowsEachFacetsValueAndFetchesASpectrumTheScanLogLeftOut() throws Exception {
        host.home("results1@example.com");
        scan("Food Analyzer");
        ScanModel scan = scans().get(0);
        JSONArray results = new JSONObject(scan.getScanResultModel().getJson()).getJSONArray("results");
        String text = host.topText();
        // The calories header shows the value rounded to a whole number, e.g. 52.6 gives '53 |
        // kcal | CALORIES'.
        assertTrue(text, text.contains(Math.round(results.getJSONObject(0).getDouble("value")) + " | kcal | CALORIES"));
        assertTrue(text, text.contains("Per 100 g"));
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            String name = result.getString("parameter_name");
            double value = result.getDouble("value");
            // A row is the name with its first letter capitalised, then calories rounded or any
            // other value to one decimal in US format, then the units with no space, e.g. protein
            // 3.14 in g gives 'Protein | 3.1g'.
            String shown = name.equals("calories") ? String.valueOf(Math.round(value)) : String.format(Locale.US, "%.1f", value);
            String row = Character.toUpperCase(name.charAt(0)) + name.substring(1) + " | " + shown + result.getString("units");
            assertTrue(row + " in " + text, text.contains(row));
        }
        // The graph must hold the server's spectrum for the new scan, element for element.
        assertTrue(Arrays.equals(serverSpectrum(app, scan.getRecordId()), shownSpectrum()));

        // The scan log carries no spectrum: the result opened from My scans fetches it.
        menu(R.string.contexual_settings_show_previuos_scans);
        ListView log = (ListView) host.waitFor(MyScansActivity.class, 30000).findViewById(R.id.log);
        // Waits, for at most 100 rounds, until the log lists something and its first entry has no
        // spectrum; that first entry is the scan just made.
        for (int i = 0; i < 100 && (log.getAdapter().getCount() == 0 || hasSpectrum((ScanModel) log.getAdapter().getItem(0))); i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        assertFalse(hasSpectrum((ScanModel) log.getAdapter().getItem(0)));
        // performItemClick needs a row view, so the adapter builds one; position 0 and id 0 pick
        // the first entry.
        log.performItemClick(log.getAdapter().getView(0, null, log), 0, 0);
        ResultsActivity fromLog = host.waitFor(ResultsActivity.class, 30000);
        // The spectrum reaches this screen later from the server, so the facet is awaited until
        // shown before its model is read.
        waitUntilShown(findView(fromLog, SpectrumFacetView.class));
        assertTrue(Arrays.equals(serverSpectrum(app, scan.getRecordId()), shownSpectrum()));
    }

    @Test
    public void scanAgainReturnsToScanningWithTheSameApplet() {
        host.home("results2@example.com");
        scan("Food Analyzer");
        // btnScan leaves the result for a new scan; the applet stays the feed kept in Repository
        // under 'feed'.
        host.click(R.id.btnScan);
        host.waitFor(ScanActivity.class, 30000);
        assertEquals("food-analyzer", ((FeedModel) Repository.getInstance().get(app, "feed")).getId());
        assertTrue(host.topText(), host.topText().contains("Food Analyzer"));
        pressDeviceButton(ResultsActivity.class);
        List<ScanModel> scans = scans();
        // Both stored scans carry the same feed id, newest first.
        assertEquals(2, scans.size());
        assertEquals("food-analyzer", scans.get(0).getFeedId());
        assertEquals("food-analyzer", scans.get(1).getFeedId());
        // The check pins the tracked stack at three activities after two scans, so a screen added
        // on each scan-again would make it fail.
        assertEquals(3, host.stack.size());
    }

    @Test
    public void deletingAScanRemovesItFromTheServerAndTheStorage() {
        host.home("results3@example.com");
        scan("Food Analyzer");
        ScanModel scan = scans().get(0);
        host.click(R.id.btnDelete);
        // The confirmation is the latest window AppHost tracks, not an activity, so its OK button
        // is looked up in that window's views.
        View popup = AppHost.windows().get(AppHost.windows().size() - 1);
        popup.findViewById(R.id.btnOk).performClick();
        host.waitFor(ScanActivity.class, 30000);
        // A 404 from the test server shows the delete reached it and not only local storage.
        assertEquals(404, new ServerAPI(ConsumerModelParser.getInstance()).getScan(app, scan.getRecordId()).getCode());
        assertTrue(scans().isEmpty());
    }

    @Test
    public void sharingWritesTheResultsImageAndOpensTheChooser() {
        host.home("results4@example.com");
        scan("Food Analyzer");
        host.click(R.id.btnShare);
        host.settle(100);
        // The chooser is the latest intent AppHost recorded leaving the app; the send intent sits
        // inside it as EXTRA_INTENT.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        String name = ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        assertTrue(name, name.endsWith("_share.png"));
        // The file named in the stream uri must exist in Global.BASE_DIR with at least one byte.
        assertTrue(new File(Global.BASE_DIR, name).length() > 0);
    }

    @Test
    public void feedbackOnAResultSendsItsScreenshot() throws Exception {
        host.home("results5@example.com");
        scan("Food Analyzer");
        host.click(R.id.txtFeedback);
        FeedbackActivity feedback = host.waitFor(FeedbackActivity.class, 30000);
        // The include.image flag here and the single attachment below are the two signs that a
        // screenshot goes with the message.
        assertTrue(feedback.getIntent().getBooleanExtra("include.image", false));
        host.type(R.id.txtMessage, "The fat looks high");
        host.click(R.id.btnSend);
        // Sending returns to the results screen; the newest feedback post is the last in the
        // server's list.
        host.waitFor(ResultsActivity.class, 30000);
        List<JSONObject> posts = AppHost.server().getFeedbackPosts();
        JSONObject post = posts.get(posts.size() - 1);
        assertEquals("The fat looks high", post.getString("message"));
        assertEquals(1, post.getJSONArray("attachments").length());
    }

    /** Taps the text view where the link to this address is written. */
    private void tapLink(TextView view, String url) {
        // The text must be a Spanned; the loop keeps the last URLSpan whose address equals url.
        Spanned text = (Spanned) view.getText();
        URLSpan link = null;
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            link = url.equals(span.getURL()) ? span : link;
        }
        // Taps the middle character of the link, e.g. a span from 41 to 49 gives offset 45, whose
        // line and horizontal position the layout turns into coordinates.
        int offset = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates start inside the view's padding while touch events use the view's own
        // coordinates, so the total padding is added.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        // A down then an up at the same point is what a tap delivers to the text view; settling
        // afterwards lets the opened screen start.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        host.settle(0);
    }

    @Test
    public void anInaccurateAnswerShowsItsTextAndItsLinksOpen() {
        // the applet's field tag is offered to users with saved places
        host.signIn("results6@example.com", true).addLocation("North field", "loc-17", "Vines");
        // The user model is fetched from the server after the location is added and stored in
        // Prefs before launch, so the app starts with that location.
        new Prefs(app).setUserModel((UserModel) new ServerAPI(ConsumerModelParser.getInstance()).userMe(app).getModel());
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class, 30000);
        host.settle(500);
        host.openApplet("Plant Moisture");
        host.waitFor(EditScanAttributeActivity.class, 30000);
        RecyclerView rows = (RecyclerView) host.top().findViewById(R.id.attribute_recycler_view);
        // The second row is scrolled into view and laid out before its view holder is asked for; a
        // row not laid out gives a null holder.
        rows.scrollToPosition(1);
        host.settle(0);
        ((EditText) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.attributeEditText)).setText("Riesling");
        host.click(R.id.button_next);
        host.waitFor(ScanActivity.class, 30000);
        pressDeviceButton(ResultsActivity.class);

        host.click(R.id.txtInaccurateAnswer);
        InaccurateAnswerActivity inaccurate = host.waitFor(InaccurateAnswerActivity.class, 30000);
        TextView text = (TextView) inaccurate.findViewById(R.id.text);
        // The text is checked whole, link words included, before the link is tapped.
        assertEquals("Leaves that are wet or dusty read wrong. Read why", text.getText().toString());
        tapLink(text, "https://help.example.com/moisture");
        // The web view screen receives the address in its extra.url extra.
        assertEquals("https://help.example.com/moisture", host.waitFor(ScioWebViewActivity.class, 30000).getIntent().getStringExtra("extra.url"));
        host.back();
        host.waitFor(InaccurateAnswerActivity.class, 30000);
        host.click(R.id.txtLinkToInfo);
        WebView info = (WebView) host.waitFor(AppletInfoActivity.class, 30000).findViewById(R.id.webView);
        // The info screen loads the applet's page as data into its WebView; the shadow keeps the
        // last such load for reading.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Plant Moisture: Water content of leaves"));
    }

    @Test
    public void theNoveltyQuestionSendsTheAnswerAndWhatWasScanned() throws Exception {
        host.home("results7@example.com");
        // setNoveltyScans with food-analyzer and 1 makes this scan's result ask the novelty
        // question answered below.
        AppHost.server().setNoveltyScans("food-analyzer", 1);
        scan("Food Analyzer");
        // Storage is read with status 3 here rather than the helper's 1; the novelty scan is found
        // there.
        String recordId = storage().getScans(app, 3).get(0).getRecordId();
        host.click(R.id.no);
        waitUntilShown(host.top().findViewById(R.id.whatNo));
        // Answering no sends the answer at once, before the what-did-you-scan question is
        // answered.
        assertEquals("no", AppHost.server().getRecordAnswers(recordId).getJSONObject("novelty-feedback").getString("feedback"));

        host.type(R.id.scannedItem, "Chickpeas");
        host.click(R.id.materialButton);
        waitUntilShown(host.top().findViewById(R.id.thanks));
        assertEquals("Chickpeas", AppHost.server().getRecordAnswers(recordId).getJSONObject("what-did-you-scan-answer").getString("answer"));
        ScanModel scan = storage().getScans(app, 3).get(0);
        // The answers are also stored locally as a novelty attribute whose value is JSON holding
        // the item and the answer.
        JSONObject stored = new JSONObject(storage().getScanAttributes(app, scan.getFeedId(), scan.getId(), "novelty").get(0).getValue());
        assertEquals("Chickpeas", stored.getString("item"));
        assertEquals("no", stored.getString("answer"));
    }

    /** The scans a tab of the best results lists, top first. */
    private static List<Integer> listed(LastScansFragment tab) {
        // Only LastScansFragmentRow children are counted; each row's scan is read from its private
        // scanModel field.
        ViewGroup rows = (ViewGroup) tab.getView().findViewById(R.id.content);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof LastScansFragmentRow) {
                ids.add(((ScanModel) ReflectionHelpers.getField(rows.getChildAt(i), "scanModel")).getId());
            }
        }
        return ids;
    }

    private static double value(ScanModel scan) throws Exception {
        // The first result's value is what the highest tab is checked against below.
        return new JSONObject(scan.getScanResultModel().getJson()).getJSONArray("results").getJSONObject(0).getDouble("value");
    }

    @Test
    public void bestResultsListTheAppletsScansNewestAndHighestFirst() throws Exception {
        host.home("results8@example.com");
        scan("Tomato");
        // Seven scans in all: one through the grid and six more by the device button from each
        // result.
        for (int i = 0; i < 6; i++) {
            scanAgainWithTheDevice();
        }
        host.click(R.id.viewAll);
        BestResultsActivity best = host.waitFor(BestResultsActivity.class, 30000);
        // Settling lets both tabs fill before they are read.
        host.settle(500);
        List<ScanModel> newest = scans();
        List<Integer> byDate = new ArrayList<>();
        for (ScanModel scan : newest) {
            byDate.add(scan.getId());
        }
        assertEquals(7, byDate.size());
        LastScansFragment last = ReflectionHelpers.getField(best, "lastScansFragment");
        // The latest tab must list exactly the stored scans, in storage's newest-first order.
        assertEquals(byDate, listed(last));
        List<Integer> highest = listed((LastScansFragment) ReflectionHelpers.getField(best, "highestBrixFragment"));
        assertEquals(7, highest.size());
        Map<Integer, Double> values = new HashMap<>();
        for (ScanModel scan : newest) {
            values.put(scan.getId(), value(scan));
        }
        // Only order is checked: each value is not below the next, so ties pass in any order, e.g.
        // 8.1, 8.1, 7.4.
        for (int i = 1; i < highest.size(); i++) {
            assertTrue(values.get(highest.get(i - 1)) >= values.get(highest.get(i)));
        }

        ((ViewGroup) last.getView().findViewById(R.id.content)).getChildAt(0).performClick();
        // Clicking the first row of the latest tab opens the meta data screen for the newest scan.
        ScanMetaDataActivity meta = host.waitFor(ScanMetaDataActivity.class, 30000);
        assertEquals(byDate.get(0).intValue(), meta.getScanModel().getId());
    }

    @Test
    public void resultHistoryListsTheAppletsStoredScans() {
        host.home("results9@example.com");
        scan("Tomato");
        ResultsActivity results = scanAgainWithTheDevice();
        List<ScanModel> stored = scans();
        // No facet of the app's results carries the history: its view is built here as the
        // results screen would build it.
        ScanHistoryFacetModel model = new ScanHistoryFacetModel();
        // The newest stored scan is the current one and all stored scans are the history; hasMore
        // marks the history as longer than shown.
        model.setScanModel(stored.get(0));
        model.setScanModels(stored);
        model.setHasMore(true);
        // The view gets the results activity as its context, so its viewAll click starts
        // ScanHistoryActivity from there.
        ScanHistoryFacetView facet = new ScanHistoryFacetView(results);
        facet.setData(model);
        facet.findViewById(R.id.viewAll).performClick();
        host.settle(0);
        ListView list = (ListView) host.waitFor(ScanHistoryActivity.class, 30000).findViewById(R.id.list);
        // The history screen lists both stored scans, in storage's order and as equal objects.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(stored.get(0), list.getAdapter().getItem(0));
        assertEquals(stored.get(1), list.getAdapter().getItem(1));
    }

    @Test
    public void previousScansOpensMyScansFilteredToTheApplet() throws Exception {
        host.home("results10@example.com");
        scan("Tomato");
        // Backs out through the child grid to home so the second scan uses another applet.
        host.back();
        host.waitFor(SelectChildWidgetActivity.class, 30000);
        host.back();
        host.waitFor(HomeActivity.class, 30000);
        scan("Food Analyzer");
        menu(R.string.contexual_settings_show_previuos_scans);
        MyScansActivity myScans = host.waitFor(MyScansActivity.class, 30000);
        // My scans is opened with the current applet's feed id as a filter.
        assertEquals("food-analyzer", myScans.getIntent().getStringExtra("feed.id"));
        ListView log = (ListView) myScans.findViewById(R.id.log);
        // Waits, for at most 100 rounds, until the filtered list holds exactly one entry.
        for (int i = 0; i < 100 && log.getAdapter().getCount() != 1; i++) {
            host.settle(100);
            Thread.sleep(20);
        }
        // Two scans are stored but only the food-analyzer one is listed.
        assertEquals(2, scans().size());
        assertEquals(1, log.getAdapter().getCount());
        assertEquals("food-analyzer", ((ScanModel) log.getAdapter().getItem(0)).getFeedId());
        assertEquals("Food Analyzer", ((TextView) myScans.findViewById(R.id.selectedApplet)).getText().toString());
    }

    @Test
    public void scanningInstructionsShowTheAppletsText() {
        host.home("results11@example.com");
        scan("Food Analyzer");
        menu(R.string.contexual_settings_scanning_instructions);
        AppletInfoActivity info = host.waitFor(AppletInfoActivity.class, 30000);
        // The menu item opens the info screen titled with the scanning instructions, and its page
        // holds the instructions but not the other text checked below.
        assertEquals(app.getString(R.string.applet_info_scanning_instructions), ((TextView) info.findViewById(R.id.title)).getText().toString());
        String page = shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Hold the device flat against the sample and press the button."));
        assertFalse(page, page.contains("Calories and nutrients"));
    }

    private static <T extends View> T findView(Activity activity, Class<T> type) {
        // Searches the activity's whole window, starting at the decor view.
        return findView(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T findView(View root, Class<T> type) {
        // The root is tested first, then each child's subtree in order; the first hit wins and
        // null means none was found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The instanceof test in the loop condition ends the loop at once for a plain view.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findView(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
