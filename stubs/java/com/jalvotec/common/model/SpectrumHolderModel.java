// Stand-in for the maker's common library: one spectrum line of a chart (record, values, colour, width).
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class SpectrumHolderModel extends BaseModel {

    private static final float DEFAULT_WIDTH = 1f;

    private RecordModel record;
    private Float[] spectrum;
    private int color;
    private float width = DEFAULT_WIDTH;

    public RecordModel getRecord() {
        return record;
    }

    public void setRecord(RecordModel record) {
        this.record = record;
    }

    public Float[] getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(Float[] spectrum) {
        this.spectrum = spectrum;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void resetWidth() {
        width = DEFAULT_WIDTH;
    }
}
