// Stand-in for the maker's device connection library: the receiver of the "read BLE id" reply.
// Reply layout: byte 0 status (0 = OK), bytes 1-2 BLE firmware version (u16 little-endian), then
// UTF-8 "bleId", "deviceName" and "i2sTag", each ended by a 0 byte.
package com.jalvotec.android.scioconnection.protocol.commands;

import com.jalvotec.android.scioconnection.protocol.ResponseCommand;
import com.jalvotec.android.scioconnection.protocol.ResponseCommandHandler;

import java.nio.charset.Charset;
import java.util.LinkedList;

public abstract class BleIDResponseCommandHandler extends ResponseCommandHandler {

    public BleIDResponseCommandHandler() {
    }

    public abstract void onBleId(String bleId, int bleFwVersion, String deviceName, String i2sTag);

    /** The device sent no reply or one that could not be read. */
    public void onError() {
    }

    @Override
    public void onCommandComplete(boolean success, LinkedList<ResponseCommand> responses) {
        byte[] data = success && responses != null && !responses.isEmpty() ? responses.getFirst().getData() : null;
        if (data == null || data.length < 3 || data[0] != 0) {
            onError();
            return;
        }
        String[] fields = new String[3];
        int start = 3;
        for (int f = 0; f < fields.length; f++) {
            int end = start;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            if (end >= data.length) {
                onError();
                return;
            }
            fields[f] = new String(data, start, end - start, Charset.forName("UTF-8"));
            start = end + 1;
        }
        onBleId(fields[0], responses.getFirst().getU16(1), fields[1], fields[2]);
    }
}
