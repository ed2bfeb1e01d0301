// Stand-in for the maker's common library: a busy indicator: a ring of dots whose bright spot circles round.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WorkingView extends View {

    public enum CycleColor {
        LIGHT(Color.WHITE), DARK(Color.DKGRAY);

        final int color;

        CycleColor(int color) {
            this.color = color;
        }
    }

    private static final int DOTS = 8;
    private static final long FRAME_MS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CycleColor cycleColor = CycleColor.DARK;
    private int phase;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                phase = (phase + 1) % DOTS;
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public WorkingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (!running) {
            running = true;
            postDelayed(tick, FRAME_MS);
        }
    }

    public WorkingView stopAnimation() {
        running = false;
        removeCallbacks(tick);
        return this;
    }

    /**
     * Back to the first frame, drawn in the given colours.
     */
    public WorkingView reset(CycleColor cycleColor) {
        this.cycleColor = cycleColor;
        phase = 0;
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(tick);
            postDelayed(tick, FRAME_MS);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float dot = size / 10f;
        float radius = size / 2f - dot;
        for (int i = 0; i < DOTS; i++) {
            int age = (phase - i + DOTS) % DOTS;
            paint.setColor(cycleColor.color);
            paint.setAlpha(255 - age * (200 / DOTS));
            double angle = 2 * Math.PI * i / DOTS - Math.PI / 2;
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), dot, paint);
        }
    }
}
