// Stand-in for the maker's device connection library: one reply frame from the device.
package com.jalvotec.android.scioconnection.protocol;

public class ResponseCommand {

    private final byte[] data;

    public ResponseCommand(byte[] data) {
        this.data = data;
    }

    /**
     * @return the reply payload; byte 0 is the status (0 = OK) in every reply of the simulated device
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the unsigned 16-bit little-endian value at offset, or -1 past the end of the data
     */
    public int getU16(int offset) {
        if (data == null || offset < 0 || offset + 1 >= data.length) {
            return -1;
        }
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }
}
