/*
 * Drives the account flows end to end through AppHost: it launches activities, types, clicks and
 * waits for an expected screen. It then checks Prefs and the user records kept by
 * AppHost.server(). Most tests first seed a user on that server, and some set flags on the user
 * such as a required password change, pending terms or a blocked organisation. Each test then
 * walks login, registration, password reset or change, logout, terms, version gating or offline
 * start. serverAccepts checks credentials directly against the server through ServerAPI,
 * independently of the UI.
 */
package com.jalvotec.consumer.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.LoginActivity;
import com.jalvotec.consumer.activities.LoginRegisterActivity;
import com.jalvotec.consumer.activities.RegisterActivity;
import com.jalvotec.consumer.activities.SignTermsActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.UpdateAvailableActivity;
import com.jalvotec.consumer.activities.WrongAppActivity;
import com.jalvotec.consumer.activities.myprofile.ChangePasswordActivity;
import com.jalvotec.consumer.activities.myprofile.ForgotPasswordActivity;
import com.jalvotec.consumer.activities.myprofile.MyProfileActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding1ConnectActivity;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.server.CloudStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The login screen as a first run reaches it: from the launcher through the splash. */
    private AppHost openLogin() {
        AppHost host = new AppHost();
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(LoginActivity.class);
        return host;
    }

    /**
     * This only types and clicks; each caller then waits for the screen its case should reach.
     */
    private AppHost logIn(String email, String password) {
        AppHost host = openLogin();
        host.type(R.id.txtEmail, email);
        host.type(R.id.txtPassword, password);
        host.click(R.id.btnLogin);
        return host;
    }

    /**
     * A non-null token means the server accepted the pair; after a password change, the tests
     * check that the new pair passes and the old one fails.
     */
    private boolean serverAccepts(String email, String password) {
        return new ServerAPI(ConsumerModelParser.getInstance()).postLogin(app, email, password).getToken() != null;
    }

    @Test
    public void registeredUserLogsInAndGoesOnToOnboarding() {
        AppHost.server().addUser("ann@example.com", "secret123");
        AppHost host = logIn("ann@example.com", "secret123");
        host.waitFor(OnBoarding1ConnectActivity.class);
        Prefs prefs = new Prefs(app);
        assertTrue(prefs.hasToken());
        assertEquals("ann@example.com", prefs.getUserEmail());
        // The user model saved in Prefs carries the id the server gave this account.
        assertEquals(AppHost.server().getUser("ann@example.com").getId(), prefs.getUserModel().getId());
    }

    @Test
    public void newUserRegistersFromTheLoginScreenAndIsSignedIn() {
        AppHost host = openLogin();
        host.clickLink(R.id.signup);
        host.waitFor(RegisterActivity.class);
        host.type(R.id.txtFirstName, "Rita");
        host.type(R.id.txtLastName, "Roe");
        host.type(R.id.txtEmail, "rita@example.com");
        host.type(R.id.txtPassword, "longenough1");
        host.click(R.id.btnRegister);
        host.waitFor(OnBoarding1ConnectActivity.class);
        CloudStandInServer.User user = AppHost.server().getUser("rita@example.com");
        assertNotNull(user);
        // Registering through the form leaves the server user with the status "active", and the
        // app signed in as that user's id.
        assertEquals("active", user.getStatus());
        assertEquals(user.getId(), new Prefs(app).getUserId());
    }

    @Test
    public void welcomePagesLeadToLoginAndToRegister() {
        AppHost host = new AppHost();
        host.launch(LoginRegisterActivity.class, null);
        // The screen text is passed as the failure message, so a failing check shows what was
        // actually on screen.
        assertTrue(host.screenText(), host.screenText().contains(app.getString(R.string.onboarding_cheese_text)));
        host.click(R.id.login);
        host.waitFor(LoginActivity.class);
        // Going back from login returns to the welcome pages, which the signup check below relies
        // on.
        host.back();
        host.waitFor(LoginRegisterActivity.class);
        host.click(R.id.signup);
        host.waitFor(RegisterActivity.class);
    }

    @Test
    public void forgottenPasswordAsksTheServerForAReset() {
        CloudStandInServer.User user = AppHost.server().addUser("fay@example.com", "secret123");
        AppHost host = openLogin();
        host.type(R.id.txtEmail, "fay@example.com");
        host.click(R.id.txtForgotPassword);
        host.waitFor(ForgotPasswordActivity.class);
        host.click(R.id.btnSend);
        // Exactly one reset request is counted on the server user, and the confirmation names the
        // email typed on the login screen.
        assertEquals(1, user.getPasswordResetRequests());
        assertTrue(host.screenText(), host.screenText().contains(app.getString(R.string.forgot_password_sent_message, "fay@example.com")));
    }

    @Test
    public void flaggedUserMustChangePasswordAtLogin() {
        // With the change-password flag set, login stops at ChangePasswordActivity; only after a
        // new password is set does it go on to onboarding.
        AppHost.server().addUser("cid@example.com", "secret123").setNeedToChangePassword(true);
        AppHost host = logIn("cid@example.com", "secret123");
        host.waitFor(ChangePasswordActivity.class);
        host.type(R.id.txtNewPassword, "newsecret1");
        host.type(R.id.txtConfirmPassword, "newsecret1");
        host.click(R.id.btnChangePassword);
        host.waitFor(OnBoarding1ConnectActivity.class);
        assertTrue(serverAccepts("cid@example.com", "newsecret1"));
        assertFalse(serverAccepts("cid@example.com", "secret123"));
    }

    @Test
    public void userChangesPasswordFromMyProfile() {
        AppHost host = new AppHost();
        host.signIn("pam@example.com", true);
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText(app.getString(R.string.navigation_my_profile));
        host.waitFor(MyProfileActivity.class);
        host.click(R.id.change_password);
        host.waitFor(ChangePasswordActivity.class);
        host.type(R.id.txtOldPassword, "secret123");
        host.type(R.id.txtNewPassword, "newsecret2");
        host.type(R.id.txtConfirmPassword, "newsecret2");
        host.click(R.id.btnChangePassword);
        // An OK dialog has to be dismissed before the app returns to the profile screen.
        host.clickText("OK");
        host.waitFor(MyProfileActivity.class);
        assertTrue(serverAccepts("pam@example.com", "newsecret2"));
        assertFalse(serverAccepts("pam@example.com", "secret123"));
    }

    @Test
    public void userWithPendingTermsSignsThemAndGoesOn() {
        CloudStandInServer.User user = AppHost.server().addUser("tim@example.com", "secret123").setStatus("sign_pending");
        AppHost host = logIn("tim@example.com", "secret123");
        host.waitFor(SignTermsActivity.class);
        host.click(R.id.btnAccept);
        host.waitFor(OnBoarding1ConnectActivity.class);
        // Accepting the terms turns the server user's status from "sign_pending" to "active".
        assertEquals("active", user.getStatus());
    }

    @Test
    public void logoutFromMyProfileAndOnUnauthorizedShowsTheLoginScreen() {
        AppHost host = new AppHost();
        host.signIn("lou@example.com", true);
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class);
        host.click(R.id.btnHamburger);
        host.clickText(app.getString(R.string.navigation_my_profile));
        host.waitFor(MyProfileActivity.class);
        host.click(R.id.logout);
        host.waitFor(LoginActivity.class);
        assertFalse(new Prefs(app).hasToken());
        // After logout, the login screen is the only activity left on the stack.
        assertEquals(1, host.stack.size());

        // A token the server no longer knows: its first 401 logs the user out.
        host.signIn("lou2@example.com", true);
        // The stored token is overwritten after signIn, so the splash starts with a token the
        // server will reject.
        new Prefs(app).setToken("stale");
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(LoginActivity.class);
        assertFalse(new Prefs(app).hasToken());
    }

    @Test
    public void userOfAnotherOrganisationIsToldToUseAnotherAppAndLoggedOut() {
        AppHost.server().addUser("org@example.com", "secret123").setLoginAllowed(false).setOrganization("Acme Labs", "acme", true);
        AppHost host = logIn("org@example.com", "secret123");
        host.waitFor(WrongAppActivity.class);
        assertTrue(host.screenText(), host.screenText().contains(app.getString(R.string.non_permitted_user, "Acme Labs")));
        // For this organisation, both the license and the other-app buttons stay hidden, and the
        // token is already cleared before "got it" is tapped.
        assertFalse(host.top().findViewById(R.id.wrong_app_get_license).isShown());
        assertFalse(host.top().findViewById(R.id.wrong_app_get_a_different_one).isShown());
        assertFalse(new Prefs(app).hasToken());
        host.click(R.id.got_it);
        host.waitFor(LoginActivity.class);
    }

    @Test
    public void versionGateLetsASupportedVersionGoOnAndClosesAnUnsupportedOne() {
        AppHost host = new AppHost();
        host.signIn("ver@example.com", true);
        try {
            AppHost.server().setAppVersions("9.0", "9.0", "");
            host.launch(SplashScreenActivity.class, null);
            host.waitFor(UpdateAvailableActivity.class);
            host.back();
            // The back press is settled before the stack is checked; an empty stack means the
            // unsupported version closed the app.
            host.settle(0);
            assertTrue(host.stack.isEmpty());

            // With the second version argument null and release notes given, the update screen can
            // be closed and the app goes on to home.
            AppHost.server().setAppVersions("9.0", null, "Faster scans");
            host.launch(SplashScreenActivity.class, null);
            host.waitFor(UpdateAvailableActivity.class);
            host.click(R.id.close);
            host.waitFor(HomeActivity.class);
        } finally {
            // The versions are reset in finally, so a failed assertion does not leave later
            // launches gated.
            AppHost.server().setAppVersions(null, null, "");
        }
    }

    @Test
    public void startWithoutServerOpensHomeFromStoredFeeds() {
        AppHost host = new AppHost();
        host.signIn("off@example.com", true);
        host.launch(SplashScreenActivity.class, null);
        host.waitFor(HomeActivity.class);
        assertTrue(host.screenText(), host.screenText().contains("Food Analyzer"));

        // The app starts again with no server: first with the phone offline, then online with the
        // server unreachable. Either way home lists the feeds stored on the first start.
        ServerPrefs.setServerUrl(app, "http://127.0.0.1:" + closedPort() + "/");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the phone look offline. Home then opens without the
        // offline_mode extra, while the online-but-unreachable case below sets it and shows "Poor
        // Connection".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.restartApp();
        host.waitFor(HomeActivity.class);
        assertFalse(host.top().getIntent().getBooleanExtra("offline_mode", false));
        assertTrue(host.screenText(), host.screenText().contains("Food Analyzer"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.restartApp();
        host.waitFor(HomeActivity.class);
        assertTrue(host.top().getIntent().getBooleanExtra("offline_mode", false));
        assertTrue(host.screenText(), host.screenText().contains("Food Analyzer"));
        assertTrue(host.screenText(), host.screenText().contains("Poor Connection"));
    }

    private static int closedPort() {
        // Binding port 0 lets the system pick a free port, and try-with-resources closes it again
        // before the URL is used. An IOException is rethrown unchecked so the test fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
