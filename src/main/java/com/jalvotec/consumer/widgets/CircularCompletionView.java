/*
 * Draws a square ring split into two coloured arcs, one for body fat and one for lean mass, sized
 * by a completion percentage. onMeasure sets the radius and diameter from the smaller measured
 * side. setCompletionPercentage clamps the value and requests a redraw. onDraw derives the start
 * and sweep angles of both arcs from the percentage.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalvotec.consumer.R;

public class CircularCompletionView extends View {

    /**
     * Until setCompletionPercentage and onMeasure run, the ring draws at 25% with a 200 px
     * diameter.
     */
    private int completionPercent = 25;
    private Paint paint = new Paint();

    private int radius = 100;

    private int strokeSize = 10;
    private int diameter = 2 * radius;

    private float spacer = 2;

    public CircularCompletionView(Context context) {
        super(context);
    }

    public CircularCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Values outside 0–100 are clamped, so 130 draws as 100 and -5 as 0.
     */
    public void setCompletionPercentage(int percentage) {
        this.completionPercent = percentage;
        if(completionPercent > 100){
            completionPercent  = 100;
        } else if(completionPercent < 0){
            completionPercent = 0;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the smaller of the two sizes and measures the view as an exact square of that
        // side.
        if(width > height) {
            width = height;
        }
        diameter = width;
        radius = diameter / 2;

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeSize);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The outer circle is painted transparent, so it leaves no visible mark.
        canvas.drawCircle(radius, radius, radius - 10, paint);

        paint.setStrokeWidth(strokeSize);
        paint.setStyle(Paint.Style.FILL);

        RectF progressCirlce = new RectF();
        paint.setStyle(Paint.Style.STROKE);
        // The arc bounds are inset by the stroke width on every side.
        progressCirlce.set(strokeSize, strokeSize, diameter - strokeSize, diameter - strokeSize);

        // Uses integer arithmetic. Example at 30%: startAngle is 54, drawAngle is 108 and the lean
        // sweep is 252 - 2 = 250. The lean arc runs from 56° to 306° and the fat arc from 306° to
        // 414° (54°), leaving a 2° gap only between 54° and 56°.
        float startAngle = (completionPercent * 180) / 100;
        float drawAngle = (completionPercent * 360) / 100;
        float colorBlackAngle = (((100 - completionPercent) * 360) / 100) - spacer;

        paint.setColor(getResources().getColor(R.color.body_fat_lean_body_mass));
        canvas.drawArc(progressCirlce, (int)(startAngle + spacer), (int)colorBlackAngle, false, paint);

        paint.setColor(getResources().getColor(R.color.body_fat_body_fat));
        canvas.drawArc(progressCirlce, (int)(360 - startAngle), (int)drawAngle, false, paint);

    }
}
