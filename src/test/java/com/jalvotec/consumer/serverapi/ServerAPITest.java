/*
 * Exercises ServerAPI.getFeed in three server states, in order, through one application context
 * and its stored preferences: signed in, where the parsed FeedsModel must hold the food-analyzer
 * feed; with a replaced token, which must be unauthorized; and with a server URL on a port nothing
 * listens on, which must be a connection error. Each preference change carries into the later
 * calls, so the steps cannot be reordered.
 */
package com.jalvotec.consumer.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.sdk.sim.SimulatedSpectrometer;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ServerAPITest {

    @Test
    public void feedCallIsParsedAndFailuresAreSorted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        host.signIn("api@example.com", false);
        ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
        String deviceId = SimulatedSpectrometer.get().getDeviceId();

        BaseServerResponse response = api.getFeed(app, deviceId);
        assertTrue(response.toString(), response.isSuccess());
        FeedsModel feeds = response.getModel();
        FeedModel analyzer = null;
        for (FeedModel feed : feeds.getFeeds()) {
            if ("food-analyzer".equals(feed.getId())) {
                analyzer = feed;
            }
        }
        // If no feed has the id food-analyzer, analyzer is still null here and the test fails with
        // a NullPointerException instead of an assertion message.
        assertEquals("Food Analyzer", analyzer.getTitle(app));

        new Prefs(app).setToken("unknown");
        response = api.getFeed(app, deviceId);
        assertTrue(response.isUnAuthorized());
        assertFalse(response.isConnectionError());

        int closed;
        // Port 0 lets the system choose a free port, and try-with-resources closes the socket
        // before the call, so the URL names a local port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ServerPrefs.setServerUrl(app, "http://127.0.0.1:" + closed + "/");
        response = api.getFeed(app, deviceId);
        assertTrue(response.isConnectionError());
        assertFalse(response.isUnAuthorized());
    }
}
