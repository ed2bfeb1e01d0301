// Stand-in for the chart library's XAxis: whether LineChart draws the horizontal axis line (at the
// bottom, the only position the app uses) and its end labels.
package com.github.mikephil.charting.components;

public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean enabled = true;
    private boolean drawLabels = true;

    public void setPosition(XAxisPosition position) {
        this.position = position;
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
