/*
 * Walks the user through three onboarding explainer pages held in a ViewFlipper, each with its own
 * ScioVideoView clip. When a clip completes, its replay control and that page's buttons appear;
 * the buttons then move forward (gotIt to page 2, cool to page 3, startScan to the scan activity)
 * or back (back1, back2), pausing the outgoing clip and replaying the incoming one. The
 * "go_to_last" intent extra opens directly on page 3 with every button row already shown.
 * Onboarding analytics are loaded at creation, stamped with the scan start time, updated on
 * disconnects and skip, and written back on pause and skip.
 */
package com.jalvotec.consumer.activities.onboarding;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.manager.OnBoardingManager;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.widgets.ScioVideoView;

public class OnBoarding5ScanExplainActivity extends BaseScioAwareActivity {

    /**
     * Child indices of the flipper pages in layout order; setDisplayedChild and the
     * getDisplayedChild checks in onBackPressed rely on these matching the layout.
     */
    private static final int STATE_EXPLAIN_1 = 0;
    private static final int STATE_EXPLAIN_2 = 1;
    private static final int STATE_EXPLAIN_3 = 2;

    private ViewFlipper viewFlipper;
    private Animation slideInLeftAnimation;
    private Animation slideOutRightAnimation;
    /**
     * True when the "go_to_last" extra asks to open straight on the third page.
     */
    private boolean isGoToLast = false;

    private ScioVideoView video1;
    private ScioVideoView video2;
    private ScioVideoView video3;

    private AnalyticsPrefs analyticsPrefs;
    /**
     * In-memory analytics record mutated by this screen; changes persist only when
     * analyticsPrefs.setOnboardingAnalytics runs, in onPause or on skip.
     */
    private AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent extra and analytics are read before super.onCreate; timeStartedScan is
        // overwritten each time this activity is created, and the results screen later measures
        // elapsed time from it.
        isGoToLast = getIntent().getBooleanExtra("go_to_last", false);

        analyticsPrefs = new AnalyticsPrefs(this);
        onboardingAnalytics = analyticsPrefs.getOnboardingAnalytics();
        onboardingAnalytics.timeStartedScan = System.currentTimeMillis();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding_scan_explain);
        getTitleBarView().setVisibility(View.GONE);
        viewById(R.id.skip).setVisibility(View.VISIBLE);

        viewFlipper = (ViewFlipper) viewById(R.id.viewSwitcher);
        // With auto start off the flipper never cycles by itself, so pages change only through
        // setDisplayedChild in the click and back handlers.
        viewFlipper.setAutoStart(false);

        slideInLeftAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slideOutRightAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        // Each completion listener reveals that page's replay control and navigation buttons, so
        // on the normal path the user must watch a clip once before moving on or going back.
        video1 = new ScioVideoView((TextureView) viewById(R.id.video1), R.raw.ob_surface4);
        video1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                viewById(R.id.replay_video1).setVisibility(View.VISIBLE);
                viewById(R.id.buttons1).setVisibility(View.VISIBLE);
            }
        });

        video2 = new ScioVideoView((TextureView) viewById(R.id.video2), R.raw.ob_pillscanner);
        video2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                viewById(R.id.replay_video2).setVisibility(View.VISIBLE);
                viewById(R.id.buttons2).setVisibility(View.VISIBLE);
            }
        });

        video3 = new ScioVideoView((TextureView) viewById(R.id.video3), R.raw.ob_round);
        video3.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                viewById(R.id.replay_video3).setVisibility(View.VISIBLE);
                viewById(R.id.buttons3).setVisibility(View.VISIBLE);
            }
        });

        viewFlipper.setInAnimation(slideInLeftAnimation);
        viewFlipper.setOutAnimation(slideOutRightAnimation);

        // Revealing all three button rows up front lets onBackPressed step back from page 3 and
        // page 2 at once, since it only navigates when the current page's buttons are visible.
        if (isGoToLast) {
            viewById(R.id.buttons1).setVisibility(View.VISIBLE);
            viewById(R.id.buttons2).setVisibility(View.VISIBLE);
            viewById(R.id.buttons3).setVisibility(View.VISIBLE);
            viewFlipper.setDisplayedChild(STATE_EXPLAIN_3);
            video3.start(this);
        } else {
            video1.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate too; hides every replay control and calls start on all three clips,
        // not just the displayed one. The null checks matter because onDestroy nulls the fields.
        if (video1 != null) {
            viewById(R.id.replay_video1).setVisibility(View.GONE);
            video1.start(this, false);
        }
        if (video2 != null) {
            viewById(R.id.replay_video2).setVisibility(View.GONE);
            video2.start(this, false);
        }
        if (video3 != null) {
            viewById(R.id.replay_video3).setVisibility(View.GONE);
            video3.start(this, false);
        }
    }

    @Override
    protected void onPause() {
        // Analytics are saved first, on every pause, so counters changed on this screen survive
        // leaving it.
        analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);
        super.onPause();
        if (video1 != null) {
            video1.pause();
        }
        if (video2 != null) {
            video2.pause();
        }
        if (video3 != null) {
            video3.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Each player is destroyed and its field nulled, which the null checks elsewhere use to
        // skip released players.
        if (video1 != null) {
            video1.destroy();
            video1 = null;
        }
        if (video2 != null) {
            video2.destroy();
            video2 = null;
        }
        if (video3 != null) {
            video3.destroy();
            video3 = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }

    @Override
    public void clickHandler(final View view) {
        switch (view.getId()) {

            // Records the skip as the end of onboarding: elapsed time is now minus timeStarted
            // (set outside this file), saved immediately because finish follows, then HomeActivity
            // opens and the onboarding state is set to "done".
            case R.id.skip: {
                onboardingAnalytics.terminatedBy = "skip";
                onboardingAnalytics.timeFromStartToEnd = System.currentTimeMillis() - onboardingAnalytics.timeStarted;
                analyticsPrefs.setOnboardingAnalytics(onboardingAnalytics);

                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
                OnBoardingManager.updateState(this, "done");
                finish();


                break;
            }
            // Leaving page 1: pause clip 1, hide page 2's replay control from any earlier visit,
            // flip to page 2 and replay its clip.
            case R.id.gotIt: {

                if (video1 != null) {
                    viewById(R.id.replay_video1).setVisibility(View.GONE);
                    video1.pause();
                }
                viewById(R.id.replay_video2).setVisibility(View.GONE);
                viewFlipper.setDisplayedChild(STATE_EXPLAIN_2);
                video2.replay();

                break;
            }
            case R.id.cool: {
                if (video2 != null) {
                    viewById(R.id.replay_video2).setVisibility(View.GONE);
                    video2.pause();
                }
                viewById(R.id.replay_video3).setVisibility(View.GONE);
                viewFlipper.setDisplayedChild(STATE_EXPLAIN_3);
                video3.replay();
                break;
            }
            // Finishing here means back from the scan activity does not return to these
            // explainers.
            case R.id.startScan: {
                if (video3 != null) {
                    video3.pause();
                }
                Intent intent = new Intent(this, OnBoarding6ScanActivity.class);
                startActivity(intent);
                finish();

                break;
            }

            // Each replay control hides itself and restarts its own clip; the completion listener
            // shows it again at the end.
            case R.id.replay_video1: {
                viewById(R.id.replay_video1).setVisibility(View.GONE);
                video1.replay();

                break;
            }
            case R.id.replay_video2: {
                viewById(R.id.replay_video2).setVisibility(View.GONE);
                video2.replay();

                break;
            }

            case R.id.replay_video3: {

                viewById(R.id.replay_video3).setVisibility(View.GONE);
                video3.replay();

                break;
            }

            case R.id.back1: {
                goBackToFirstScreen();
                break;
            }
            case R.id.back2: {
                goBackToSecondScreen();
                break;
            }
            default: {
                super.clickHandler(view);
            }
        }
    }

    /**
     * Shared by the back1 button and the back key on page 2: shows page 1, pauses clip 2 and
     * replays clip 1.
     */
    private void goBackToFirstScreen() {
        viewFlipper.setDisplayedChild(STATE_EXPLAIN_1);
        viewById(R.id.replay_video2).setVisibility(View.GONE);
        if (video2 != null) {
            video2.pause();
        }
        video1.replay();
    }

    /**
     * Shared by the back2 button and the back key on page 3: pauses clip 3, shows page 2 and
     * replays clip 2.
     */
    private void goBackToSecondScreen() {
        viewById(R.id.replay_video3).setVisibility(View.GONE);
        if (video3 != null) {
            video3.pause();
        }
        viewFlipper.setDisplayedChild(STATE_EXPLAIN_2);
        video2.replay();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 right after finish suppresses the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onScioDisconnected() {
        super.onScioDisconnected();
        // Counts a disconnect only when the inherited wasConnected flag is set.
        if (wasConnected) {
            onboardingAnalytics.numberOfTimesScioDisconnected++;
        }
    }

    /**
     * Back presses on pages 2 and 3 are always consumed, even when ignored because buttons are
     * hidden; only page 1 reaches the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        // if last screen, go back only when last buttons are visible
        if (viewFlipper.getDisplayedChild() == STATE_EXPLAIN_3) {
            if (viewById(R.id.buttons3).getVisibility() == View.VISIBLE) {
                goBackToSecondScreen();
            }
            return;
        }
        // if 2nd screen, go back only when 2nd buttons are visible
        if (viewFlipper.getDisplayedChild() == STATE_EXPLAIN_2) {
            if (viewById(R.id.buttons2).getVisibility() == View.VISIBLE) {
                goBackToFirstScreen();
            }
            return;
        }

        super.onBackPressed();

    }

    @Override
    public void setupContextualSettings() {

    }
}
