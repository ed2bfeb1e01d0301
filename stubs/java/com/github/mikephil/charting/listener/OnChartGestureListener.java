// Stand-in for the chart library's OnChartGestureListener: told of gestures on a LineChart. The
// app overrides only the double tap.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;

public interface OnChartGestureListener {

    void onChartDoubleTapped(MotionEvent me);
}
