/*
 * Holds a note and its attached images for one scan under the facet type "ScanNoteFacet". The scan
 * is identified by a scan id and a feed id, and also by an optional ScanModel reference.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.List;

public class ScanNoteFacetModel extends FacetModel {
    private int scanId;
    private String feedId;
    private ScanModel scanModel;
    /**
     * The note is a single ScanAttributeModel. Images is a list that stays null until setImages is
     * called, and the setter stores the given list itself.
     */
    private ScanAttributeModel note;
    private List<ScanAttributeModel> images;

    public ScanNoteFacetModel() {
        setType("ScanNoteFacet");
    }

    public ScanModel getScanModel() {
        return scanModel;
    }

    public void setScanModel(ScanModel scanModel) {
        this.scanModel = scanModel;
    }

    public ScanAttributeModel getNote() {
        return note;
    }

    public void setNote(ScanAttributeModel note) {
        this.note = note;
    }

    public List<ScanAttributeModel> getImages() {
        return images;
    }

    public void setImages(List<ScanAttributeModel> images) {
        this.images = images;
    }

    public int getScanId() {
        return scanId;
    }

    public void setScanId(int scanId) {
        this.scanId = scanId;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }

}
