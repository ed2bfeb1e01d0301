package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.Date;

/**
 * Facet showing when the scan was taken: the moment this facet was made.
 */
public class ScanDateTimeModel extends FacetModel {

    private Date date = new Date();

    public ScanDateTimeModel() {
        setType("ScanDateTimeFacet");
    }

    public Date getDate() {
        return date;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
