/*
 * Opens the forgot-password screen with an e-mail extra and checks two failures. The prefilled
 * address, which has no dot after the @, gives the inline invalid_email text. A well-formed
 * address with no account brings up the server's message while the screen stays open.
 */
package com.jalvotec.consumer.activities.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Test
    public void badOrUnknownEmailIsReportedOnTheScreen() {
        AppHost host = new AppHost();
        ForgotPasswordActivity screen = host.launch(ForgotPasswordActivity.class, new Intent().putExtra("email", "nobody@example"));
        TextView error = screen.findViewById(R.id.txtError);
        // Nothing has been typed yet, so this click submits the address passed in the extra.
        host.click(R.id.btnSend);
        assertEquals(screen.getString(R.string.invalid_email), error.getText().toString());

        host.type(R.id.txtEmail, "nobody@example.com");
        host.click(R.id.btnSend);
        assertTrue(host.screenText(), host.screenText().contains("No account with this email"));
        assertTrue(host.top() == screen);
    }
}
