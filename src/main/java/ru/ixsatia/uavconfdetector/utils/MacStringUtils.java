/*
 * Checks MAC strings for six colon-separated hex pairs and rebuilds other forms into that shape,
 * returning null when it cannot.
 */
package ru.ixsatia.uavconfdetector.utils;

public class MacStringUtils {
    public static boolean isCorrectMac(String macStr) {
        if (macStr == null) {
            return false;
        }
        return macStr.matches("([a-fA-F0-9]{2}:){5}[a-fA-F0-9]{2}");
    }

    private static final int MAC_LEN = 6;

    public static String correctionMac(String macStr) {
        if (isCorrectMac(macStr)) {
            return macStr;
        }
        macStr = macStr.trim();
        macStr = macStr.replaceAll("[^a-fA-F0-9]", "");
        // Example: "AA-BB-CC-DD-EE-FF" becomes "AABBCCDDEEFF", then "AA:BB:CC:DD:EE:FF"; hex
        // digits past the twelfth are dropped, and fewer than twelve leave the final check to
        // return null.
        if (macStr.length() >= MAC_LEN * 2) {
            StringBuilder mac = new StringBuilder(macStr.substring(0, 2));
            for (int i = 1; i < MAC_LEN; i++) {
                mac.append(":").append(macStr.substring(i * 2, i * 2 + 2));

            }
            macStr = mac.toString();
        }
        if (isCorrectMac(macStr)) {
            return macStr;
        }
        return null;
    }

}
