/*
 * ScrollView that reports each scroll change to an optional ScrollViewListener and reports the end
 * of a fling to an optional OnEndScrollListener. fling sets a flag; onScrollChanged then fires the
 * end callback and clears the flag once the movement slows, reaches the bottom or returns to the
 * top. Focus requests from a WebView child are not passed to the ScrollView, so it does not scroll
 * to bring the WebView into view.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

/**
 * Implement in the activity/fragment/view that you want to listen to the scroll
 * events. And set the scroll listener back to null when destroy.
 */
public class ObservableScrollView extends ScrollView {
    /**
     * In pixels: a step smaller than this between two scroll positions counts as the fling having
     * slowed to an end.
     */
    private static final int SWIPE_MIN_DISTANCE = 10;

    private OnEndScrollListener onEndScrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEndScrollListener(OnEndScrollListener onEndScrollListener)
    {
        this.onEndScrollListener = onEndScrollListener;
    }

    public static interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView,
                             int x, int y, int oldx, int oldy);
    }

    public static interface OnEndScrollListener
    {
        void onEndScroll();
    }

    private ScrollViewListener scrollViewListener = null;

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        return super.onDragEvent(event);
    }

    private boolean isFling = false;

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }

        if (isFling) {
            // the ScrollPos[Y] is near to bottom OR the SwipeDistance too short which is basically a slow scrolling.
            if (Math.abs(y - oldy) < SWIPE_MIN_DISTANCE || y >= getChildAt(0).getMeasuredHeight() - getMeasuredHeight() || y == 0) {
                if (onEndScrollListener != null) {
                    onEndScrollListener.onEndScroll();
                }
                isFling = false;
            }
        }
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        isFling = true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (focused instanceof WebView) {
            /* Do not scroll, when focused is WebView */
        } else {
            super.requestChildFocus(child, focused);
        }
    }
}
