/*
 * Exercises the feedback form against AppHost's server and against an address nobody listens on:
 * an empty message is refused, a failed send keeps the form with its text, a retry after the
 * server is back posts and closes it, and options that can't load close the form once the error is
 * acknowledged.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private final AppHost host = new AppHost();

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on leaving the try, so
     * the returned URL points at a port where connections are refused.
     */
    private static String closedServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Reads the message wrapper's background colour, which the form uses to flag an empty message;
     * the cast expects a ColorDrawable background.
     */
    private int wrapperColor() {
        return ((ColorDrawable) host.top().findViewById(R.id.messageWrapper).getBackground()).getColor();
    }

    @Test
    public void emptyMessageIsRefusedAndAFailedSendKeepsTheForm() throws Exception {
        host.signIn("fb-empty@example.com", false);
        FeedbackActivity feedback = host.launch(FeedbackActivity.class, null);
        // Feedback posts are counted before any send, so the failed send can be checked to have
        // added none.
        int posts = AppHost.server().getFeedbackPosts().size();

        host.click(R.id.btnSend);
        assertSame(feedback, host.top());
        assertEquals(feedback.getResources().getColor(R.color.red_light), wrapperColor());
        host.type(R.id.txtMessage, "Hello");
        assertEquals(feedback.getResources().getColor(R.color.transparent), wrapperColor());

        ServerPrefs.setServerUrl(feedback, closedServer());
        host.click(R.id.btnSend);
        assertSame(feedback, host.top());
        assertTrue(host.screenText(), host.screenText().contains(feedback.getString(R.string.failed_to_send_feedback_title)));
        assertEquals("Hello", ((TextView) feedback.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals(posts, AppHost.server().getFeedbackPosts().size());

        // Sent again once the server is back: no mood chosen, no images.
        host.clickText("OK");
        ServerPrefs.setServerUrl(feedback, AppHost.server().getBaseUrl());
        host.click(R.id.btnSend);
        // An empty stack means the successful send closed the form.
        assertTrue(host.stack.isEmpty());
        List<JSONObject> sent = AppHost.server().getFeedbackPosts();
        JSONObject post = sent.get(sent.size() - 1);
        assertEquals("Hello", post.getString("message"));
        assertEquals("None", post.getString("think"));
        assertFalse(post.has("attachments"));
    }

    @Test
    public void optionsThatCannotBeLoadedCloseTheForm() throws Exception {
        host.signIn("fb-offline@example.com", false);
        // The address is set before launch, so loading the form's options fails at once.
        ServerPrefs.setServerUrl(RuntimeEnvironment.getApplication(), closedServer());
        FeedbackActivity feedback = host.launch(FeedbackActivity.class, null);
        assertTrue(host.screenText(), host.screenText().contains(feedback.getString(R.string.failed_to_load_feedback_title)));
        host.clickText("OK");
        assertTrue(host.stack.isEmpty());
    }
}
