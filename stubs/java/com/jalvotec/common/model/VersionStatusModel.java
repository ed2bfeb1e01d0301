// Stand-in for the maker's common library: whether this app version is still supported.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class VersionStatusModel extends BaseModel {

    boolean needToUpgrade;
    boolean supported = true;
    String lastReleased;
    String upgradePromotion;

    public boolean isNeedToUpgrade() {
        return needToUpgrade;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getLastReleased() {
        return lastReleased;
    }

    public String getUpgradePromotion() {
        return upgradePromotion;
    }
}
