package ru.ixsatia.uavconfdetector.utils;

/**
 * The app's name for the pojo Base64 decoder (decode(String), decode(byte[], byte[])).
 */
public class Base64Decoder extends ru.ixsatia.uavconfdetpojo.Base64Decoder {
    /** Standard alphabet of RFC 4648 */
    public static final Base64Decoder RFC4648 =
            new Base64Decoder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");

    private Base64Decoder(String alphabet) {
        super(alphabet);
    }
}
