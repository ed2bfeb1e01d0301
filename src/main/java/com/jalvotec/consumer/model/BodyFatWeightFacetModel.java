package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * The user's weight (-1 when unknown) and body-fat percentage, for the body-composition facet. The
 * weight is in kg or lb as isKg says.
 * The fat value is reported by the scale facet of the same scan, so this one adds nothing to
 * analytics.
 */
public class BodyFatWeightFacetModel extends FacetModel {

    private float weight = -1;
    private float fat;
    private boolean isKg;
    private boolean isGuest;

    public BodyFatWeightFacetModel() {
        setType("BodyFatWeightFacet");
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getFat() {
        return fat;
    }

    public void setFat(float fat) {
        this.fat = fat;
    }

    public boolean isKg() {
        return isKg;
    }

    public void setKg(boolean kg) {
        isKg = kg;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public void setGuest(boolean guest) {
        isGuest = guest;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
