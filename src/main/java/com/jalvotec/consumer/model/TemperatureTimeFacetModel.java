package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.Date;

/**
 * The sample temperature in °C with the time of the reading. The time is the moment the facet
 * was made, which is when its scan result was parsed. A temperature of 0 means no reading.
 */
public class TemperatureTimeFacetModel extends FacetModel {

    private double temperature;
    private Date date = new Date();

    public TemperatureTimeFacetModel() {
        setType("TemperatureDateFacet");
    }

    public double getTemperature() {
        return temperature;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
