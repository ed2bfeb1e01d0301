/*
 * Slides a view from 200 pixels left to 200 pixels right and back, each leg three seconds,
 * repeating forever.
 */
package com.jalvotec.consumer.widgets;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SearchScioAnimation extends TranslateAnimation {

    public SearchScioAnimation() {
        super(-200, 200, 0, 0);
        setDuration(3000);
        setRepeatCount(Animation.INFINITE);
        setRepeatMode(Animation.REVERSE);
        setFillAfter(true);
    }
}
