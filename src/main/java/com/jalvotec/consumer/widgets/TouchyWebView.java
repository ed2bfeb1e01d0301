/*
 * Shows a WebView that, on each touch event it handles, asks its parents not to intercept the rest
 * of the gesture, so an enclosing scrolling container does not take over scrolls meant for the web
 * content.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {
    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
       requestDisallowInterceptTouchEvent(true);
       return super.onTouchEvent(event);
    }
}
