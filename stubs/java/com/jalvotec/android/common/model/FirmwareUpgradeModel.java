package com.jalvotec.android.common.model;

import android.util.Base64;

import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Stand-in for the maker's Android library: the firmware-check answer. Each file's data is its
 * whole device image, Base64-encoded; its checksum is the CRC-32 of the decoded image, as 4 bytes
 * little-endian (what the device reports for a stored file).
 */
public class FirmwareUpgradeModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private boolean needUpgrade;
    // EnumMap: files are listed, and so sent, in FirmwareFiles order.
    private final EnumMap<FirmwareFiles, String> files = new EnumMap<>(FirmwareFiles.class);

    public FirmwareUpgradeModel() {
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public List<FirmwareFiles> getFiles() {
        return new ArrayList<>(files.keySet());
    }

    public void put(FirmwareFiles file, String data) {
        files.put(file, data);
    }

    public String getData(FirmwareFiles file) {
        return files.get(file);
    }

    /** The decoded image, or null if there is none or it isn't valid Base64. */
    public byte[] getByteData(FirmwareFiles file) {
        String data = files.get(file);
        if (data == null) {
            return null;
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The checksum of the decoded image; empty if there is no image. */
    public byte[] getChecksumData(FirmwareFiles file) {
        byte[] data = getByteData(file);
        if (data == null) {
            return new byte[0];
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        long value = crc.getValue();
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public boolean isBLEUpgrade() {
        return files.containsKey(FirmwareFiles.ble);
    }
}
