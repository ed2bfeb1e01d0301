// Stand-in for the maker's device connection library: the receiver of a device command's replies.
package com.jalvotec.android.scioconnection.protocol;

import java.util.LinkedList;

public abstract class ResponseCommandHandler {

    public ResponseCommandHandler() {
    }

    /**
     * The device answered. On success the list holds at least one reply.
     */
    public abstract void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses);

    /**
     * @return false when the caller runs its own watchdog and wants no onTimeout()
     */
    public boolean isAllowTimeout() {
        return true;
    }

    /** One frame of a message has been written to the device. */
    public void onMessageWriteComplete(boolean success) {
    }

    /** The device did not answer in time. */
    public void onTimeout() {
    }
}
