/*
 * Animates a gauge needle view from a start angle toward the angle that matches a value inside a
 * list of equal-width ranges. initialize finds the view's center and works out the target sweep.
 * applyTransformation then rotates the view each frame and translates it by the offset between the
 * center and a point at radius r. The sweep eases out through a DecelerateInterpolator, and the
 * last frame stays applied after the animation ends.
 */
package com.jalvotec.consumer.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.consumer.model.Range;

import java.util.List;

public class GaugeArrowAnimation extends Animation {

    private static final Logger logger = Logger.getLogger(GaugeArrowAnimation.class).setLogLevel(1);
    private View view;
    private float r;
    /**
     * Sweep in degrees from the start angle to the value's position. It is set in initialize,
     * which must run before any frame.
     */
    private float angel;
    private float cx;
    private float cy;
    private List<Range> ranges;
    private float value;
    private int startAngel;
    /**
     * When true, the needle starts at 180 minus startAngel and rotates backwards by 180 minus
     * angel.
     */
    private final boolean isReverse;
    private float prevX;
    private float prevY;
    private float prevDx;
    private float prevDy;

    public GaugeArrowAnimation(float r, View view, List<Range> ranges, float value, int startAngel, boolean isReverse) {
        this.isReverse = isReverse;
        this.view = view;
        this.r = r;
        this.value = value;
        this.ranges = ranges;
        this.startAngel = startAngel;
        setInterpolator(new DecelerateInterpolator());
        setFillAfter(true);
        setFillEnabled(true);
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        final int halfWidth = width / 2;
        final int halfHeight = height / 2;

        cx = view.getLeft() + halfWidth;
        cy = view.getTop() + halfHeight;
        prevX = cx;
        prevY = cy;

        // Splits the span between startAngel and 180 minus startAngel into equal integer slices,
        // one per range. For example, startAngel 30 with 3 ranges gives (180 - 60) / 3 = 40
        // degrees each. ranges must not be empty, since a size of 0 divides by zero here.
        int partition = (180 - startAngel * 2) / ranges.size();
        boolean found = false;
        for (int i = 0; i < ranges.size(); i++) {
            Range range = ranges.get(i);
            // Ranges are half-open, with min inclusive and max exclusive, so a value equal to one
            // range's max falls into the next range.
            if (range.getMin() <= value && range.getMax() > value) {
                setupAngel(partition, i);
                found = true;
                break;
            }

        }

        // If no range contains the value, clamp animation to the start of the first range or the
        // end of the last range
        if (!found) {
            // A value below the first min maps to 0. Any other unmatched value, whether at or
            // above the last max or in a gap between ranges, maps to the full sweep.
            angel = value < ranges.get(0).getMin() ? 0 : partition * ranges.size();
        }


    }

    /**
     * Adds the value's fraction through its range to the slices before it. For example, partition
     * 40, index 1 and range 10 to 20 with value 15 give 40 + 40 * 0.5 = 60 degrees.
     */
    private void setupAngel(long partition, int index) {
        Range range = ranges.get(index);
        float rangeValue = range.getMax() - range.getMin();
        angel = index * partition + partition * ((value - range.getMin()) / rangeValue);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, final Transformation t) {
        // At time zero the view snaps to the start angle and keeps the last stored translation,
        // which is 0,0 before any frame has run.
        if (interpolatedTime == 0f) {
            t.getMatrix().setTranslate(prevDx, prevDy);
            float fixedAngel = getStartAngel(startAngel);
            view.setRotation(fixedAngel);
        } else {
            // Forward runs scale angel by time. Reverse runs subtract time times (180 - angel)
            // from the mirrored start. For example, startAngel 30 and angel 60 reversed at time 1
            // give 150 - 120 = 30.
            float angelRaw = isReverse ? -(interpolatedTime * (180f - angel)) : interpolatedTime * angel;
            float fixedAngel = getStartAngel(startAngel) + angelRaw;

            // Keeps the angle's magnitude below 180. Java's % keeps the sign, so negative angles
            // stay negative.
            fixedAngel = fixedAngel % 180f;
            float angleInRadians = (float)
                    Math.toRadians(fixedAngel) ;
            float x = (float) (cx
                    + r * Math.cos(angleInRadians));
            float y = (float) (cy
                    + r * Math.sin(angleInRadians));
            // Each frame translates by the offset from the new point back to the center, then
            // stores the new point.
            float dx = cx - x;
            float dy = cy - y;
            prevX = x;
            prevY = y;
            prevDx = dx;
            prevDy = dy;
            t.getMatrix().setTranslate(dx, dy);
            view.setRotation(fixedAngel);

        }
    }

    /**
     * Mirrors the start angle for reverse runs, so 30 becomes 150.
     */
    private float getStartAngel(int startAngel) {
        return isReverse ? 180 - startAngel : startAngel;
    }


    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
