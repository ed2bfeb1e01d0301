/*
 * Holds one reflectance curve and the labels for drawing it as a chart. Its type is fixed to
 * "SpectrumFacet" in the constructor. It adds nothing to the scan-result analytics event.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * One reflectance spectrum with the chart's title and axis labels.
 */
public class SpectrumFacetModel extends FacetModel {

    /**
     * Boxed Floats, null until set; the getter hands back this same array, so any change made
     * through it changes the facet.
     */
    private Float[] spectrumReflectance;
    private String title;
    private String XLabel;
    private String YLabel;

    public SpectrumFacetModel() {
        setType("SpectrumFacet");
    }

    public Float[] getSpectrumReflectance() {
        return spectrumReflectance;
    }

    public void setSpectrumReflectance(Float[] spectrumReflectance) {
        this.spectrumReflectance = spectrumReflectance;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getXLabel() {
        return XLabel;
    }

    public void setXLabel(String XLabel) {
        this.XLabel = XLabel;
    }

    public String getYLabel() {
        return YLabel;
    }

    public void setYLabel(String YLabel) {
        this.YLabel = YLabel;
    }

    /**
     * Left empty on purpose: the curve has no single value to report.
     */
    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
