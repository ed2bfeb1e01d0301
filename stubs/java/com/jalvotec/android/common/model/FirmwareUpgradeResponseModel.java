package com.jalvotec.android.common.model;

/**
 * Stand-in for the maker's Android library: the server's answer to reported firmware checksums.
 */
public class FirmwareUpgradeResponseModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private final boolean updateCompleted;

    public FirmwareUpgradeResponseModel(boolean updateCompleted) {
        this.updateCompleted = updateCompleted;
    }

    public boolean isUpdateCompleted() {
        return updateCompleted;
    }
}
