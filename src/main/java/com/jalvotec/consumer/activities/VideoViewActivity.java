package com.jalvotec.consumer.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ErrorUtils;

/**
 * Plays the help video at "url". How much of it was watched (0-100, the furthest point reached)
 * is stored with AnalyticsPrefs.setVideoWatchedPercentage whenever the screen leaves the front,
 * so HelpActivity reads it when this screen returns.
 */
public class VideoViewActivity extends BaseActivity {

    private VideoView videoView;
    private AnalyticsPrefs analyticsPrefs;
    private int watchedPercentage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        analyticsPrefs = new AnalyticsPrefs(this);
        // A value left by an earlier video must not be reported for this one.
        analyticsPrefs.setVideoWatchedPercentage(0);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            finish();
            return;
        }

        videoView = (VideoView) viewById(R.id.video);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                viewById(R.id.loader).setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                watchedPercentage = 100;
                analyticsPrefs.setVideoWatchedPercentage(watchedPercentage);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                viewById(R.id.loader).setVisibility(View.GONE);
                ErrorUtils.showGeneralError(VideoViewActivity.this, getString(R.string.video_failed_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // Handled here, so the player shows no dialog of its own.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(url));
    }

    @Override
    protected void onPause() {
        updateWatchedPercentage();
        if (videoView != null) {
            videoView.pause();
        }
        super.onPause();
    }

    private void updateWatchedPercentage() {
        if (videoView == null) {
            return;
        }
        int duration = videoView.getDuration();
        if (duration > 0) {
            // e.g. stopped at 45 s of a 60 s video: 75.
            int percentage = (int) (100L * videoView.getCurrentPosition() / duration);
            watchedPercentage = Math.max(watchedPercentage, Math.min(percentage, 100));
        }
        analyticsPrefs.setVideoWatchedPercentage(watchedPercentage);
    }
}
