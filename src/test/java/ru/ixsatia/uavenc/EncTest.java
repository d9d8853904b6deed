/*
 * Checks three things: DetectorEncryptor round trips keyed by a serial, the Enc stream format with
 * its trailing MD5, and firmware files made of version headers followed by an Enc stream. data()
 * gives repeatable pseudo-random bytes, used both as 256-byte keys and as plaintext. The firmware
 * test reads one file twice, once through FirmwareParser and once through Enc's header readers,
 * which must be called in the order the headers were written.
 */
package ru.ixsatia.uavenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import ru.ixsatia.uavconfdetpojo.Base64Decoder;
import ru.ixsatia.uavconfdetpojo.FirmwareParser;
import ru.ixsatia.uavpojo.misc.BlobVersion;

/** Reports are encrypted with a key from the detector serial; firmware files carry version headers. */
public class EncTest {

    private static byte[] data(int len) {
        byte[] b = new byte[len];
        // Seeding with the length makes each length give the same bytes on every call, so the two
        // data(256) keys in this class are equal.
        new Random(len).nextBytes(b);
        return b;
    }

    private static DetectorEncryptor encryptor(String serial) throws Exception {
        // The lambda decodes Base64 text into the buffer the encryptor passes.
        return new DetectorEncryptor(serial, (s, buf) -> Base64Decoder.RFC4648.decode(s.getBytes(), buf));
    }

    private static byte[] decrypt(DetectorEncryptor e, byte[] cipher) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.decrypt(new ByteArrayInputStream(cipher), out);
        return out.toByteArray();
    }

    @Test
    public void onlyTheSameSerialDecrypts() throws Exception {
        byte[] plain = data(3000);
        DetectorEncryptor enc = encryptor("0a1b2c3d4e5f");
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        enc.encrypt(new ByteArrayInputStream(plain), cipher);
        assertArrayEquals(plain, decrypt(enc, cipher.toByteArray()));               // same instance again
        assertArrayEquals(plain, decrypt(encryptor("0a1b2c3d4e5f"), cipher.toByteArray()));
        // A serial that differs only in its last characters must fail decryption with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> decrypt(encryptor("0a1b2c3d4e60"), cipher.toByteArray()));
    }

    @Test
    public void streamEndsWithMd5AndTruncationIsDetected() throws Exception {
        byte[] key = data(256);
        byte[] plain = data(700);
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        Enc.enc(key, new ByteArrayInputStream(plain), cipher);
        byte[][] md5 = new byte[1][];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // dec hands the plain bytes to the first callback and the stream's MD5 digest to the
        // second.
        Enc.dec(key, new ByteArrayInputStream(cipher.toByteArray()), out::writeBytes, d -> md5[0] = d);
        assertArrayEquals(plain, out.toByteArray());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(plain), md5[0]);
        for (int lost : new int[]{5, 20}) { // into the md5, into the last block
            byte[] cut = Arrays.copyOf(cipher.toByteArray(), cipher.size() - lost);
            assertThrows(IllegalArgumentException.class,
                    () -> Enc.dec(key, new ByteArrayInputStream(cut), new ByteArrayOutputStream()));
        }
    }

    @Test
    public void firmwareFileHeadersAndBlocks() throws Exception {
        byte[] key = data(256);
        byte[] plain = data(1000);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // File layout: the firmware version header, then the hardware min/max header, then the
        // encrypted data.
        Enc.putFwVersion(file, "2.1.a");
        Enc.putHwVersions(file, "1.0", "1.ff.0.3");
        Enc.enc(key, new ByteArrayInputStream(plain), file);
        byte[] bytes = file.toByteArray();

        FirmwareParser parser = new FirmwareParser(bytes);
        // FirmwareParser holds versions as numbers, and BlobVersion converts between text and
        // number.
        assertEquals(BlobVersion.getHwVersionNum("2.1.a"), parser.getFwVersion());
        assertEquals("1.0", BlobVersion.getVersionByNum(parser.getHwMinVersion()));
        assertEquals("1.ff.0.3", BlobVersion.getVersionByNum(parser.getHwMaxVersion()));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(plain), parser.getMd5());
        int[] total = {0};
        // The blocks' lengths add up to the 1000 plaintext bytes.
        parser.doForEachBlock(b -> { total[0] += b.length; return true; }, null);
        assertEquals(plain.length, total[0]);

        InputStream in = new ByteArrayInputStream(bytes);
        // Each reader consumes its header from the same stream, so the firmware version and then
        // the hardware versions must be read before dec sees the encrypted part.
        assertEquals("2.1.a", Enc.getFwVersion(in));
        assertEquals(List.of("1.0", "1.ff.0.3"), Enc.getHwVersions(in));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Enc.dec(key, in, out);
        assertArrayEquals(plain, out.toByteArray());
    }
}
