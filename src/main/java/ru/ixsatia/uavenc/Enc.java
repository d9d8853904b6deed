/*
 * Encrypts and decrypts streams by XOR with a 256-byte key, framing the output as length-prefixed
 * blocks of random size, then a zero terminator and the MD5 of the plaintext. enc picks each block
 * size with nextInt. The callback form of dec parses the frames and hands each plaintext block to
 * a consumer, and the stream form of dec also checks the trailing MD5. The remaining helpers write
 * and read version numbers as big-endian longs.
 */
package ru.ixsatia.uavenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import ru.ixsatia.uavpojo.misc.OnlineFirmware;

public class Enc {
    static public final int MAX_BLK = 0x0ff; // максимальный рарзмер блока для шифрованиря

    /**
     * Lower bound for the random read-buffer size chosen in enc.
     */
    public final static int MIN_BLK = 0x20;

    /**
     * Returns a uniform value in [origin, bound); when origin >= bound the raw nextInt result is
     * returned unchanged.
     */
    public static int nextInt(Random rnd, int origin, int bound) {
        int r = rnd.nextInt();
        if (origin < bound) {
            int n = bound - origin, m = n - 1;
            // Power-of-two width: masking keeps the low bits, e.g. width 16 gives (r & 15) +
            // origin.
            if ((n & m) == 0)
                r = (r & m) + origin;
            else if (n > 0) {
                // Rejection loop: when u falls in the incomplete last stretch of size n, u + m - r
                // overflows negative and a new value is drawn, so every remainder is equally
                // likely.
                for (int u = r >>> 1; u + m - (r = u % n) < 0; u = rnd.nextInt() >>> 1)
                    ;
                r += origin;
            } else {
                // The width overflowed int, so values are drawn until one lands inside the range.
                while (r < origin || r >= bound)
                    r = rnd.nextInt();
            }
        }
        return r;
    }
    public static void enc(byte[] key, InputStream in, OutputStream out)
            throws NoSuchAlgorithmException, IOException {
        if (key.length < 256)
            throw new IllegalArgumentException("key.lenght must be >= 256");
        MessageDigest md = MessageDigest.getInstance("MD5");

        Random rnd = new Random(System.currentTimeMillis() + System.nanoTime());
        int counter = 0;
        // Buffer size is 32..255, so each block length fits the single length byte written below
        // and is never 0, which is reserved as the terminator.
        byte[] inBuf = new byte[nextInt(rnd, MIN_BLK, 256)];
        int blockLen = in.read(inBuf);
        while (blockLen > 0) {
            md.update(inBuf, 0, blockLen);
            byte[] encBuf = new byte[blockLen];
            for (int i = 0; i < blockLen; i++) {
                // The key position shifts by one per block; for block 2, byte 254 uses
                // key[(254+2)%256] = key[0].
                encBuf[i] = (byte) (inBuf[i] ^ key[(i + counter) % 256]);
            }
            counter++;
            out.write((byte) (blockLen));
            out.write(encBuf);
            inBuf = new byte[nextInt(rnd, MIN_BLK, 256)];
            blockLen = in.read(inBuf);

        }
        // нулевая длина блока завершает данные, за ней идёт md5 исходных данных
        out.write(0);
        // The MD5 covers the plaintext in write order, which is the order in which the stream form
        // of dec rehashes it.
        byte[] digest = md.digest();
        out.write(digest);
    }

    public static void dec(byte[] key, InputStream in, Consumer<byte[]> enc,
            Consumer<byte[]> decDigest) throws IOException {
        if (key.length < 256)
            throw new IllegalArgumentException("key.lenght must be >= 256");
        int counter = 0;
        // read() gives -1 at end of stream; that ends the loop and is rejected below, since only a
        // 0 byte marks a proper end.
        int blockLen = in.read();
        while (blockLen > 0) {
            byte[] inBuf = in.readNBytes(blockLen);
            // readNBytes returns fewer bytes only when the stream ends inside a block.
            if (inBuf.length != blockLen)
                throw new IllegalArgumentException("corrupted encoded sequince: inBuf.length: "
                        + inBuf.length + " blockLen: " + blockLen + " counter: " + counter);
            byte[] decBuf = new byte[blockLen];
            for (int i = 0; i < blockLen; i++) {
                decBuf[i] = (byte) (inBuf[i] ^ key[(i + counter) % 256]);
            }
            counter++;
            enc.accept(decBuf);
            blockLen = in.read();
        }
        if (blockLen != 0) throw new IllegalArgumentException("corrupted encoded sequince (md5)");
        byte[] md5 = in.readNBytes(16);
        if (md5.length != 16) throw new IllegalArgumentException("corrupted encoded sequince (md5 len)");
        // The stored digest is only passed on here; comparing it is up to the caller.
        if (decDigest != null) {
            decDigest.accept(md5);
        }
    }

    public static void dec(byte[] key, InputStream in, OutputStream out) throws IOException {
        // Holds the first write failure; later blocks are still hashed but not written, because
        // the consumer cannot throw IOException.
        HashSet<Exception> ex = new HashSet<Exception>();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // A one-element array lets the lambda store the digest read from the stream.
        byte[][] expected = new byte[1][];
        dec(key, in, (var out64) -> {
            md.update(out64);
            if (!ex.isEmpty())
                return;
            try {
                out.write(out64);
            } catch (IOException e) {
                ex.add(e);
                return;
            }
        }, (var d) -> expected[0] = d);
        if (!ex.isEmpty()) {
            throw (IOException) ex.iterator().next();
        }
        // Compares the MD5 of all decrypted bytes with the stored one; the output has already been
        // written before this check.
        if (!MessageDigest.isEqual(md.digest(), expected[0]))
            throw new IllegalArgumentException("corrupted encoded sequince (md5 mismatch)");
    }

    public static void putHwVersions(OutputStream output, String hw1, String hw2) throws IOException {
        // Two big-endian longs, 16 bytes, in the layout getHwVersions reads back.
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.putLong(OnlineFirmware.getHwVersionNum(hw1));
        byteBuffer.putLong(OnlineFirmware.getHwVersionNum(hw2));
        output.write(byteBuffer.array());
    }

    /**
     * 
     * @param input
     * @return 0 - первая версия, 1 - вторая версия
     * @throws IOException
     */
    public static List<String> getHwVersions(InputStream input) throws IOException {
        var byteBuffer = new byte[16];
        // If the stream ends early, the unread bytes stay zero.
        input.readNBytes(byteBuffer, 0, byteBuffer.length);
        var bb = ByteBuffer.wrap(byteBuffer);
        String stringHw = OnlineFirmware.getVersionByNum(bb.getLong());
        String stringSw = OnlineFirmware.getVersionByNum(bb.getLong());
        return List.of(stringHw, stringSw);
    }

    public static void putFwVersion(OutputStream output, String ver) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        // The firmware version uses the same number conversion as the hardware versions, stored as
        // one 8-byte big-endian long.
        byteBuffer.putLong(OnlineFirmware.getHwVersionNum(ver));

        output.write(byteBuffer.array());
    }

    /**
     * 
     * @param input
     * @return version
     * @throws IOException
     */
    public static String getFwVersion(InputStream input) throws IOException {
        var byteBuffer = new byte[8];
        input.readNBytes(byteBuffer, 0, byteBuffer.length);
        var bb = ByteBuffer.wrap(byteBuffer);
        String string = OnlineFirmware.getVersionByNum(bb.getLong());
        return string;
    }
}
