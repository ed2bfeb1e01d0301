// Stand-in for the chart library's Entry: one point (x, y) of a line, which may carry an object
// of the caller's.
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;
    private Object data;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
