// Stand-in for the maker's device connection library: the background service that owns the phone's
// Bluetooth LE link. In the stand-in each ScioInternalDevice holds its own (simulated) link, so the
// service is declared but never started; the app only checks that it is down.
package com.jalvotec.android.scioconnection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class SCiOBLeService extends Service {

    /** The last remote RSSI read by any device object, in dBm. */
    public static int remoteRssiCache = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Stops the service if it runs. */
    public static void destroy(Context context) {
        context.stopService(new Intent(context, SCiOBLeService.class));
    }

    /**
     * Drops the service's shared link. The stand-in service holds no link, so there is nothing to
     * drop; device objects drop theirs with ScioInternalDevice.disconnect().
     */
    public static void disconnectGatt(Context context) {
    }

    /** Forgets cached device info. The stand-in keeps no cache: ids are read from the device. */
    public static void clearDeviceInfoCache() {
        remoteRssiCache = 0;
    }
}
