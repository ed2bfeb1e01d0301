// Stand-in for the maker's common library: a battery icon filled to the device's charge, with the percentage beside it.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalvotec.android.sdk.model.ScioInternalBattery;

public class BatteryLevelView extends View {

    private static final int LOW_LEVEL = 15;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int level = -1;

    public BatteryLevelView(Context context) {
        this(context, null);
    }

    public BatteryLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
    }

    /**
     * Shows the battery's charge; (-1, null) means no device, drawn as an empty grey outline.
     */
    public void updateView(int firmwareVersion, ScioInternalBattery battery) {
        int newLevel = firmwareVersion < 0 || battery == null ? -1 : Math.max(0, Math.min(100, battery.getChargePercent()));
        if (newLevel != level) {
            level = newLevel;
            setContentDescription(level < 0 ? null : level + "%");
            requestLayout();
            invalidate();
        }
    }

    private String label() {
        return level < 0 ? "" : level + "%";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(30 * density + paint.measureText("100%") + 4 * density) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(Math.max(14 * density, paint.getFontSpacing())) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = level < 0 ? Color.LTGRAY : level < LOW_LEVEL ? Color.RED : Color.GRAY;
        float cy = getHeight() / 2f;
        float right = getWidth() - getPaddingRight();
        float bodyWidth = 26 * density;
        float bodyHeight = 12 * density;
        RectF body = new RectF(right - bodyWidth - 3 * density, cy - bodyHeight / 2, right - 3 * density, cy + bodyHeight / 2);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        canvas.drawRoundRect(body, 2 * density, 2 * density, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(body.right, cy - 3 * density, right, cy + 3 * density, paint);
        if (level > 0) {
            float inset = 2.5f * density;
            canvas.drawRect(body.left + inset, body.top + inset, body.left + inset + (body.width() - 2 * inset) * level / 100f, body.bottom - inset, paint);
        }

        String text = label();
        if (text.length() > 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, body.left - 4 * density, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
