/*
 * Robolectric tests drive the app through an AppHost, from a signed-in home screen, into its
 * drawer and settings screens: feedback, help, about, legal, language and sounds, plus location
 * and push handling. Each test checks what the screens show and what reaches the simulated server,
 * the preferences or the system shadows. Most tests start with home(), which makes a fresh AppHost
 * per call. fromDrawer() then opens a drawer entry by its label text, so the home screen must be
 * on top when it is called. lastFeedback() reads the newest post the server recorded, so it only
 * makes sense after a send.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.model.DeviceAccessoriesModel;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.AboutAccessoriesActivity;
import com.jalvotec.consumer.activities.AboutActivity;
import com.jalvotec.consumer.activities.BetaFeedbackActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.activities.HelpActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.HowToScanActivity;
import com.jalvotec.consumer.activities.LegalActivity;
import com.jalvotec.consumer.activities.ScioWebViewActivity;
import com.jalvotec.consumer.activities.VideoViewActivity;
import com.jalvotec.consumer.activities.myprofile.LanguageActivity;
import com.jalvotec.consumer.activities.workshop.CreateCollectionActivity;
import com.jalvotec.consumer.activities.workshop.CreateItemActivity;
import com.jalvotec.consumer.activities.workshop.ItemEditorActivity;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.services.LastLocationService;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.SoundUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The application context resolves string resources to the text the screens show, and backs
     * the Prefs, AnalyticsPrefs and system services the tests read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** A signed-in user with the device, on home after the app's start. */
    private AppHost home(String email) {
        AppHost host = new AppHost();
        host.home(email);
        return host;
    }

    /**
     * Opens the drawer, scrolls until the entry's label is on screen, taps it by that same label
     * and returns the activity it must open. Item is a string resource id, so the lookup follows
     * the current locale's text.
     */
    private <T extends Activity> T fromDrawer(AppHost host, int item, Class<T> screen) {
        host.click(R.id.btnHamburger);
        host.scrollToText(app.getString(item));
        host.clickText(app.getString(item));
        return host.waitFor(screen);
    }

    private static JSONObject lastFeedback() {
        // The newest post is the list's last entry. With no posts the index is -1, and List.get
        // throws for an index out of range.
        List<JSONObject> posts = AppHost.server().getFeedbackPosts();
        return posts.get(posts.size() - 1);
    }

    private String loadedUrl(AppHost host) {
        // Waits for the in-app web view screen and returns the URL that Robolectric's shadow
        // recorded as the WebView's last load.
        WebView web = host.waitFor(ScioWebViewActivity.class).findViewById(R.id.web);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity screen, int id, Bitmap image) {
        Drawable shown = ((ImageView) screen.findViewById(id)).getDrawable();
        // Compares by reference, so this is true only when the ImageView shows this very Bitmap
        // instance; any other drawable type gives false.
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == image;
    }

    @Test
    public void userSendsFeedbackWithAMoodAndAnImageFromTheDrawer() throws Exception {
        AppHost host = home("fee@example.com");
        FeedbackActivity feedback = fromDrawer(host, R.string.navigation_feedback, FeedbackActivity.class);
        // The screen text doubles as the failure message. The test never picks a share option, so
        // the "An idea" shown here is what the post's share field must carry.
        assertTrue(host.screenText(), host.screenText().contains("An idea"));

        host.click(R.id.love);
        host.type(R.id.txtMessage, "Works well");
        host.click(R.id.secondImage);
        // The image tap starts an external chooser, and the host records external intents in the
        // order they start, so the last one is that chooser.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Intent photo = new Intent().putExtra("data", image);
        // Feeds RESULT_OK with the bitmap under the "data" extra back to the feedback screen as
        // the chooser's answer.
        shadowOf(feedback).receiveResult(chooser, Activity.RESULT_OK, photo);
        // the image is scaled on a thread of its own
        for (int i = 0; i < 100 && !shows(feedback, R.id.secondImage, image); i++) {
            // This runs at most 100 rounds of 20 ms, about 2 s, with no assertion of its own, so
            // the send below follows whether or not the image appeared.
            Thread.sleep(20);
            host.settle(0);
        }
        host.click(R.id.btnSend);

        host.waitFor(HomeActivity.class);
        JSONObject post = lastFeedback();
        assertEquals("Works well", post.getString("message"));
        // "Love it" is the mood recorded by the earlier tap on R.id.love.
        assertEquals("Love it", post.getString("think"));
        assertEquals("An idea", post.getString("share"));
        // the screenshot of home and the added image
        assertEquals(2, post.getJSONArray("attachments").length());
    }

    @Test
    public void betaTesterSendsFeedback() throws Exception {
        AppHost host = new AppHost();
        host.signIn("beta@example.com", false);
        host.launch(BetaFeedbackActivity.class, null);
        host.type(R.id.txtMessage, "Beta notes");
        host.click(R.id.btnSend);
        // Sending finishes the only screen this test launched, so the host's stack is left empty.
        assertTrue(host.stack.isEmpty());
        JSONObject post = lastFeedback();
        assertEquals("Beta notes", post.getString("message"));
        // The type field marks the post as coming from the beta screen, unlike the drawer's
        // feedback post.
        assertEquals("Beta Tester", post.getString("type"));
    }

    @Test
    public void helpOpensTheHelpCenterAndVideosWhoseWatchedShareComesBack() {
        AppHost host = home("help@example.com");
        fromDrawer(host, R.string.navigation_help, HelpActivity.class);
        host.click(R.id.help_button);
        assertEquals(app.getString(R.string.settings_help_url), loadedUrl(host));
        host.back();

        host.waitFor(HelpActivity.class);
        host.click(R.id.how_to_scan_button);
        VideoView video = host.waitFor(VideoViewActivity.class).findViewById(R.id.video);
        assertEquals(app.getString(R.string.url_help_how_to_scan), shadowOf(video).getVideoURIString());
        // A duration of 60000 ms and a seek to 45000 ms give 45000 / 60000 = 75 %, the share
        // expected in AnalyticsPrefs once the help screen is back on top.
        shadowOf(video).setDuration(60000);
        video.seekTo(45000);
        host.back();
        host.waitFor(HelpActivity.class);
        assertEquals(75, new AnalyticsPrefs(app).getVideoWatchedPercentage());
    }

    @Test
    public void aboutShowsVersionsAndSerialAndLeadsToAccessoriesAndLegal() {
        AppHost host = home("about@example.com");
        AboutActivity about = fromDrawer(host, R.string.navigation_about, AboutActivity.class);
        // The version is checked through the app_version format string filled with "1.0", not as a
        // bare literal.
        assertEquals(app.getString(R.string.app_version, "1.0"), text(about, R.id.txtVersionName));
        // The expected serials are fetched from the server for the simulated device's id rather
        // than written in, so they match whatever the simulated server holds.
        DeviceAccessoriesModel accessories = (DeviceAccessoriesModel) new ServerAPI(ConsumerModelParser.getInstance())
                .getAccessoriesSerial(app, SimulatedSpectrometer.get().getDeviceId()).getModel();
        assertEquals(accessories.getDeviceSerialNumber(), text(about, R.id.serial));
        assertEquals(String.valueOf(SimulatedSpectrometer.get().getFirmwareVersion()), text(about, R.id.scioFirmwareVersion));
        assertEquals("handheld_v1", text(about, R.id.scioVersion));

        host.click(R.id.accessories);
        AboutAccessoriesActivity accessoriesScreen = host.waitFor(AboutAccessoriesActivity.class);
        assertEquals(accessories.getCoverSerialNumber(), text(accessoriesScreen, R.id.cover));
        assertEquals(accessories.getSolidHolderSerialNumber(), text(accessoriesScreen, R.id.solid));
        host.back();
        host.waitFor(AboutActivity.class);
        host.click(R.id.legal);
        host.waitFor(LegalActivity.class);
    }

    @Test
    public void legalDocumentsOpenInTheAppsWebView() {
        AppHost host = home("legal@example.com");
        fromDrawer(host, R.string.navigation_about, AboutActivity.class);
        host.click(R.id.legal);
        host.waitFor(LegalActivity.class);
        // Parallel arrays: index i pairs a button with the URL it must load, so both must keep the
        // same length and order.
        int[] buttons = {R.id.btnTnC, R.id.btnPrivacyPolicy, R.id.btnEULA};
        int[] urls = {R.string.url_consumer_terms, R.string.url_privacy_policy, R.string.url_eula};
        for (int i = 0; i < buttons.length; i++) {
            host.click(buttons[i]);
            assertEquals(app.getString(urls[i]), loadedUrl(host));
            host.back();
            host.waitFor(LegalActivity.class);
        }
    }

    @Test
    public void choosingEnglishStoresItAndRestartsTheAppIntoHome() {
        AppHost host = home("lang@example.com");
        host.launch(LanguageActivity.class, null);
        ListView list = host.top().findViewById(R.id.list);
        // Taps the first row. Storing "en" shows that row is English.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle(0);
        host.waitFor(HomeActivity.class);
        // After the restart Home is the only screen on the stack.
        assertEquals(1, host.stack.size());
        assertEquals("en", new Prefs(app).get("selected.language", null));
    }

    @Test
    public void drawerSwitchTurnsSoundsOffAndOn() {
        AppHost host = home("snd@example.com");
        host.click(R.id.btnHamburger);
        host.scrollToText(app.getString(R.string.navigation_sounds));
        // findSwitch returns the first visible Switch in the window, so this relies on the
        // drawer's sound switch being the first one shown.
        Switch sounds = findSwitch(host.top().getWindow().getDecorView());
        assertTrue(sounds.isChecked());

        sounds.performClick();
        host.settle(0);
        assertFalse(new Prefs(app).isAllowSound());
        // Clears tones played earlier in the test run, so the empty check below sees only this
        // call.
        ShadowToneGenerator.reset();
        SoundUtils.getInstance().playResultReadySound(app);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        sounds.performClick();
        host.settle(0);
        assertTrue(new Prefs(app).isAllowSound());
        SoundUtils.getInstance().playResultReadySound(app);
        // Exactly one tone once sound is allowed again.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void startKeepsTheLastFixForTheScansLocation() throws Exception {
        // Clears the service's static cache, so the coordinates below can only come from the fix
        // given to the LocationManager, not from a value left by an earlier test.
        ReflectionHelpers.setStaticField(LastLocationService.class, "lastKnownLocation", null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.08);
        fix.setLongitude(34.78);
        fix.setTime(System.currentTimeMillis());
        // The shadowed LocationManager reports this fix as the GPS provider's last known location,
        // which the app's start is expected to pick up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        home("loc@example.com");
        // what the scan requests send as mobile_GPS
        JSONObject gps = LastLocationService.getLocationJSONObject(LastLocationService.getLastKnownAddress(),
                LastLocationService.getLastKnownLocation());
        assertEquals(32.08, gps.getDouble("latitude"), 1e-9);
        assertEquals(34.78, gps.getDouble("longitude"), 1e-9);
    }

    @Test
    public void pushMessageBecomesANotificationAndOpeningAPushStartsTheAppUnlessItLinksOut() {
        AppHost host = new AppHost();
        host.signIn("push@example.com", true);
        // A C2DM RECEIVE broadcast carrying the text and an "ll" JSON payload, delivered to
        // whatever receivers the app registered.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "A new applet is here").putExtra("ll", "{\"ca\":7}"));
        host.settle(0);
        // The notification is looked up under id 7, the same number the "ll" payload carries.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
        assertEquals("A new applet is here", shadowOf(shown).getContentText());

        // Airship opens the URL itself; other pushes open the app.
        app.sendBroadcast(new Intent("com.urbanairship.push.OPENED").putExtra("^u", "https://example.com/news"));
        host.settle(0);
        // An empty stack means no app screen was started for the link-out push.
        assertTrue(host.stack.isEmpty());
        app.sendBroadcast(new Intent("com.urbanairship.push.OPENED").putExtra("^d", "app://home"));
        host.settle(0);
        host.waitFor(HomeActivity.class);
    }

    @Test
    public void howToScanOpensFromTheItemEditorOfANewMiniApplet() {
        AppHost host = home("how@example.com");
        host.click(R.id.addApplets);
        // the workshop's welcome pages
        host.clickText("Great");
        host.clickText("Let's go");
        host.waitFor(CreateCollectionActivity.class);
        host.type(R.id.editText, "Apples");
        host.click(R.id.add);
        host.waitFor(CreateItemActivity.class);
        host.type(R.id.editText, "Green");
        host.click(R.id.add);
        host.waitFor(ItemEditorActivity.class);
        host.click(R.id.howToScan);
        host.waitFor(HowToScanActivity.class);
        // The screen text doubles as the failure message.
        assertTrue(host.screenText(), host.screenText().contains("2. Press the button and keep still."));
    }

    /**
     * Depth-first search over the view tree. isShown() requires the view and all its ancestors to
     * be visible, so hidden switches are skipped. Returns null when no visible Switch exists.
     */
    private static Switch findSwitch(View view) {
        if (view instanceof Switch && view.isShown()) {
            return (Switch) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
