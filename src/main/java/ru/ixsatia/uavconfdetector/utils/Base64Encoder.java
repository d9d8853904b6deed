package ru.ixsatia.uavconfdetector.utils;

import java.util.Base64;

/**
 * Base64 encoding with the RFC 4648 alphabet and padding, no line breaks.
 */
public final class Base64Encoder {
    public static final Base64Encoder RFC4648 = new Base64Encoder();

    private Base64Encoder() {}

    public String encodeToString(byte[] src) {
        return Base64.getEncoder().encodeToString(src);
    }
}
