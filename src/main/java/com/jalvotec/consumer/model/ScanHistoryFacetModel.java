/*
 * Holds scan history for the facet type "ScanLogFacet": a single scan, a list of scans and a
 * hasMore flag.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.List;

public class ScanHistoryFacetModel extends FacetModel {
    private ScanModel scanModel;
    /**
     * Unlike hasMore, this list has no default and stays null until setScanModels is called; the
     * setter stores the caller's list itself.
     */
    private List<ScanModel> scanModels;
    private boolean hasMore = false;

    public ScanHistoryFacetModel() {
        setType("ScanLogFacet");
    }

    public ScanModel getScanModel() {
        return scanModel;
    }

    public void setScanModel(ScanModel scanModel) {
        this.scanModel = scanModel;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<ScanModel> getScanModels() {
        return scanModels;
    }

    public void setScanModels(List<ScanModel> scanModels) {
        this.scanModels = scanModels;
    }


    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }

}
