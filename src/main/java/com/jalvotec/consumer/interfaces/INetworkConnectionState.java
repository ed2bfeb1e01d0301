/*
 * Contract for reporting network connectivity and reacting when it is lost or restored.
 */
package com.jalvotec.consumer.interfaces;

public interface INetworkConnectionState {

    public boolean isNetworkConnected();

    public boolean onNetworkConnectionRestored();

    public boolean onNetworkConnectionLost();
}
