// Stand-in for the maker's common library: the value a record gives one collection attribute.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class RecordAttributeModel extends BaseModel {

    String collectionAttributeId;
    String value;

    public String getCollectionAttributeId() {
        return collectionAttributeId;
    }

    public void setCollectionAttributeId(String collectionAttributeId) {
        this.collectionAttributeId = collectionAttributeId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value as a number, or null when it is not one.
     */
    public Float getValueAsNumber() {
        if (value == null) {
            return null;
        }
        try {
            return Float.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
