/*
 * Stores a spectrum chart's title, its axis labels and a list of reflectance series; each series
 * is a Float array appended through addSpectrumReflectance.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public class SpectrometerSpectrumFacetModel extends FacetModel
{
    private String XLabel;
    private String YLabel;
    private String title;
    /**
     * Boxed Float arrays can hold null entries inside a series; the list starts empty, and
     * getSpectrumReflectances returns it live.
     */
    private List<Float[]> spectrumReflectances = new ArrayList<>();

    public List<Float[]> getSpectrumReflectances() {
        return spectrumReflectances;
    }

    public void addSpectrumReflectance(Float[] spectrumReflectance) {
        spectrumReflectances.add(spectrumReflectance);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYLabel(String YLabel) {
        this.YLabel = YLabel;
    }

    public void setXLabel(String XLabel) {
        this.XLabel = XLabel;
    }

    public String getTitle() {
        return title;
    }

    public String getYLabel() {
        return YLabel;
    }

    public String getXLabel() {
        return XLabel;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }

    @Override
    public String getType()
    {
        // Returns a constant rather than having a constructor call setType, so getType always
        // returns this text, whatever setType was given.
        return "SpectrometerSpectrumFacet";
    }
}
