/*
 * Checks that the change-password screen stops three bad entries with inline errors: an empty old
 * password, a new password that is too short and a confirmation that does not match. A wrong
 * current password passes those checks but is refused by the server in a dialog. The user stays on
 * the same screen and the account keeps secret123.
 */
package com.jalvotec.consumer.activities.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.server.CloudStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private final AppHost host = new AppHost();

    /**
     * Fills the three fields, submits, and returns the inline error text, or "" when the error
     * view is hidden; server refusals appear in a dialog, not in this view.
     */
    private String change(String oldPassword, String newPassword, String confirm) {
        host.type(R.id.txtOldPassword, oldPassword);
        host.type(R.id.txtNewPassword, newPassword);
        host.type(R.id.txtConfirmPassword, confirm);
        host.click(R.id.btnChangePassword);
        TextView error = host.top().findViewById(R.id.txtError);
        return error.isShown() ? error.getText().toString() : "";
    }

    @Test
    public void badEntriesAndAWrongCurrentPasswordLeaveThePasswordAsItWas() {
        CloudStandInServer.User user = host.signIn("cpw@example.com", false);
        ChangePasswordActivity screen = host.launch(ChangePasswordActivity.class, null);
        assertEquals(screen.getString(R.string.change_password_error_old_empty), change("", "newsecret1", "newsecret1"));
        // "short77" is 7 characters, which the screen rejects as too short.
        assertEquals(screen.getString(R.string.change_password_error_too_short), change("secret123", "short77", "short77"));
        assertEquals(screen.getString(R.string.change_password_error_no_match), change("secret123", "newsecret1", "newsecret2"));

        // A wrong old password gives no inline error, so the helper returns ""; the refusal text
        // is looked for in the dialog instead.
        assertEquals("", change("wrong-old", "newsecret1", "newsecret1"));
        assertTrue(host.screenText(), host.screenText().contains(screen.getString(R.string.failed_to_change_password_title)));
        assertTrue(host.screenText(), host.screenText().contains(screen.getString(R.string.WrongPassword)));
        assertTrue(host.top() == screen);
        assertTrue(user.checkPassword("secret123"));
    }
}
