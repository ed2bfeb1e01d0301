/*
 * Drives MyPushReceiver.onReceive with cloud-messaging intents and reads the posted notifications
 * back from Robolectric's shadow notification manager. A registration intent or an empty message
 * posts nothing. A message without a usable id in ll is posted under id 1, so a later one replaces
 * it. When ll carries ca, that value becomes the notification id and the message gets a separate
 * slot.
 */
package com.jalvotec.consumer.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyPushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This shadow is shared across the test's steps, so each assertion counts every notification
     * posted so far.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void receive(Intent intent) {
        new MyPushReceiver().onReceive(app, intent);
    }

    @Test
    public void onlyAMessageIsShownUnderItsOwnTitleAndPushesWithoutAnIdShareOne() {
        receive(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "r1"));
        receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", ""));
        assertTrue(notifications.getAllNotifications().isEmpty());

        receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "First").putExtra("title", "News"));
        // Invalid JSON in ll is tolerated and, like the first message, is posted under id 1,
        // replacing First, so the count stays at one.
        receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Second").putExtra("ll", "not json"));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(1);
        assertEquals("Second", shadowOf(shown).getContentText());

        // With ca set to 3 the notification goes to id 3 and leaves the one under id 1 in place,
        // giving two in all.
        receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Third").putExtra("title", "News")
                .putExtra("ll", "{\"ca\":3}"));
        assertEquals("News", shadowOf(notifications.getNotification(3)).getContentTitle());
        assertEquals(2, notifications.size());
    }
}
