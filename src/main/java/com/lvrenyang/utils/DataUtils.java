/*
 * Byte helpers: bytesToStr formats bytes as space-separated upper-case hex, so {0x1B, 0x40} gives
 * "1B 40"; getSubBytes copies length bytes from offset into a new array.
 */
package com.lvrenyang.utils;

public class DataUtils {

    public static String bytesToStr(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0)
                str.append(' ');
            str.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return str.toString();
    }

    public static byte[] getSubBytes(byte[] bytes, int offset, int length) {
        byte[] sub = new byte[length];
        System.arraycopy(bytes, offset, sub, 0, length);
        return sub;
    }
}
