/*
 * Describes a failed skin scan under the facet type "SkincareErrorFacet": an error type taken from
 * the string constants, a message and an online flag. isOutlier groups two of the types, and
 * getJson wraps the error type in a fixed JSON response text.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class SkincareErrorFacetModel extends FacetModel {
    //errors
    public static final String UNKNOWN_ERROR = "unknown_error";
    public static final String LOW_SIGNAL = "low_signal";
    public static final String LOW_CONFIDENCE = "low_confidence";
    public static final String HIGH_AMBIENT = "high_ambient";
    public static final String HIGH_AMBIENT_2 = "SampleHighAmbient";
    public static final String OUTLIER = "outlier";
    public static final String NOVELTY = "novelty";
    public static final String INVALID_SCAN = "InvalidScan";
    /**
     * This is an alias, so a check against NOT_ENOUGH_SCANS and a check against INVALID_SCAN both
     * match "InvalidScan".
     */
    public static final String NOT_ENOUGH_SCANS = INVALID_SCAN;
    private String errorMessage;
    private boolean isOnline = true;
    private String errorType;

    public SkincareErrorFacetModel() {
        setType("SkincareErrorFacet");
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public boolean isOutlier() {
        // Returns true only for "outlier" or "novelty", and the match is case-sensitive; a null
        // type returns false without calling equals.
        if (errorType != null && (errorType.equals(OUTLIER) || errorType.equals(NOVELTY))) {
            return true;
        }
        return false;
    }

    public String getJson() {
        // For type "low_signal" this yields a JSON object whose errors array holds
        // {"error_type":"low_signal"}, with record_id null, an empty res array and a trailing
        // newline. A null type becomes the text null inside the quotes.
        String jsonString = "{"
                + "\"_type\":\"POST widgetscan\","
                + "\"errors\":["
                + "{\"error_type\":\"" + getErrorType() + "\"}],"
                + "\"record_id\":null,"
                + "\"res\":[]"
                + "}\n";
        return jsonString;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }
}
