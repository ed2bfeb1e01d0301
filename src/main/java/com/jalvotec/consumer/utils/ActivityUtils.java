/*
 * Captures the activity's root view as an image file, then opens FeedbackActivity with extras
 * describing that capture, the current screen name and the caller's source label. The screen is
 * blocked first, and loading is turned off only after the intent starts.
 */
package com.jalvotec.consumer.utils;

import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.widgets.ViewUtils;

public class ActivityUtils {

    public static void startFeedbackActivity(final BaseActivity activity, final String source) {
        activity.showBlockContent(true, false);
        // Posting to the root view defers the capture until the main thread's queue reaches it, so
        // it runs after this method returns.
        activity.getRootView().post(new Runnable() {

            @Override
            public void run() {
                Bitmap bitmap = ViewUtils.toBitmap(activity, activity.getRootView());
                // Only the boolean result of writing feedback.png is sent as include.image, so
                // FeedbackActivity learns whether the file was written, not its path.
                boolean show = ViewUtils.toBitmapFile(activity, bitmap, "feedback.png");
                Intent intent = new Intent(activity, FeedbackActivity.class);
                intent.putExtra("include.image", show);
                intent.putExtra("last.screen.name", activity.getAnalyticsScreenName());
                intent.putExtra("analytics.from.screen", source);
                activity.startActivity(intent);
                activity.showLoading(false);
            }
        });
    }

}
