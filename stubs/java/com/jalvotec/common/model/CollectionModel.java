// Stand-in for the maker's common library: a workshop collection (a user-built applet).
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionModel extends BaseModel {

    String id;
    String name;
    String photoUrl;
    int numberOfModels;
    int sampleCount;
    int recordCount;
    ArrayList<CollectionAttributeModel> attributes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhoto(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getNumberOfModels() {
        return numberOfModels;
    }

    public void setNumberOfModels(int numberOfModels) {
        this.numberOfModels = numberOfModels;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public ArrayList<CollectionAttributeModel> getAttributes() {
        return attributes;
    }

    public void addAttribute(CollectionAttributeModel attribute) {
        attributes.add(attribute);
    }

    /**
     * The attributes keyed by attribute id, in attribute order.
     */
    public Map<String, CollectionAttributeModel> getInternalAttributesMap() {
        Map<String, CollectionAttributeModel> map = new LinkedHashMap<>();
        for (CollectionAttributeModel attribute : attributes) {
            map.put(attribute.getId(), attribute);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CollectionModel) || id == null) {
            return false;
        }
        return id.equals(((CollectionModel) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
