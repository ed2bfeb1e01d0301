package com.jalvotec.consumer.adapters;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by the Bluetooth LE scan, as the device lists show it: the platform device (for
 * its advertised name), its address, the last signal strength and when it was last seen.
 */
public class SCiOBluetoothDevice {

    private BluetoothDevice device;
    private String address;
    private int rssi;
    private long discoveredOn = System.currentTimeMillis();

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * @return the advertised name, or "" when there is no device or it has no name
     */
    public String getName() {
        String name = device != null ? device.getName() : null;
        return name != null ? name : "";
    }

    public long getDiscoveredOn() {
        return discoveredOn;
    }

    public void setDiscoveredOn(long discoveredOn) {
        this.discoveredOn = discoveredOn;
    }

    @Override
    public String toString() {
        return "SCiOBluetoothDevice{name=" + getName() + ", address=" + address + ", rssi=" + rssi + "}";
    }
}
