package com.jalvotec.consumer.model;

import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One output value of a widget scan ("WidgetOutputResult"): an estimation value with its label and
 * units, or a classification with its text, picture and info page. FacetsModel copies these values
 * into the feed's facet templates. A value of Double.MIN_VALUE means the server sent none, and a
 * confidence of NaN the same.
 */
public class WidgetOutputResultModel extends FacetModel {

    private String parameterId;
    private String parameterName;
    private String parameterType;
    private String label;
    private double value = Double.MIN_VALUE;
    private String unit;
    private String imageUrl;
    private String text;
    private String infoPageUrl;
    private String subtitle;
    private double confidence = Double.NaN;

    public WidgetOutputResultModel() {
        setType("WidgetOutputResult");
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Takes a value kept as text by the table and estimation facets. An empty or non-numeric text
     * counts as no value.
     */
    public void setValue(String value) {
        try {
            this.value = Double.parseDouble(value);
        } catch (NullPointerException | NumberFormatException e) {
            this.value = Double.MIN_VALUE;
        }
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getInfoPageUrl() {
        return infoPageUrl;
    }

    public void setInfoPageUrl(String infoPageUrl) {
        this.infoPageUrl = infoPageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    /**
     * The result in the server's form, so that the "WidgetOutputResult" parser reads it back. A
     * missing value or confidence and null texts are left out.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", getType());
            json.put("parameter_id", parameterId);
            json.put("parameter_name", parameterName);
            json.put("parameter_type", parameterType);
            json.put("label", label);
            if (value != Double.MIN_VALUE && !Double.isNaN(value) && !Double.isInfinite(value)) {
                json.put("value", value);
            }
            json.put("units", unit);
            json.put("image_url", imageUrl);
            json.put("text", text);
            json.put("info_page_url", infoPageUrl);
            if (!Double.isNaN(confidence) && !Double.isInfinite(confidence)) {
                json.put("confidence", confidence);
            }
            json.put("subtitle", subtitle);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        return json;
    }

    @Override
    public void applyResultBI(BaseAnalyticsEvent event) {
        // Raw outputs are reported through the facets built from them.
    }
}
