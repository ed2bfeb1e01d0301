// Stand-in for the push service's NamedUser: the id the app gives the device's user, kept in
// memory (null until set).
package com.urbanairship.push;

import android.util.Log;

public class NamedUser {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        Log.i("UAirship", "named user: " + id);
    }
}
