package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * The sample temperature in °C. The server's facet carries no reading, so it stays 0.
 */
public class TemperatureFacetModel extends FacetModel {

    private double temperature;

    public TemperatureFacetModel() {
        setType("TemperatureFacet");
    }

    public double getTemperature() {
        return temperature;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
