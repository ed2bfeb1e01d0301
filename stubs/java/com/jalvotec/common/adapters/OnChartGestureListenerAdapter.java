// Stand-in for the maker's common library: a chart gesture listener with empty bodies, so
// callers override only the gestures they handle.
package com.jalvotec.common.adapters;

import android.view.MotionEvent;

import com.github.mikephil.charting.listener.OnChartGestureListener;

public class OnChartGestureListenerAdapter implements OnChartGestureListener {

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }
}
