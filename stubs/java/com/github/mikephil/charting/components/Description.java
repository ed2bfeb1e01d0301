// Stand-in for the chart library's Description. The app only passes null to
// LineChart.setDescription, so it holds nothing.
package com.github.mikephil.charting.components;

public class Description {
}
