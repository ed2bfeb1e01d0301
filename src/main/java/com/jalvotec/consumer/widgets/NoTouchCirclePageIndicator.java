/*
 * Circle page indicator that swallows all touches: dispatchTouchEvent returns true without calling
 * super, so taps and swipes on the dots never reach the indicator and never change the page.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

public class NoTouchCirclePageIndicator extends CirclePageIndicator {

    public NoTouchCirclePageIndicator(Context context) {
        super(context);
    }

    public NoTouchCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoTouchCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return true;
    }
}
