/*
 * Carries three yes/no markers for a scan record: whether it has a taste, a bought mark and a
 * note. The constructor fixes the facet type to "TomatoMetaDataFacet".
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class MetaDataFacetModel extends FacetModel {
    private boolean hasTaste ;
    private boolean hasBought ;
    private boolean hasNote ;

    public MetaDataFacetModel() {
        setType("TomatoMetaDataFacet");
    }

    public boolean isHasTaste() {
        return hasTaste;
    }

    public void setHasTaste(boolean hasTaste) {
        this.hasTaste = hasTaste;
    }

    public boolean isHasBought() {
        return hasBought;
    }

    public void setHasBought(boolean hasBought) {
        this.hasBought = hasBought;
    }

    public boolean isHasNote() {
        return hasNote;
    }

    public void setHasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    /**
     * Adds nothing to the analytics event, so none of the three flags is reported.
     */
    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }

}
