package com.jalvotec.consumer.push;

import android.content.Context;
import android.support.annotation.NonNull;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.actions.ActionValue;

import java.util.Map;

/**
 * Airship receiver for push notifications.
 */
public class AirshipNotificationReceiver extends AirshipReceiver {

    /**
     * Returns true only when the message carries an open-external-url or share action, under its
     * full or short name. An empty action map returns false.
     */
    @Override

    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        // only override if it contains actions
        Map<String, ActionValue> actions = notificationInfo.getMessage().getActions();
        if (actions.size() == 0) {
            return false;
        }

        // open external url or share action
        // ^u, ^s - short names of these actions
        boolean override = actions.containsKey("open_external_url_action")
                || actions.containsKey("^u")
                || actions.containsKey("share_action")
                || actions.containsKey("^s");

        return override;
    }


}
