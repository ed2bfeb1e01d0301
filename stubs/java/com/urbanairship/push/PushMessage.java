// Stand-in for the push service's PushMessage: a received push. In this stand-in each extra of
// the push intent is one action, named by its key.
package com.urbanairship.push;

import android.os.Bundle;

import com.urbanairship.actions.ActionValue;

import java.util.HashMap;
import java.util.Map;

public class PushMessage {

    private final Map<String, ActionValue> actions = new HashMap<>();

    public PushMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                actions.put(key, new ActionValue(extras.get(key)));
            }
        }
    }

    public Map<String, ActionValue> getActions() {
        return actions;
    }
}
