// Stand-in for the maker's common library: an enumeration (the item list of a collection).
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class EnumModel extends BaseModel {

    String id;
    String name;
    final List<EnumItemModel> enumItemModels = new ArrayList<>();
    List<String> values;

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<EnumItemModel> getEnumItemModels() {
        return enumItemModels;
    }

    /**
     * Item names to create with the enumeration; null until set.
     */
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public void add(String value) {
        if (values == null) {
            values = new ArrayList<>();
        }
        values.add(value);
    }

    public String getName() {
        return name;
    }
}
