// Stand-in for the push service's ActionValue: the argument of one push action.
package com.urbanairship.actions;

public class ActionValue {

    private final Object value;

    public ActionValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
