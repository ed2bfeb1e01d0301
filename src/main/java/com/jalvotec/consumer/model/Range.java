/*
 * Holds one band of a scale: a float minimum and maximum, a colour int marked @ColorInt and an
 * optional caption.
 */
package com.jalvotec.consumer.model;

import android.support.annotation.ColorInt;

import java.io.Serializable;

public class Range implements Serializable{
    float min, max;
    @ColorInt int color;
    String text;

    public Range(float min, float max, @ColorInt int color){
        this.min=min;
        this.max=max;
        this.color=color;
    }

    /**
     * Delegates to the three-argument constructor, which leaves text null, so getText returns null
     * unless this form is used.
     */
    public Range(float min, float max, @ColorInt int color, String text){
        this(min,max, color);
        this.text=text;
    }

    public int getColor(){
        return color;
    }

    public float getMin() { return min; }
    public float getMax() { return max; }
    public String getText(){
        return text;
    }

}
