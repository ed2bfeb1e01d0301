/*
 * Shows the scan instructions layout and fades its arrow view out once the user scrolls the
 * instructions.
 */
package com.jalvotec.consumer.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ScrollView;

import com.jalvotec.consumer.R;

public class HowToScanActivity extends BaseScioAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workshop_scan_instructions);

        ScrollView scrollView = (ScrollView) viewById(R.id.scroll);
        handleScrollArrow(scrollView);
    }

    /**
     * The listener is added to the scroll view's ViewTreeObserver and stays registered. After the
     * fade, each later call only sets isFirstTime to false again.
     */
    private void handleScrollArrow(ScrollView scrollView) {
        // the first scroll event is ignored; the next one fades out the arrow once
        ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            private boolean isFirstTime = true;
            // isFaded keeps the animation from starting more than once.
            private boolean isFaded = false;
            @Override
            public void onScrollChanged() {
                if (!isFirstTime && !isFaded){
                    isFaded = true;
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setInterpolator(new AccelerateInterpolator());
                    // A 500 ms fade; the accelerate interpolator makes it start slowly and finish
                    // fast.
                    animation.setDuration(500);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // An AlphaAnimation without fillAfter restores full opacity when it
                            // ends, so the arrow is set to GONE here to keep it hidden.
                            viewById(R.id.arrow).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    viewById(R.id.arrow).startAnimation(animation);
                } else {
                    isFirstTime = false;
                }
            }
        };
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnScrollChangedListener(mOnScrollChangedListener);
    }

}
