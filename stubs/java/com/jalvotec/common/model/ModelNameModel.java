// Stand-in for the maker's common library: one built model of a collection.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class ModelNameModel extends BaseModel {

    String modelId;

    public String getModelId() {
        return modelId;
    }
}
