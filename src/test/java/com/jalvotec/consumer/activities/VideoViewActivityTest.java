/*
 * Plays the same video URL twice through VideoViewActivity, firing the VideoView's listeners
 * through Robolectric shadows instead of real playback. A completion followed by finishing records
 * 100 in AnalyticsPrefs. The second launch starts again from 0, and an error brings up the failure
 * dialog whose OK closes the screen and leaves the stack empty.
 */
package com.jalvotec.consumer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.jalvotec.consumer.AppHost;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    @Test
    public void aVideoPlayedToItsEndCountsWhollyAndOneThatFailsShowsAnErrorAndCloses() {
        AppHost host = new AppHost();
        Intent intent = new Intent().putExtra("url", "https://example.com/help/video");
        VideoViewActivity screen = host.launch(VideoViewActivity.class, intent);
        // The completion listener is called directly, as if playback had reached the end.
        shadowOf((VideoView) screen.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        screen.finish();
        // Finishing and settling first lets the screen's close-down run before the stored
        // percentage is read.
        host.settle(0);
        assertEquals(100, new AnalyticsPrefs(screen).getVideoWatchedPercentage());

        screen = host.launch(VideoViewActivity.class, intent);
        // A fresh launch starts the stored percentage again at 0.
        assertEquals(0, new AnalyticsPrefs(screen).getVideoWatchedPercentage());
        shadowOf((VideoView) screen.findViewById(R.id.video)).getOnErrorListener().onError(null, 1, 0);
        host.settle(0);
        assertTrue(host.screenText(), host.screenText().contains(screen.getString(R.string.video_failed_title)));
        host.clickText("OK");
        assertTrue(host.stack.isEmpty());
    }
}
