// Stand-in for the maker's common library: an attribute definition of a workshop collection.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class CollectionAttributeModel extends BaseModel {

    String id;
    String name;
    String type;
    String enumId;
    boolean mandatory;
    boolean groupable;

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnumId() {
        return enumId;
    }

    public void setEnumId(String enumId) {
        this.enumId = enumId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setGroupable(boolean groupable) {
        this.groupable = groupable;
    }

    public boolean isBoolean() {
        return "Boolean".equalsIgnoreCase(type);
    }

    public boolean isNumeric() {
        return "Numeric".equalsIgnoreCase(type);
    }

    public boolean isDate() {
        return "Date".equalsIgnoreCase(type);
    }

    public boolean isDatetime() {
        return "Datetime".equalsIgnoreCase(type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isGroupable() {
        return groupable;
    }
}
