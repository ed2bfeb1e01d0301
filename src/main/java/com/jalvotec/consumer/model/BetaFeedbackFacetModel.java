/*
 * Facet model tagged with type "BetaFeedbackFacet" whose analytics hook adds nothing to the event.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class BetaFeedbackFacetModel extends FacetModel {

    public BetaFeedbackFacetModel() {
        setType("BetaFeedbackFacet");
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
