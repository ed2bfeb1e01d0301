// Stand-in for the maker's common library: the answer of one model to a test scan.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class ModelResultModel extends BaseModel {

    String value;

    public String getValue() {
        return value;
    }
}
