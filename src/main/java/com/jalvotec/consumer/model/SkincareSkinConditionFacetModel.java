/*
 * Holds skin condition estimates and an image URL under the facet type "SkincareConditionFacet",
 * and reports each estimate to analytics.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public class SkincareSkinConditionFacetModel extends FacetModel
{
    private List<EstimationAttributeModel> estimationAttributeModels= new ArrayList<>();
    private String  imageUrl;

    public SkincareSkinConditionFacetModel() {
        setType("SkincareConditionFacet");
    }

   public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<EstimationAttributeModel> getEstimationAttributeModels() {
        return estimationAttributeModels;
    }


    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        // Makes one setValue call per estimate, keyed by its description, in list order. An empty
        // list sends nothing, and estimates that share a description use the same key.
        for (EstimationAttributeModel model : getEstimationAttributeModels()) {
            event.setValue(model.getDescription(), model.getValue());
        }
    }

}
