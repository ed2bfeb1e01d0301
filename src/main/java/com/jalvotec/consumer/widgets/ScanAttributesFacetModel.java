/*
 * Facet data carrying the scan whose user-tagging attributes are listed; applyResultBI is empty,
 * so it adds nothing to analytics events.
 */
package com.jalvotec.consumer.widgets;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.ScanModel;

public class ScanAttributesFacetModel extends FacetModel {

    private ScanModel _scanModel;

    public ScanModel getScanModel() {
        return _scanModel;
    }

    public void setScanModel(ScanModel scanModel) {
        this._scanModel = scanModel;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
