// Stand-in for the maker's common library: hardware version of a device.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class ScioVersionModel extends BaseModel {

    String scioVersion;

    public String getScioVersion() {
        return scioVersion;
    }
}
