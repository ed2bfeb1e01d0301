/*
 * Turns incoming push broadcasts into system notifications. Registration broadcasts are ignored.
 * Any other intent with a non-empty message extra gets a title, either the title extra or the app
 * name. On API 26 and above the notification goes through a high-importance channel created on
 * each message. It is posted under an id that getRequestCode reads from the payload, so messages
 * that share an id replace each other in the tray.
 */
package com.jalvotec.consumer.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvotec.consumer.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushReceiver extends BroadcastReceiver {
    private static final String REGISTER_GCM_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String NOTIFICATION_CHANNEL_ID = "ScioChannelId";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(REGISTER_GCM_ACTION)) {
            String registrationId = intent.getStringExtra(REGISTRATION_ID);

            if (!TextUtils.isEmpty(registrationId)) {
                // do nothing...
            }
        } else {
            String message = intent.getStringExtra(MESSAGE);
            if (!TextUtils.isEmpty(message)) {
                int notificationId = getRequestCode(intent.getExtras());

                String title;
                // hasExtra checks only for the key, so a title extra that is present but null is
                // used as is.
                if (intent.hasExtra(TITLE)) {
                    title = intent.getStringExtra(TITLE);
                } else {
                    title = context.getString(R.string.app_name);
                }

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    String description = title;
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    // Creating the channel again with the same id on every message keeps one
                    // channel; Android updates its name to the current title, while the importance
                    // set at first creation stays.
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, description, importance);
                    // Configure the notification channel.
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    notificationManager.createNotificationChannel(channel);
                    mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                } else {
                    mBuilder = new NotificationCompat.Builder(context);
                }

                mBuilder.setSmallIcon(R.drawable.app_icon)
                        .setColor(context.getResources().getColor(R.color.blue))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);

                notificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Reads the ll extra as a JSON object and returns its integer ca field as the notification id,
     * so ll = {"ca": 42} gives 42. Missing extras, no ll key, unparseable JSON, or a missing or
     * non-numeric ca all give 1, so such messages share id 1 and overwrite each other.
     */
    private int getRequestCode(Bundle extras) {
        if (extras != null && extras.containsKey("ll")) {
            try {
                JSONObject object = new JSONObject(extras.getString("ll"));
                return object.getInt("ca");
            } catch (JSONException e) {
            }
        }
        return 1;
    }
}
