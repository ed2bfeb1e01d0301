// Stand-in for the maker's common library: feature rollout flags.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.HashMap;

public class RolloutConfigModel extends BaseModel {

    final HashMap<String, Boolean> flags = new HashMap<>();

    public boolean contains(String key) {
        return flags.containsKey(key);
    }

    public boolean get(String key, boolean defaultValue) {
        Boolean value = flags.get(key);
        return value != null ? value : defaultValue;
    }
}
