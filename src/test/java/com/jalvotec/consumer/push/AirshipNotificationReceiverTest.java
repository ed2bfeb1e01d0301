/*
 * Checks which push payloads make AirshipNotificationReceiver.onNotificationOpened report an open
 * as handled. Each action key is put in a push's extras, and the test asserts the boolean the
 * receiver returns.
 */
package com.jalvotec.consumer.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirshipNotificationReceiverTest {

    /**
     * Each argument becomes an extras key with a placeholder value, so only the keys matter. With
     * no arguments the push has empty extras.
     */
    private boolean handlesOpening(String... actions) {
        Bundle extras = new Bundle();
        for (String action : actions) {
            extras.putString(action, "value");
        }
        Context app = RuntimeEnvironment.getApplication();
        return new AirshipNotificationReceiver().onNotificationOpened(app,
                new AirshipReceiver.NotificationInfo(new PushMessage(extras)));
    }

    @Test
    public void urlAndShareActionsUnderEitherNameKeepTheAppClosed() {
        assertTrue(handlesOpening("open_external_url_action"));
        assertTrue(handlesOpening("^u"));
        assertTrue(handlesOpening("share_action"));
        // A share key beside ^d still counts as handled, while ^d alone or no key at all does not.
        assertTrue(handlesOpening("^s", "^d"));
        assertFalse(handlesOpening("^d"));
        assertFalse(handlesOpening());
    }
}
