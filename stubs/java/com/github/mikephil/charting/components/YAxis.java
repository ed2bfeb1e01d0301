// Stand-in for the chart library's YAxis: a vertical axis line with end labels, and the value
// range that LineChart shows (NaN = follow the data).
package com.github.mikephil.charting.components;

public class YAxis {

    private float axisMinimum = Float.NaN;
    private float axisMaximum = Float.NaN;
    private boolean enabled = true;
    private boolean drawLabels = true;

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
