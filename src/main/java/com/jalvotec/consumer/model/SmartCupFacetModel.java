/*
 * Holds a feed id and a list of cup item rows under the facet type "SmartCupFacet", and reports
 * each row to analytics.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public class SmartCupFacetModel extends FacetModel {
    private String feedId;
    private List<SmartCupItemModel> smartCupItemModels = new ArrayList<>();

    public SmartCupFacetModel() {
        setType("SmartCupFacet");
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public List<SmartCupItemModel> getSmartCupItemModels() {
        return smartCupItemModels;
    }


    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        // The loop variable is a TableItemModel, so SmartCupItemModel must be assignable to it;
        // each row produces one setValue call keyed by its label.
        for (TableItemModel model : getSmartCupItemModels()) {
            event.setValue(model.getLabel(), model.getValue());
        }
    }

}
