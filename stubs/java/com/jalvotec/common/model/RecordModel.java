// Stand-in for the maker's common library: one workshop scan (record) of a collection.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.LinkedHashMap;
import java.util.Map;

public class RecordModel extends BaseModel {

    String id;
    String collectionId;
    String batchId;
    String internalName;
    String sampleName;
    Float[] spectrum;
    WaveLengthModel waveLengths;
    final Map<String, RecordAttributeModel> attributeModels = new LinkedHashMap<>();
    int internalColor;

    /**
     * The server's record id; null for a record not yet uploaded.
     */
    public String getId() {
        return id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public Float[] getSpectrum() {
        return spectrum;
    }

    public WaveLengthModel getWaveLengths() {
        return waveLengths;
    }

    /**
     * Attribute values keyed by collection attribute id.
     */
    public Map<String, RecordAttributeModel> getAttributeModels() {
        return attributeModels;
    }

    public void addAttribute(RecordAttributeModel attribute) {
        attributeModels.put(attribute.getCollectionAttributeId(), attribute);
    }

    public int getInternalColor() {
        return internalColor;
    }

    public void setInternalColor(int internalColor) {
        this.internalColor = internalColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecordModel) || id == null) {
            return false;
        }
        return id.equals(((RecordModel) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
