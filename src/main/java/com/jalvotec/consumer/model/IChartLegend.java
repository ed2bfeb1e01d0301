/*
 * Lets a chart item supply the colour and caption shown in its legend.
 */
package com.jalvotec.consumer.model;

public interface IChartLegend {

    int getLegendColor();
    String getLegendCaption();

}
