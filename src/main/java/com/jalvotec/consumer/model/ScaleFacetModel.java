package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * The body-fat scale: the estimated percentage with its unit and description, and the scan it
 * belongs to, whose stored age and gender attributes place the value on the scale. Like the gauge
 * facet it reports its value to analytics under its description.
 */
public class ScaleFacetModel extends FacetModel {

    private float value;
    private String unit;
    private String description;
    private boolean isGuest;
    private ScanModel scanModel;

    public ScaleFacetModel() {
        setType("ScaleFacet");
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public void setGuest(boolean guest) {
        isGuest = guest;
    }

    public ScanModel getScanModel() {
        return scanModel;
    }

    public void setScanModel(ScanModel scanModel) {
        this.scanModel = scanModel;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        event.setValue(description, value);
    }
}
