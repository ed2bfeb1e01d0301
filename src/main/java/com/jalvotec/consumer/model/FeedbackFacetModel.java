/*
 * Facet model whose analytics hook adds nothing; unlike its siblings, it sets no type.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class FeedbackFacetModel extends FacetModel {

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
