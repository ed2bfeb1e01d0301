/*
 * Facet model of type "BestResults" that carries two scan lists, a single scan and a
 * more-available flag, and adds nothing to analytics events.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.List;

public class BestResultsFacetModel extends FacetModel {

    /**
     * Both lists stay null until their setters run, unlike the empty defaults in the other models
     * here.
     */
    private List<ScanModel> highestBrixScans;
    private List<ScanModel> lastScans;
    private ScanModel scanModel;
    /**
     * False unless setHasMore(true) is called.
     */
    private boolean hasMore = false;

    /**
     * Tags the instance with its facet type at construction, as the other facet subclasses here
     * do.
     */
    public BestResultsFacetModel() {
        setType("BestResults");
    }

    public List<ScanModel> getHighestBrixScans() {
        return highestBrixScans;
    }

    public void setHighestBrixScans(List<ScanModel> highestBrixScans) {
        this.highestBrixScans = highestBrixScans;
    }

    public ScanModel getScanModel() {
        return scanModel;
    }

    public void setScanModel(ScanModel scanModel) {
        this.scanModel = scanModel;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        // no use of this object
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<ScanModel> getLastScans() {
        return lastScans;
    }

    public void setLastScans(List<ScanModel> lastScans) {
        this.lastScans = lastScans;
    }
}
