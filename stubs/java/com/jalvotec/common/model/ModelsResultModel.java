// Stand-in for the maker's common library: the answers of a collection's models to a test scan.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ModelsResultModel extends BaseModel {

    final List<ModelResultModel> models = new ArrayList<>();

    public List<ModelResultModel> getModels() {
        return models;
    }
}
