/*
 * Supplies fixed skin-type labels, plus display names and units for hydration and sebum readings,
 * and a public value string. No facet type is set here, and nothing is sent to analytics.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class SkinCareModel extends FacetModel {

    public static final String VERY_DRY = "Very dry skin";
    public static final String DRY = "Dry skin";
    public static final String NORMAL = "Normal skin";
    public static final String OILY = "Oily skin";
    public static final String HYDRATION_UNITS = "%";
    public static final String HYDRATION = "Hydration Level";
    public static final String SEBUM = "Sebum Level";
    public static final String SEBUM_UNITS = "mg/cm\u00b2";
    public String value;

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }

}
