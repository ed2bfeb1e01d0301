// Stand-in for the push service's UAirship: the shared instance with its push manager and named
// user. It keeps their settings in memory and does no network work.
package com.urbanairship;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship shared;

    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();

    public static synchronized UAirship shared() {
        if (shared == null) {
            shared = new UAirship();
        }
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }
}
