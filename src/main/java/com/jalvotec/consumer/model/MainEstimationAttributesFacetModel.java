package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The main estimated attributes of a scan. The list has no setter and is filled through its
 * getter.
 */
public class MainEstimationAttributesFacetModel extends FacetModel {

    /**
     * Starts empty and is never replaced, so callers add to this list and applyResultBI needs no
     * null check.
     */
    private List<EstimationAttributeModel> estimationAttributeModels = new ArrayList<>();
    private String imageUrl;

    public MainEstimationAttributesFacetModel() {
        setType("MainEstimationAttributesFacet");
    }

    public List<EstimationAttributeModel> getEstimationAttributeModels() {
        return estimationAttributeModels;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        // For example, an attribute described as "Protein" with value "12.5" adds "12.5" under the
        // key "Protein"; the value is passed as the server's string, not as a number.
        for (EstimationAttributeModel model : getEstimationAttributeModels()) {
            event.setValue(model.getDescription(), model.getValue());
        }
    }
}
