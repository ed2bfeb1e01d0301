/*
 * Holds the data for one gauge facet: a float value with its name, description and unit, and
 * display settings such as a start angle, two int asset fields and reverse and guest flags. It
 * also links to the scan the value came from. The constructor sets the facet type to "GaugeFacet".
 * applyResultBI reports the value to an analytics event, keyed by the description.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class GaugeFacetModel extends FacetModel {

    private String name;
    private float value;
    private String description;
    private ScanModel scanModel;
    private int startAngel;
    private int gaugeAsset;
    private int arrowAsset;
    /**
     * Both flags start false, so a gauge built without setGuest or setReverse reports neither.
     */
    private boolean isGuest = false;
    private String unit;
    private boolean isReverse = false;

    public GaugeFacetModel() {
        setType("GaugeFacet");
    }

    public boolean isReverse() {
        return isReverse;
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public void setGuest(boolean guest) {
        isGuest = guest;
    }

    public int getStartAngel() {
        return startAngel;
    }

    public void setStartAngel(int startAngel) {
        this.startAngel = startAngel;
    }

    public ScanModel getScanModel() {
        return scanModel;
    }

    public void setScanModel(ScanModel scanModel) {
        this.scanModel = scanModel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getGaugeAsset() {
        return gaugeAsset;
    }

    public void setGaugeAsset(int gaugeAsset) {
        this.gaugeAsset = gaugeAsset;
    }

    public int getArrowAsset() {
        return arrowAsset;
    }

    public void setArrowAsset(int arrowAsset) {
        this.arrowAsset = arrowAsset;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        // The description is the key, so a gauge with description "Sugar" and value 7.5 makes the
        // call setValue("Sugar", 7.5f); a null description is passed on as a null key.
        event.setValue(getDescription(), getValue());
    }
}
