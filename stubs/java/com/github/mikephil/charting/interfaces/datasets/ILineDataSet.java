// Stand-in for the chart library's ILineDataSet: what LineChart reads from a line to draw it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {

    List<Entry> getEntries();

    String getLabel();

    int getColor();

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    boolean isDrawHighlightIndicatorsEnabled();

    boolean isCubic();
}
