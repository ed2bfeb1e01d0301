/*
 * Describes how one measured parameter is shown: whether it is hidden, its display name and units,
 * optional minimum and maximum values with their own texts, a rounding step, a decimal precision
 * and a daily intake figure. The optional numbers are boxed Doubles, so null can mean unset.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;

public class ParameterConfigModel extends FacetModel {

    private boolean isHide; // boolean
    private String displayName; //(Nullable string)
    private String units; // (Nullable string)
    private Double minValue; //(Nullable number)
    private String minValueText; //(Nullable string)
    private Double maxValue; //(Nullable number)
    private String maxValueText; //(Nullable string)
    private Double roundingStep; //(Nullable number)
    /**
     * Defaults to 0 when never set, which means no digits after the decimal point.
     */
    private int precision; //(Number of digits after the decimal point)
    private Double dailyIntake; //(Recommended daily intake)

    public boolean isHide() {
        return isHide;
    }

    public void setHide(boolean hide) {
        isHide = hide;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public String getMinValueText() {
        return minValueText;
    }

    public void setMinValueText(String minValueText) {
        this.minValueText = minValueText;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public String getMaxValueText() {
        return maxValueText;
    }

    public void setMaxValueText(String maxValueText) {
        this.maxValueText = maxValueText;
    }

    public double getRoundingStep() {
        // Maps null to Double.NaN so the return type can be primitive. Because NaN never equals
        // itself, callers must test for an unset step with Double.isNaN, not ==. For example, an
        // unset step returns NaN, while after setRoundingStep(0.5) this returns 0.5.
        return roundingStep != null ? roundingStep : Double.NaN;
    }

    /**
     * The primitive parameter is autoboxed, so this setter cannot put the field back to null.
     */
    public void setRoundingStep(double roundingStep) {
        this.roundingStep = roundingStep;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public Double getDailyIntake() {
        return dailyIntake;
    }

    public void setDailyIntake(Double dailyIntake) {
        this.dailyIntake = dailyIntake;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {

    }

}
