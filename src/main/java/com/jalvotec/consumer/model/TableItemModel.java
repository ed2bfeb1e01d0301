/*
 * Holds one table row as plain strings set by the parser. TableFacetModel reports each row to
 * analytics as its name with this value.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * One row of a table facet. The value is kept as a decimal string.
 */
public class TableItemModel extends BaseModel {

    private String name;
    private String value;
    /**
     * The unit shown after the value, such as a gram symbol.
     */
    private String unit;
    private String label;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
