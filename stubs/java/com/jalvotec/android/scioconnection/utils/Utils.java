// Stand-in for the maker's device connection library: byte helpers for logs.
package com.jalvotec.android.scioconnection.utils;

public class Utils {

    private Utils() {
    }

    /**
     * @return the bytes as upper-case hex pairs separated by spaces, "null" for null
     */
    public static String asHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
