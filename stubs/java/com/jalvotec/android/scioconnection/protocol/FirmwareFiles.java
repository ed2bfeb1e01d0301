// Stand-in for the maker's device connection library: the firmware files the cloud can send to the
// device. The constant names are the file names the server uses; getValue() is the device's file type,
// which is also the type in the file image header (see sdk.sim.SimulatedSpectrometer).
package com.jalvotec.android.scioconnection.protocol;

public enum FirmwareFiles {
    no_file(0, "no file"),
    ble(1, "BLE module firmware"),
    dead_pixels_indices(100, "dead pixels indices"),
    centers(101, "centers"),
    bins(102, "bins"),
    n_pixels_per_bin(103, "pixels per bin");

    private final int value;
    private final String name;

    FirmwareFiles(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
