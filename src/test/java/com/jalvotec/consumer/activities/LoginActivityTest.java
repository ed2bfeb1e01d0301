/*
 * Checks that failed logins leave the user on the login screen with the app's own error text and
 * nothing stored: a wrong password, an empty password, an empty email, and a server nobody listens
 * on.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final AppHost host = new AppHost();

    /**
     * Types both fields, presses login and asserts the screen stayed put with its error shown and
     * no token or user saved; returns the error text.
     */
    private String tryLogin(String email, String password) {
        host.type(R.id.txtEmail, email);
        host.type(R.id.txtPassword, password);
        host.click(R.id.btnLogin);
        TextView error = host.top().findViewById(R.id.txtError);
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(error.isShown());
        Prefs prefs = new Prefs(host.top());
        assertFalse(prefs.hasToken());
        assertNull(prefs.getUserModel());
        return error.getText().toString();
    }

    @Test
    public void failedLoginsShowTheAppsErrorAndStoreNothing() throws Exception {
        AppHost.server().addUser("lee@example.com", "secret123");
        LoginActivity login = host.launch(LoginActivity.class, null);
        assertEquals(login.getString(R.string.login_error_unauthorized), tryLogin("lee@example.com", "wrong-one"));
        assertEquals(login.getString(R.string.login_error_unauthorized), tryLogin("lee@example.com", ""));
        // An empty email gives invalid_email rather than the unauthorized text.
        assertEquals(login.getString(R.string.invalid_email), tryLogin("", "secret123"));

        int closed;
        // Opening and closing a socket on port 0 yields a free port with no listener, so the login
        // below can't reach any server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ServerPrefs.setServerUrl(login, "http://127.0.0.1:" + closed + "/");
        assertEquals(login.getString(R.string.error_no_internet_message), tryLogin("lee@example.com", "secret123"));
    }
}
