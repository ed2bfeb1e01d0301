package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The portion sizes a feed offers for its table results, in the order the server lists them, and
 * the default portion size.
 */
public class WidgetPortionSizeModel extends BaseModel {

    private int defaultPortionSize;
    private List<PortionSizeValueModel> portionSizeValueList = new ArrayList<>();

    public int getDefaultPortionSize() {
        return defaultPortionSize;
    }

    public void setDefaultPortionSize(int defaultPortionSize) {
        this.defaultPortionSize = defaultPortionSize;
    }

    public void addPortionSizeValue(PortionSizeValueModel portionSizeValue) {
        portionSizeValueList.add(portionSizeValue);
    }

    /**
     * The backing list, not a copy.
     */
    public List<PortionSizeValueModel> getPortionSizeValueList() {
        return portionSizeValueList;
    }
}
