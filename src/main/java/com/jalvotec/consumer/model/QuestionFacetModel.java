/*
 * Links a facet of type "QuestionFacet" to a record id. The one-argument constructor runs the
 * no-argument one first, so the type is set before the id is stored.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class QuestionFacetModel extends FacetModel {

    private String recordId;

    public String getRecordId() {
        return recordId;
    }

    public QuestionFacetModel() {
        setType("QuestionFacet");
    }

    public QuestionFacetModel(String recordId) {
        this();
        this.recordId = recordId;
    }


    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }

}
