package ru.ixsatia.uavconfdetpojo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base64 decoder that does not need java.util.Base64 (absent on older Android). Decoding stops at
 * the first '='; any other character outside the alphabet throws IllegalArgumentException.
 */
public class Base64Decoder {
    /** Standard alphabet of RFC 4648 */
    public static final Base64Decoder RFC4648 =
            new Base64Decoder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");

    private final int[] table = new int[256];

    protected Base64Decoder(String alphabet) {
        Arrays.fill(table, -1);
        for (int i = 0; i < alphabet.length(); i++) {
            table[alphabet.charAt(i)] = i;
        }
    }

    public byte[] decode(String src) {
        byte[] in = src.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[in.length / 4 * 3 + 2];
        return Arrays.copyOf(out, decode(in, out));
    }

    /**
     * Decodes src into dst, which must hold at least 3/4 of src's length.
     *
     * @return number of bytes written to dst
     */
    public int decode(byte[] src, byte[] dst) {
        int bits = 0;
        int count = 0;
        int n = 0;
        for (byte b : src) {
            if (b == '=') {
                break;
            }
            int v = table[b & 0xFF];
            if (v < 0) {
                throw new IllegalArgumentException("Illegal base64 character: 0x" + Integer.toHexString(b & 0xFF));
            }
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                dst[n++] = (byte) (bits >> count);
                bits &= (1 << count) - 1;
            }
        }
        return n;
    }
}
