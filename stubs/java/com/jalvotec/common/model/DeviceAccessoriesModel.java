// Stand-in for the maker's common library: serial numbers of a device and its accessories.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class DeviceAccessoriesModel extends BaseModel {

    String deviceSerialNumber;
    String coverSerialNumber;
    String solidHolderSerialNumber;

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getCoverSerialNumber() {
        return coverSerialNumber;
    }

    public String getSolidHolderSerialNumber() {
        return solidHolderSerialNumber;
    }
}
