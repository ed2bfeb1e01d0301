package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * One named portion, such as a cup, and its size in the table's unit.
 */
public class PortionSizeValueModel extends BaseModel {

    private String name;
    private int size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
