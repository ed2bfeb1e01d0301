// Stand-in for the push service's AirshipReceiver: the manifest-declared receiver of push
// broadcasts. On an "opened" broadcast it asks onNotificationOpened; unless that returns true it
// opens the app's launch activity. Other broadcasts are only logged.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushMessage;

public abstract class AirshipReceiver extends BroadcastReceiver {

    private static final String ACTION_OPENED = "com.urbanairship.push.OPENED";

    public static class NotificationInfo {

        private final PushMessage message;

        public NotificationInfo(PushMessage message) {
            this.message = message;
        }

        public PushMessage getMessage() {
            return message;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("UAirship", "push broadcast: " + intent.getAction());
        if (!ACTION_OPENED.equals(intent.getAction())) {
            return;
        }
        NotificationInfo info = new NotificationInfo(new PushMessage(intent.getExtras()));
        if (onNotificationOpened(context, info)) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }
}
