// Stand-in for the chart library's LineChart: a view that draws each data set as a line in its
// colour, scaled to the data (the left axis range, where set, bounds y). A tap selects the nearest
// point, a double tap zooms and is reported to the gesture listener, pinch zooms and drag pans.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Extends View in this stub, while MPAndroidChart's LineChart is a ViewGroup through its Chart
 * base class.
 */
public class LineChart extends View {

    private static final float DOUBLE_TAP_ZOOM = 1.4f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description;
    private LineData data;
    /**
     * Empty by default in this stub, so a chart with no data draws nothing. The library shows a
     * default no-data message instead.
     */
    private String noDataText = "";
    private boolean drawGridBackground = true;
    private boolean drawBorders = false;
    private int borderColor = Color.BLACK;
    private boolean pinchZoom = true;
    private boolean touchEnabled = true;
    private boolean doubleTapToZoom = true;
    private boolean highlightPerTap = true;
    private boolean autoScaleMinMax = false;
    private OnChartValueSelectedListener valueSelectedListener;
    private OnChartGestureListener gestureListener;

    private Entry highlighted;
    private int highlightedSet;
    private float phase = 1f;
    private ValueAnimator animator;

    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float[] point = new float[2];
    private final Matrix zoom = new Matrix();
    private final RectF plot = new RectF();
    private float minX, maxX, minY, maxY;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(10 * density);
        textPaint.setColor(Color.DKGRAY);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (highlightPerTap) {
                    selectNearest(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapToZoom) {
                    zoom.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                    clampZoom();
                    invalidate();
                }
                if (gestureListener != null) {
                    gestureListener.onChartDoubleTapped(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaler.isInProgress()) {
                    return false;
                }
                zoom.postTranslate(-distanceX, -distanceY);
                clampZoom();
                invalidate();
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = detector.getScaleFactor();
                zoom.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                clampZoom();
                invalidate();
                return true;
            }
        });
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    /** The app passes only null; a description carries nothing that is drawn. */
    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean doubleTapToZoom) {
        this.doubleTapToZoom = doubleTapToZoom;
    }

    public void setHighlightPerTapEnabled(boolean highlightPerTap) {
        this.highlightPerTap = highlightPerTap;
    }

    /** When on, the y range follows the data even where the left axis sets a minimum or maximum. */
    public void setAutoScaleMinMaxEnabled(boolean autoScaleMinMax) {
        this.autoScaleMinMax = autoScaleMinMax;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.valueSelectedListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    /** Reveals the lines from left to right over the given time; 0 shows them at once. */
    public void animateX(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        if (durationMillis <= 0) {
            phase = 1f;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /** Undoes any zoom and pan. */
    public void fitScreen() {
        zoom.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        if (pinchZoom) {
            scaler.onTouchEvent(event);
        }
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layoutPlot()) {
            if (noDataText != null && noDataText.length() > 0) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        List<ILineDataSet> sets = data.getDataSets();
        if (drawGridBackground) {
            fillPaint.setColor(0xFFF0F0F0);
            canvas.drawRect(plot, fillPaint);
        }
        canvas.save();
        canvas.clipRect(plot);
        float limit = minX + phase * (maxX - minX);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (ILineDataSet set : sets) {
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            fillPaint.setColor(set.getColor());
            path.reset();
            boolean first = true;
            float prevX = 0, prevY = 0;
            for (Entry e : set.getEntries()) {
                if (e.getX() > limit) {
                    continue;
                }
                toPixels(e);
                if (first) {
                    path.moveTo(point[0], point[1]);
                    first = false;
                } else if (set.isCubic()) {
                    float midX = (prevX + point[0]) / 2;
                    path.cubicTo(midX, prevY, midX, point[1], point[0], point[1]);
                } else {
                    path.lineTo(point[0], point[1]);
                }
                prevX = point[0];
                prevY = point[1];
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(point[0], point[1], 3 * density, fillPaint);
                }
                if (data.isDrawValuesEnabled()) {
                    canvas.drawText(label(e.getY()), point[0], point[1] - 4 * density, textPaint);
                }
            }
            canvas.drawPath(path, linePaint);
        }
        if (highlighted != null && highlightedSet < sets.size()
                && sets.get(highlightedSet).isDrawHighlightIndicatorsEnabled()) {
            linePaint.setColor(sets.get(highlightedSet).getColor());
            linePaint.setStrokeWidth(density);
            toPixels(highlighted);
            canvas.drawLine(point[0], plot.top, point[0], plot.bottom, linePaint);
            canvas.drawLine(plot.left, point[1], plot.right, point[1], linePaint);
        }
        canvas.restore();
        drawFrame(canvas, sets);
    }

    /** Borders, axis lines with the visible range at their ends, and the legend. */
    private void drawFrame(Canvas canvas, List<ILineDataSet> sets) {
        linePaint.setStrokeWidth(density);
        if (drawBorders) {
            linePaint.setColor(borderColor);
            canvas.drawRect(plot, linePaint);
        }
        Matrix inverse = new Matrix();
        zoom.invert(inverse);
        float[] corners = {plot.left, plot.bottom, plot.right, plot.top};
        inverse.mapPoints(corners);
        float lowX = minX + (corners[0] - plot.left) / plot.width() * (maxX - minX);
        float highX = minX + (corners[2] - plot.left) / plot.width() * (maxX - minX);
        float lowY = minY + (plot.bottom - corners[1]) / plot.height() * (maxY - minY);
        float highY = minY + (plot.bottom - corners[3]) / plot.height() * (maxY - minY);
        float gap = 4 * density;
        float text = textPaint.getTextSize();
        linePaint.setColor(Color.DKGRAY);
        if (xAxis.isEnabled()) {
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, linePaint);
            if (xAxis.isDrawLabelsEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label(lowX), plot.left, plot.bottom + gap + text, textPaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(highX), plot.right, plot.bottom + gap + text, textPaint);
            }
        }
        if (axisLeft.isEnabled()) {
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, linePaint);
            if (axisLeft.isDrawLabelsEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(highY), plot.left - gap, plot.top + text, textPaint);
                canvas.drawText(label(lowY), plot.left - gap, plot.bottom, textPaint);
            }
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(plot.right, plot.top, plot.right, plot.bottom, linePaint);
            if (axisRight.isDrawLabelsEnabled()) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label(highY), plot.right + gap, plot.top + text, textPaint);
                canvas.drawText(label(lowY), plot.right + gap, plot.bottom, textPaint);
            }
        }
        if (legend.isEnabled()) {
            float x = plot.left;
            float y = getHeight() - getPaddingBottom() - gap;
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (ILineDataSet set : sets) {
                fillPaint.setColor(set.getColor());
                canvas.drawRect(x, y - text, x + text, y, fillPaint);
                x += text + gap;
                String name = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(name, x, y, textPaint);
                x += textPaint.measureText(name) + 2 * gap;
            }
        }
    }

    /**
     * Finds the data range and the plot area inside the view. Returns false when there is nothing
     * to plot.
     */
    private boolean layoutPlot() {
        if (data == null || data.getDataSets() == null) {
            return false;
        }
        boolean any = false;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (!any) {
                    minX = maxX = e.getX();
                    minY = maxY = e.getY();
                    any = true;
                }
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (!any) {
            return false;
        }
        if (!autoScaleMinMax) {
            if (!Float.isNaN(axisLeft.getAxisMinimum())) {
                minY = axisLeft.getAxisMinimum();
            }
            if (!Float.isNaN(axisLeft.getAxisMaximum())) {
                maxY = axisLeft.getAxisMaximum();
            }
        }
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
        float gap = 4 * density;
        float text = textPaint.getTextSize();
        float yLabels = Math.max(textPaint.measureText(label(minY)), textPaint.measureText(label(maxY))) + gap;
        float left = getPaddingLeft() + gap;
        float top = getPaddingTop() + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float bottom = getHeight() - getPaddingBottom() - gap;
        if (legend.isEnabled()) {
            bottom -= text + gap;
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            bottom -= text + gap;
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            left += yLabels;
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            right -= yLabels;
        }
        plot.set(left, top, right, bottom);
        return plot.width() > 0 && plot.height() > 0;
    }

    /** Puts the entry's on-screen position into point. Needs layoutPlot first. */
    private void toPixels(Entry e) {
        point[0] = plot.left + (e.getX() - minX) / (maxX - minX) * plot.width();
        point[1] = plot.bottom - (e.getY() - minY) / (maxY - minY) * plot.height();
        zoom.mapPoints(point);
    }

    /**
     * In this stub the point chosen is the one nearest in screen distance, with no distance limit,
     * and tapping it again keeps it selected. The library picks by nearest x value within a
     * maximum highlight distance, and clears the selection when the same value is tapped again.
     */
    private void selectNearest(float x, float y) {
        Entry best = null;
        int bestSet = 0;
        if (layoutPlot()) {
            List<ILineDataSet> sets = data.getDataSets();
            float bestDistance = Float.MAX_VALUE;
            for (int i = 0; i < sets.size(); i++) {
                for (Entry e : sets.get(i).getEntries()) {
                    toPixels(e);
                    float dx = point[0] - x;
                    float dy = point[1] - y;
                    float distance = dx * dx + dy * dy;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = e;
                        bestSet = i;
                    }
                }
            }
        }
        highlighted = best;
        highlightedSet = bestSet;
        invalidate();
        if (valueSelectedListener == null) {
            return;
        }
        if (best == null) {
            valueSelectedListener.onNothingSelected();
        } else {
            valueSelectedListener.onValueSelected(best, new Highlight(best.getX(), best.getY()));
        }
    }

    /** Keeps the zoom at 1x or more and the zoomed plot covering the plot area. */
    private void clampZoom() {
        float[] v = new float[9];
        zoom.getValues(v);
        float scale = v[Matrix.MSCALE_X];
        if (scale <= 1f) {
            zoom.reset();
            return;
        }
        v[Matrix.MTRANS_X] = Math.max(plot.right * (1 - scale), Math.min(plot.left * (1 - scale), v[Matrix.MTRANS_X]));
        v[Matrix.MTRANS_Y] = Math.max(plot.bottom * (1 - scale), Math.min(plot.top * (1 - scale), v[Matrix.MTRANS_Y]));
        zoom.setValues(v);
    }

    private static String label(float value) {
        return String.format("%.2f", value);
    }
}
