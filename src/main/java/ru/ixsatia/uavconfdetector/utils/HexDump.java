/*
 * Turns a byte array into lowercase hex, two characters per byte, high nibble first: the bytes
 * 0x0A and 0xFF give 0aff, and null gives an empty string.
 */
package ru.ixsatia.uavconfdetector.utils;

public class HexDump {
    static final char[] hexArray = "0123456789abcdef".toCharArray();

    public static String convert(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // Masking drops the sign extension, so the byte -1 becomes 255 rather than a negative
            // index.
            int v = aByte & 0xFF;
            sb.append(hexArray[v >>> 4]);
            sb.append(hexArray[v & 0xf]);
        }
        return sb.toString();
    }
}
