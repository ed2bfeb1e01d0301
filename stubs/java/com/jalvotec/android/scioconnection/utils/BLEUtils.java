// Stand-in for the maker's device connection library: Bluetooth LE availability checks on the phone.
package com.jalvotec.android.scioconnection.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BLEUtils {

    public enum SupportStatus {
        ALL_GOOD, NO_BLE, NO_BLUETOOTH, BLUETOOTH_OFF
    }

    private BLEUtils() {
    }

    public static SupportStatus isSupported(Context context) {
        if (!hasBLE(context)) {
            return SupportStatus.NO_BLE;
        }
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return SupportStatus.NO_BLUETOOTH;
        }
        return adapter.isEnabled() ? SupportStatus.ALL_GOOD : SupportStatus.BLUETOOTH_OFF;
    }

    /**
     * @return the phone's adapter, or null when the phone has no Bluetooth
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean hasBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Switches the default adapter on or off; the result comes as the system broadcast
     * BluetoothAdapter.ACTION_STATE_CHANGED.
     *
     * @return false when there is no adapter or the request was refused
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled() == enable) {
            return true;
        }
        return enable ? adapter.enable() : adapter.disable();
    }
}
