/*
 * Holds one analysis reply: a record id, error strings, per-parameter result values and an
 * optional spectrum, which FacetsModel reads to build facets.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class AnalyzeResponseModel extends BaseModel {

    private String recordId;
    private ArrayList<String> errors = new ArrayList<>();
    private ArrayList<WidgetOutputResultModel> models = new ArrayList<>();
    private List<Float> spectrum;

    public AnalyzeResponseModel() {
    }

    /**
     * Null models are ignored, so the result list never holds null entries.
     */
    public void add(WidgetOutputResultModel model) {
        if (model != null) {
            models.add(model);
        }
    }

    public ArrayList<String> getErrors() {
        return errors;
    }

    /**
     * Returns the result list itself, not a copy.
     */
    public ArrayList<WidgetOutputResultModel> getFacets() {
        return models;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * Null until setSpectrum is called.
     */
    public List<Float> getSpectrum() { return spectrum; }

    public void setSpectrum(List<Float> spectrum) {
        this.spectrum = spectrum;
    }
}
