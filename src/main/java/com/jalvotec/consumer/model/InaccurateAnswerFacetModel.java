package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

/**
 * Lets the user report an inaccurate result. The message is shown on the report screen.
 */
public class InaccurateAnswerFacetModel extends FacetModel {

    private String message;

    public InaccurateAnswerFacetModel() {
        setType("InaccurateAnswerFacet");
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
