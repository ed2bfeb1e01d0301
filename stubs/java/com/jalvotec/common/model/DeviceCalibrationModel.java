// Stand-in for the maker's common library: the server's verdict on a calibration.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class DeviceCalibrationModel extends BaseModel {

    boolean valid;

    public boolean isValid() {
        return valid;
    }
}
