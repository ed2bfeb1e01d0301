// Stand-in for the maker's common library: a field location of a user.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class LocationModel extends BaseModel {

    String id;
    String field;
    String plant;

    public String getId() {
        return id;
    }

    public String getField() {
        return field;
    }

    public String getPlant() {
        return plant;
    }
}
