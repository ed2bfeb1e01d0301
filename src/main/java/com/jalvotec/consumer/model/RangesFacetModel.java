/*
 * Groups Range bands under the facet type "RangesResults". Callers add bands through the live list
 * that getRanges returns, and nothing is sent to analytics.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public class RangesFacetModel extends FacetModel {

    private List<Range> ranges = new ArrayList<>();

    public RangesFacetModel(){
        setType("RangesResults");
    }

    public List<Range> getRanges(){
        return ranges;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
