/*
 * Keeps a classifier name and a list of classification attribute results, and reports the name of
 * each result to analytics.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public class MainClassificationAttributesFacetModel extends FacetModel
{
    private String classifierName;
    /**
     * Starts empty and has no setter, so callers fill it through the getter, which returns this
     * live list.
     */
    private List<ClassificationAttributeResultModel> classificationAttributeModels= new ArrayList<>();

    public MainClassificationAttributesFacetModel() {
    }

    public List<ClassificationAttributeResultModel> getClassificationAttributeModels() {
        return classificationAttributeModels;
    }

    public String getClassifierName() {
        return classifierName;
    }

    public void setClassifierName(String classifierName) {
        this.classifierName = classifierName;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        // Calls setValue once per result, all under the key "classification_result", in list
        // order; an empty list adds nothing to the event.
        for (ClassificationAttributeResultModel model : getClassificationAttributeModels()) {
            event.setValue("classification_result", model.getName());
        }

    }
}
