// Stand-in for the maker's common library: the built models of a collection.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ModelsNameModel extends BaseModel {

    final List<ModelNameModel> records = new ArrayList<>();

    public List<ModelNameModel> getRecords() {
        return records;
    }
}
