/*
 * Tests of the home screen run through AppHost: the applet list the server supplies, the one-time
 * tour and applet info screens, the drawer rows and the title bar logo. They also cover the
 * no-device alert and the device's button. Helpers read the list and drawer through their adapters
 * instead of the drawn views. They click rows built from the adapters, find the tour among
 * AppHost's windows, and press back until home is on top again. Each test signs in with its own
 * address, so Prefs such as the tour flag start fresh per user.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.settings.NavigationDrawerItem;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AboutActivity;
import com.jalvotec.consumer.activities.AppletInfoActivity;
import com.jalvotec.consumer.activities.EditScanAttributeActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.activities.HelpActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.MyScansActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.SelectChildWidgetActivity;
import com.jalvotec.consumer.activities.SpectrometerScanActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.bodyfat.BodyFatSummaryActivity;
import com.jalvotec.consumer.activities.myprofile.MyProfileActivity;
import com.jalvotec.consumer.activities.sciosettings.ScioSettingsActivity;
import com.jalvotec.consumer.activities.sciosettings.SelectDeviceActivity;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs at home: the applets, the drawer and title bar, and the device button. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private final AppHost host = new AppHost();

    /**
     * Titles come from the FeedModel items in adapter order, each resolved with the top activity
     * as its context.
     */
    private List<String> applets() {
        ListAdapter adapter = ((ListView) host.top().findViewById(R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((FeedModel) adapter.getItem(i)).getTitle(host.top()));
        }
        return titles;
    }

    private void tapApplet(String title) {
        ListView list = (ListView) host.top().findViewById(R.id.list);
        // The title must be in the list; its position is used both as the row's position and as
        // its id.
        int position = applets().indexOf(title);
        // A fresh row view is built for the click, because the list's drawn rows are not used.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle(0);
    }

    /** Presses back until home shows again (a screen ignores back while it is busy). */
    private void backHome() {
        // At most 20 backs, 200 ms apart, then up to 30 s more for home, in case the last back
        // still finishes a screen.
        for (int i = 0; i < 20 && !(host.top() instanceof HomeActivity); i++) {
            host.back();
            host.settle(200);
        }
        host.waitFor(HomeActivity.class, 30000);
    }

    /** The popup window (the tour), or null. */
    private View tour() {
        for (View window : AppHost.windows()) {
            // A window counts as the tour when it holds both an OK button and a message; the first
            // such window is returned.
            if (window.findViewById(R.id.btnOk) != null && window.findViewById(R.id.txtMessage) != null) {
                return window;
            }
        }
        return null;
    }

    @Test
    public void homeListsTheServersAppletsAndTheTourShowsOnce() {
        HomeActivity home = host.home("home1@example.com");
        // Nine applets, in the order the server lists them.
        assertEquals(Arrays.asList("Food Analyzer", "Fruit Sweetness", "Plant Moisture", "Body Fat", "Dairy",
                "Skin Care", "Pill Verification", "Banknotes", "Produce"), applets());

        TabLayout tabs = (TabLayout) home.findViewById(R.id.sliding_tabs);
        View tour = tour();
        // The first OK keeps tab 0, the second moves to tab 1, and the third closes the tour and
        // returns to tab 0.
        tour.findViewById(R.id.btnOk).performClick();
        assertEquals(0, tabs.getSelectedTabPosition());
        tour.findViewById(R.id.btnOk).performClick();
        assertEquals(1, tabs.getSelectedTabPosition());
        tour.findViewById(R.id.btnOk).performClick();
        host.settle(0);
        assertEquals(null, tour());
        assertEquals(0, tabs.getSelectedTabPosition());
        // The tour clears this flag, which is why the relaunched home below shows no tour.
        assertFalse(new Prefs(home).isShowOrientation());

        host.launch(HomeActivity.class, null);
        host.waitFor(HomeActivity.class, 30000);
        host.settle(500);
        assertEquals(9, applets().size());
        assertEquals(null, tour());
    }

    @Test
    public void anAppletShowsItsInfoOnceThenItsFirstScreen() {
        host.home("home2@example.com");
        // Each applet's first tap shows its info screen, titled with its name plus " info"; Got it
        // then opens the screen in the pair.
        Object[][] cases = {
                {"Food Analyzer", ScanActivity.class},
                {"Dairy", SelectChildWidgetActivity.class},
                {"Plant Moisture", EditScanAttributeActivity.class},
                {"Body Fat", BodyFatSummaryActivity.class}};
        for (Object[] c : cases) {
            tapApplet((String) c[0]);
            host.waitFor(AppletInfoActivity.class, 30000);
            assertTrue(host.topText().contains(c[0] + " info"));
            host.click(R.id.gotIt);
            // The applet's title is the failure message, so a failing case names its applet.
            assertEquals((String) c[0], c[1], host.top().getClass());
            backHome();
        }
        // The second tap of an applet whose info was seen goes straight to its first screen.
        tapApplet("Food Analyzer");
        assertEquals(ScanActivity.class, host.top().getClass());
    }

    @Test
    public void drawerItemsAndTitleBarShortcutsOpenTheirScreens() {
        HomeActivity home = host.home("home3@example.com");
        ListView drawer = (ListView) home.findViewById(R.id.navList);
        Object[][] rows = {
                {R.string.navigation_spectro_scan, SpectrometerScanActivity.class},
                {R.string.navigation_scio_settings, ScioSettingsActivity.class},
                {R.string.navigation_my_profile, MyProfileActivity.class},
                {R.string.navigation_feedback, FeedbackActivity.class},
                {R.string.navigation_help, HelpActivity.class},
                {R.string.navigation_about, AboutActivity.class},
                {R.string.results_history, MyScansActivity.class}};
        for (Object[] row : rows) {
            host.click(R.id.btnHamburger);
            // The drawer is opened before each row is clicked; the row view is built from the
            // adapter by its title.
            drawerRow(drawer, home.getString((Integer) row[0])).performClick();
            host.settle(500);
            assertEquals(row[1], host.top().getClass());
            backHome();
        }

        Prefs prefs = new Prefs(home);
        boolean sound = prefs.isAllowSound();
        // The sounds switch is the item's custom view; each click flips the stored flag, so two
        // clicks leave it as it was.
        Switch sounds = (Switch) drawerItem(drawer, home.getString(R.string.navigation_sounds)).getCustomView();
        drawerRow(drawer, home.getString(R.string.navigation_sounds));
        sounds.performClick();
        assertEquals(!sound, prefs.isAllowSound());
        sounds.performClick();
        assertEquals(sound, prefs.isAllowSound());

        host.click(R.id.imgLogo);
        // The logo opens the spectrometer scan and marks the intent with "scio_app_logo" as its
        // source.
        assertEquals(SpectrometerScanActivity.class, host.top().getClass());
        assertEquals("scio_app_logo", host.top().getIntent().getStringExtra("source"));
    }

    @Test
    public void theNoDeviceAlertOpensDeviceSelection() {
        host.signIn("home4@example.com", true);
        // The activity returned by launch serves as the context for storing a device other than
        // the simulated one, before home is reached.
        new Prefs(host.launch(SplashScreenActivity.class, null)).setBTDevice("SCiO Gone", "00:11:22:33:44:55");
        host.waitFor(HomeActivity.class, 30000);
        // The alert shows only after 5 s of settled time at home.
        host.settle(5000);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.alertNoScio).getVisibility());
        host.click(R.id.alertNoScio);
        Activity select = host.top();
        assertEquals(SelectDeviceActivity.class, select.getClass());
        // The selection screen is told it was opened from inside the app.
        assertTrue(select.getIntent().getBooleanExtra("from.inapp", false));
    }

    @Test
    public void theDeviceButtonAtHomeOpensTheSpectrometerScan() {
        host.home("home5@example.com");
        // With home on top, the device's button opens the spectrometer scan, marked with
        // "device_click" as its source.
        SimulatedSpectrometer.get().pressButton();
        SpectrometerScanActivity scan = host.waitFor(SpectrometerScanActivity.class, 30000);
        Intent intent = scan.getIntent();
        assertEquals("device_click", intent.getStringExtra("source"));
        assertTrue(host.topText().contains("Scan Spectrometer"));
    }

    /**
     * A linear search by exact title; a missing title fails the test with an AssertionError naming
     * it.
     */
    private static NavigationDrawerItem drawerItem(ListView drawer, String title) {
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            NavigationDrawerItem item = (NavigationDrawerItem) adapter.getItem(i);
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The row the drawer shows for the item, as the list builds it. */
    private static View drawerRow(ListView drawer, String title) {
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((NavigationDrawerItem) adapter.getItem(i)).getTitle())) {
                return adapter.getView(i, null, drawer);
            }
        }
        throw new AssertionError("no drawer item " + title);
    }
}
