package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * One estimated attribute of a scan. The value is kept as the server's decimal string. With
 * forceUnits set, the view shows the units as they are instead of rewriting them.
 */
public class EstimationAttributeModel extends BaseModel {

    private String name;
    private String value;
    private String label;
    private String units;
    private String description;
    private boolean forceUnits;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isForceUnits() {
        return forceUnits;
    }

    public void setForceUnits(boolean forceUnits) {
        this.forceUnits = forceUnits;
    }
}
