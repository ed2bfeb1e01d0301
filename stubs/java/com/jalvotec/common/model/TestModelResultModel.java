// Stand-in for the maker's common library: the result of testing a scan against a collection's models.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class TestModelResultModel extends BaseModel {

    ModelsResultModel modelsResultModel = new ModelsResultModel();
    Float[] spectrum;

    public ModelsResultModel getModelsResultModel() {
        return modelsResultModel;
    }

    public Float[] getSpectrum() {
        return spectrum;
    }
}
