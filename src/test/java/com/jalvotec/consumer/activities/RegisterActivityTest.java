/*
 * Drives the registration screen through AppHost in two rounds: first with empty names, an e-mail
 * the screen rejects and a seven-character password, then with valid fields for an account the
 * server already holds. Each round checks which help lines show as errors and whether anything
 * reached the server.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private final AppHost host = new AppHost();

    /**
     * isShown is true only when the view and every ancestor are visible, so a hidden help line
     * reads false.
     */
    private boolean shown(int id) {
        return host.top().findViewById(id).isShown();
    }

    /**
     * A help line counts as an error only when it is both visible and drawn in the black colour
     * resource, so a visible help in any other colour reads false.
     */
    private boolean showsError(int helpId) {
        TextView help = host.top().findViewById(helpId);
        return help.isShown() && help.getCurrentTextColor() == host.top().getResources().getColor(R.color.black);
    }

    @Test
    public void eachInvalidFieldShowsItsMessageAndNothingIsSent() {
        host.launch(RegisterActivity.class, null);
        // Before any click, none of the four help lines is visible.
        assertFalse(shown(R.id.firstNameHelp) || shown(R.id.lastNameHelp) || shown(R.id.passwordHelp) || shown(R.id.emailHelp));

        host.type(R.id.txtEmail, "kim@example");
        host.type(R.id.txtPassword, "seven77");
        // Only e-mail and password are filled, so all four checks fail together: both names are
        // empty and "seven77" has 7 characters.
        host.click(R.id.btnRegister);
        assertTrue(showsError(R.id.firstNameHelp));
        assertTrue(showsError(R.id.lastNameHelp));
        assertTrue(showsError(R.id.passwordHelp));
        assertTrue(showsError(R.id.emailHelp));
        assertEquals(host.top().getString(R.string.register_email_error_help),
                ((TextView) host.top().findViewById(R.id.emailHelp)).getText().toString());
        // A submission that fails the screen's own checks must not create the user on the server.
        assertNull(AppHost.server().getUser("kim@example"));

        // Names given, a good e-mail and exactly 8 characters pass; the server's refusal shows.
        AppHost.server().addUser("kim@example.com", "whatever1");
        host.type(R.id.txtFirstName, "Kim");
        host.type(R.id.txtLastName, "Lee");
        host.type(R.id.txtEmail, "kim@example.com");
        host.type(R.id.txtPassword, "eight888");
        host.click(R.id.btnRegister);
        // With "eight888" at 8 characters, every field passes locally, so none of the four help
        // lines shows as an error.
        assertFalse(showsError(R.id.firstNameHelp) || showsError(R.id.lastNameHelp) || showsError(R.id.passwordHelp) || showsError(R.id.emailHelp));
        assertTrue(shown(R.id.serverError));
        assertEquals("An account with this email exists already", ((TextView) host.top().findViewById(R.id.errorMessage)).getText().toString());
        // The server's refusal keeps the user on the registration screen.
        assertTrue(host.top() instanceof RegisterActivity);
    }
}
