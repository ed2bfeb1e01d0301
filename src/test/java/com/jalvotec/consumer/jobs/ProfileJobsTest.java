/*
 * Covers the profile screens: the user's name and email in My profile, and the body-fat profiles
 * for the user and for a guest. Each test signs in through AppHost, starts at home with
 * startAtHome, then taps views by id or by text and checks the screen on top. The body-fat tests
 * set age, height and weight with pickers, then read what was saved from Prefs and check the
 * user's and the guest's values apart. The last test brings up info popups on a scan result and
 * closes each through the topmost window.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.model.UserModel;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.bodyfat.BodyFatMyProfileActivity;
import com.jalvotec.consumer.activities.bodyfat.BodyFatSummaryActivity;
import com.jalvotec.consumer.activities.myprofile.MyProfileActivity;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.widgets.BodyFatRMRFacetView;
import com.jalvotec.consumer.widgets.BodyFatWeightFacetView;
import com.jalvotec.consumer.widgets.ScaleFacetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    private void startAtHome() {
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class, 10000);
        // The test taps Skip on the home screen before it goes on.
        host.clickText("Skip");
    }

    private String text(int id) {
        // Works only for views that are TextViews; any other view throws ClassCastException.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The change-password and logout buttons' flows are AccountJobsTest's. */
    @Test
    public void myProfileShowsTheUsersNameAndEmail() {
        host.signIn("pia@example.com", true).setName("Pia", "Berg");
        startAtHome();
        host.click(R.id.btnHamburger);
        host.settle(1000);
        host.clickText("My profile");

        assertTrue(host.top() instanceof MyProfileActivity);
        assertEquals("Pia Berg", text(R.id.name));
        assertEquals("pia@example.com", text(R.id.email));
    }

    /** The user's profile on the way to a scan, then a guest's, which leaves the user's alone. */
    @Test
    public void bodyFatProfilesAreStoredApartAndLeadToTheScan() {
        host.signIn("bo@example.com", true);
        startAtHome();
        host.clickText("Body Fat");
        host.clickText("Got it");
        assertTrue(host.top() instanceof BodyFatSummaryActivity);
        host.click(R.id.scan);
        assertTrue(host.top() instanceof BodyFatMyProfileActivity);

        host.click(R.id.male);
        host.click(R.id.age);
        host.clickText("Set");
        host.click(R.id.height);
        // From the starting 1.50, one step up on the whole-meter wheel gives 2.50 and 45 steps
        // down on the fraction wheel give 2.05, the value asserted below.
        host.spin(R.id.three, 1);   // meters: 1.50
        host.spin(R.id.one, 1);
        host.spin(R.id.two, -45);
        host.clickText("Set");
        assertEquals("2.05 M", text(R.id.height));
        host.click(R.id.weight);
        // From the starting 60.0, twelve steps up give 72 and five on the tenths wheel give 72.5,
        // the value asserted below.
        host.spin(R.id.three, 1);   // kilograms: 60.0
        host.spin(R.id.one, 12);
        host.spin(R.id.two, 5);
        host.clickText("Set");
        host.click(R.id.scan);

        assertTrue(host.top() instanceof ScanActivity);
        Calendar today = Calendar.getInstance();
        UserModel user = new Prefs(host.top()).getUserModel();
        assertEquals("MALE", user.getGender());
        // The date picker starts 25 years back; the month is kept zero-based.
        assertEquals((today.get(Calendar.YEAR) - 25) + " " + today.get(Calendar.MONTH) + " " + today.get(Calendar.DAY_OF_MONTH), user.getBirthday());
        assertEquals("2.05 M", user.getHeight() + " " + user.getHeightUnit());
        assertEquals("72.5 KG", user.getWeight() + " " + user.getWeightUnit());

        // Going back shows the user's saved height on the summary screen.
        host.back();
        assertTrue(host.top() instanceof BodyFatSummaryActivity);
        assertEquals("2.05 M", text(R.id.height));
        // The guest's pickers are left at their starting values, which the assertions give as 5.5
        // FT and 132.0 LBS.
        host.click(R.id.scanGuest);
        host.click(R.id.female);
        host.click(R.id.age);
        host.clickText("Set");
        host.click(R.id.height);
        host.clickText("Set");
        host.click(R.id.weight);
        host.clickText("Set");
        host.click(R.id.scan);

        assertTrue(host.top() instanceof ScanActivity);
        assertEquals("GUEST", host.top().getIntent().getStringExtra("my.profile.mode"));
        Prefs prefs = new Prefs(host.top());
        assertEquals("FEMALE", prefs.getBodyFaGuestGender());
        assertEquals("5.5 FT", prefs.getBodyFatGuestHeight());
        assertEquals("132.0 LBS", prefs.getBodyFatGuestWeight());
        // The guest's values are kept apart from the user's, so the user model still holds the
        // earlier gender and height.
        assertEquals("MALE", prefs.getUserModel().getGender());
        assertEquals("2.05", prefs.getUserModel().getHeight());
    }

    /** A body-fat result: the first-time popup opens by itself, the others from their facets. */
    @Test
    public void bodyFatInfoPopupsOpenFromTheirFacets() {
        // The birthday string is year, zero-based month, then day; height 6.1 FT shows as 6' 1".
        host.signIn("cy@example.com", true).setProfile("1990 0 15", "MALE", "6.1", "FT", "80.0", "KG");
        startAtHome();
        host.clickText("Body Fat");
        host.clickText("Got it");
        assertEquals("6' 1\" FT", text(R.id.height));
        host.click(R.id.scan);
        assertTrue(host.top() instanceof ScanActivity);
        host.settle(2000);
        host.click(R.id.scanButton);
        host.waitFor(ResultsActivity.class, 10000);
        host.settle(3000);

        // The first-time popup opens by itself once the result has settled.
        assertTrue(host.screenText().contains("The ranges for men in your age group"));
        host.clickText("Don't show again");
        assertTrue(new Prefs(host.top()).get("body.fat.info.dont.show", false));
        popupClose();

        tapInfo(ScaleFacetView.class);
        assertTrue(host.screenText().contains("The ranges for men in your age group | < "));
        popupClose();
        tapInfo(BodyFatWeightFacetView.class);
        assertTrue(host.screenText().contains("Your weight is split into fat mass and lean body mass."));
        popupClose();
        tapInfo(BodyFatRMRFacetView.class);
        assertTrue(host.screenText().contains("The number of calories your body burns at rest in a day."));
        popupClose();
        // Only the main window is left, so every popup was closed.
        assertEquals(1, AppHost.windows().size());
    }

    private void tapInfo(Class<? extends View> facet) {
        // Looks the facet up by its class and taps the info view inside it.
        AppHost.find(facet).findViewById(R.id.info).performClick();
        host.settle(500);
    }

    private void popupClose() {
        List<View> windows = AppHost.windows();
        // Closes the topmost window, which is the most recently opened popup.
        windows.get(windows.size() - 1).findViewById(R.id.close).performClick();
        host.settle(500);
    }
}
