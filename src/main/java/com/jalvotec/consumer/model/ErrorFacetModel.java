/*
 * Facet model that carries one analysis error type and message, classifies outlier-style errors,
 * and renders the error as a JSON string.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class ErrorFacetModel extends FacetModel {

    public static final String NOVELTY = "novelty";
    public static final String OUTLIER = "outlier";
    public static final String LOW_SIGNAL = "low_signal";
    public static final String LOW_CONFIDENCE = "low_confidence";
    public static final String HIGH_AMBIENT = "high_ambient";
    /**
     * Both HIGH_AMBIENT and this value name high-ambient errors, so a check against one will not
     * match the other.
     */
    public static final String HIGH_AMBIENT_2 = "SampleHighAmbient";
    public static final String INVALID_SCAN = "InvalidScan";
    public static final String UNKNOWN_ERROR = "unknown_error";
    /**
     * Alias of INVALID_SCAN, so it equals "InvalidScan" and the two cannot be told apart.
     */
    public static final String NOT_ENOUGH_SCANS = INVALID_SCAN;

    private String errorMessage;
    private String errorType;
    /**
     * Defaults to true until setOnline(false).
     */
    private boolean isOnline = true;

    public ErrorFacetModel() {
        setType("ErrorFacet");
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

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

    /**
     * True for both outlier and novelty types; false when the type is null.
     */
    public boolean isOutlier() {
        return errorType != null && (errorType.equals(ErrorFacetModel.OUTLIER)||errorType.equals(ErrorFacetModel.NOVELTY));
    }

    /**
     * Built by concatenation: the type is inserted without escaping, a null type yields
     * "error_type":"null", record_id is null, res is empty, and the text ends with a newline.
     */
    public String getJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"_type\":\"POST widgetscan\",");
        builder.append("\"errors\":[{\"error_type\":\"");
        builder.append(getErrorType());
        builder.append("\"}],");
        builder.append("\"record_id\":null,");
        builder.append("\"res\":[]");
        builder.append("}\n");
        return builder.toString();
    }

}
