/*
 * Checks ScanResultMsg's binary formats, LOG_PACK, BIN_PACK and short log packs, by decoding
 * hand-built bytes and encoding FreqScanResult lists back. logPack() and logPackFreqs() give the
 * same scan as bytes and as objects, so a test can compare both directions. It also covers the
 * record iterator over a LOG_PACK stream, Base64 payloads inside JSON messages, and Base64Decoder
 * against the JDK encoder.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static ru.ixsatia.uavconfdetpojo.SigType.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import ru.ixsatia.uavconfdetpojo.Base64Decoder;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;

/** Scan results come as LOG_PACK logs, bit packs and short packs; the bytes below follow those layouts. */
public class ScanResultBinaryTest {

    private static FreqScanResult f(float freq, float rssi, SigType type) {
        return new FreqScanResult(freq, rssi, true, type);
    }

    /** len(2) epoch(4) blocks(1), block = freq(2) step(1) count(1), then rssi(1) type(1) per freq */
    private static byte[] logPack(long epoch, int rssiShift) {
        // The record is 23 bytes: 7 of header, 4 for each of two blocks and 2 for each of four
        // frequencies. The first block expands to 2400, 2405, 2410, and step 0 with count 1 gives
        // 5800 alone. rssiShift moves only the first level, so records differ.
        return ByteBuffer.allocate(23).putShort((short) 23).putInt((int) epoch).put((byte) 2)
                .putShort((short) 2400).put((byte) 5).put((byte) 3)
                .putShort((short) 5800).put((byte) 0).put((byte) 1)
                .put((byte) (-90 + rssiShift)).put((byte) NONE.getCode())
                .put((byte) -60).put((byte) FPV.getCode())
                .put((byte) -61).put((byte) FPV.getCode())
                .put((byte) -75).put((byte) DIG.getCode()).array();
    }

    private static List<FreqScanResult> logPackFreqs(int rssiShift) {
        return List.of(f(2400, -90 + rssiShift, NONE), f(2405, -60, FPV), f(2410, -61, FPV), f(5800, -75, DIG));
    }

    @Test
    public void logPackReadsAndWritesTheSameBytes() {
        long epoch = 3_000_000_000L; // above 2^31: stored unsigned
        ScanResultMsg msg = ScanResultMsg.fromBinaryFormat(logPack(epoch, 0));
        assertEquals(logPackFreqs(0), msg.getFreqs());
        assertEquals(epoch, msg.getEpoch());
        // Encoding the decoded list must give back exactly the same bytes.
        assertArrayEquals(logPack(epoch, 0),
                new ScanResultMsg(logPackFreqs(0), false, List.of(), epoch).toBinaryFormat(ScanResultMsg.BinFormat.LOG_PACK));
    }

    /**
     * The timeout fails the test instead of hanging if decoding loops.
     */
    @Test(timeout = 10_000)
    public void bitPackDecodesTwoAndFourBitGroups() {
        // header: format 1, one block; block 5800 MHz (0x16A8) step 2 (code 0), 6 freqs
        byte[] data = {0x11, (byte) 0xA8, (byte) 0xB0, 6,
                (byte) 0xC3, 0x1B,        // FPV, 2-bit levels, 4 freqs: levels 0,1,2,3
                (byte) 0xA1, (byte) 0xF5}; // DIG, 4-bit levels, 2 freqs: levels 15,5
        // Levels map as -105 + 2 × level: 0 gives -105, 3 gives -99, 15 gives -75 and 5 gives -95.
        // Frequencies go up by 2 from 5800.
        List<FreqScanResult> expected = List.of(f(5800, -105, FPV), f(5802, -103, FPV), f(5804, -101, FPV),
                f(5806, -99, FPV), f(5808, -75, DIG), f(5810, -95, DIG));
        assertEquals(expected, ScanResultMsg.fromBinaryFormat(data).getFreqs());

        List<FreqScanResult> withNone = new ArrayList<>(expected);
        withNone.addAll(List.of(f(5812, -105, NONE), f(5814, -97, NONE), f(5830, -89, WIFI), f(5840, -85, WIFI)));
        ScanResultMsg msg = new ScanResultMsg(withNone, false);
        // The BIN_PACK round trip keeps the NONE entries and the wider steps after 5814.
        assertEquals(withNone, ScanResultMsg.fromBinaryFormat(msg.toBinaryFormat(ScanResultMsg.BinFormat.BIN_PACK)).getFreqs());
        // typesOnly leaves out what is not a detect type
        assertEquals(msg.sliceByTypes(SigType.detectTypes()).getFreqs(),
                ScanResultMsg.fromBinaryFormat(msg.toBinaryFormat(ScanResultMsg.BinFormat.BIN_PACK, true)).getFreqs());

        // steps 2 then 6 make two blocks that no group may span; a level above -74 is written as -74
        List<FreqScanResult> uneven = List.of(f(5800, -101, FPV), f(5802, -103, FPV), f(5804, -101, FPV),
                f(5810, -99, FPV), f(5816, -103, FPV), f(5820, -60, DIG));
        List<FreqScanResult> unpacked = new ArrayList<>(uneven.subList(0, 5));
        // -60 comes back as -75, the top 4-bit level.
        unpacked.add(f(5820, -75, DIG));
        assertEquals(unpacked, ScanResultMsg.fromBinaryFormat(
                new ScanResultMsg(uneven, false).toBinaryFormat(ScanResultMsg.BinFormat.BIN_PACK)).getFreqs());
    }

    @Test
    public void shortLogPackHasOneByteTypeAndLevel() {
        // The pack is 14 bytes: 7 of header, one 4-byte block and one byte per frequency. The
        // length sits in the low bits with 0x2000 ORed in. Each frequency byte holds the type code
        // in the high nibble and the level in the low one, so FPV with level 5 reads as -95 at
        // 1200, 1210 and 1220.
        byte[] data = ByteBuffer.allocate(14).putShort((short) (0x2000 | 14)).putInt(1_700_000_000).put((byte) 1)
                .putShort((short) 1200).put((byte) 10).put((byte) 3)
                .put((byte) (FPV.getCode() << 4 | 5)).put((byte) (DIG.getCode() << 4)).put((byte) (WIFINS.getCode() << 4 | 15))
                .array();
        ScanResultMsg msg = ScanResultMsg.fromBinaryFormat(data);
        assertEquals(List.of(f(1200, -95, FPV), f(1210, -105, DIG), f(1220, -75, WIFINS)), msg.getFreqs());
        assertEquals(1_700_000_000L, msg.getEpoch());
    }

    @Test
    public void rejectsWhatTheFormatsCannotCarry() {
        // A first byte that fits none of the formats is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> ScanResultMsg.fromBinaryFormat(new byte[]{0x30, 0, 0}));
        ScanResultMsg msg = new ScanResultMsg(logPackFreqs(0), false);
        // This scan is expected to throw IllegalArgumentException when written as SHORT_LOG_PACK.
        assertThrows(IllegalArgumentException.class, () -> msg.toBinaryFormat(ScanResultMsg.BinFormat.SHORT_LOG_PACK));
        List<FreqScanResult> eightBlocks = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Frequencies 100 MHz apart form eight separate blocks, which BIN_PACK is expected to
            // refuse.
            eightBlocks.add(f(1000 + 100 * i, -100, FPV));
        }
        assertThrows(IllegalArgumentException.class,
                () -> new ScanResultMsg(eightBlocks, false).toBinaryFormat(ScanResultMsg.BinFormat.BIN_PACK));
    }

    @Test
    public void logStreamYieldsEveryWholeRecord() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            out.write(logPack(100 + i, i));
        }
        byte[] records = out.toByteArray();
        // Nothing after the zero length may be read, not even a whole record.
        out.write(new byte[]{0, 0});      // zero length ends the log
        out.write(logPack(999, 0));
        assertStream(out.toByteArray());
        out.reset();
        out.write(records);
        // Only 10 of the 23 bytes remain, so the iterator must stop before the partial record.
        out.write(logPack(999, 0), 0, 10); // cut last record
        assertStream(out.toByteArray());
    }

    private static void assertStream(byte[] data) {
        Iterator<ScanResultMsg> it = ScanResultMsg.parseInputStream(new ByteArrayInputStream(data));
        // Both streams must give exactly the three records, with epochs 100..102 and shifts 0..2.
        for (int i = 0; i < 3; i++) {
            ScanResultMsg msg = it.next();
            assertEquals(100 + i, msg.getEpoch());
            assertEquals(logPackFreqs(i), msg.getFreqs());
        }
        assertFalse(it.hasNext());
    }

    @Test
    public void binB64IsDecodedOnDemand() {
        String b64 = Base64.getEncoder().encodeToString(logPack(7, 0));
        // Here mask is an extra field, and the binB64 bytes are turned into freqs when getFreqs is
        // called.
        ScanResultMsg msg = (ScanResultMsg) Msg.parseMsg("{\"type\":\"SCAN_RESULT\",\"binB64\":\"" + b64 + "\",\"mask\":true}");
        assertEquals(logPackFreqs(0), msg.getFreqs());
        // '@' is outside the Base64 alphabet, and the test expects null freqs rather than an
        // exception.
        assertNull(new ScanResultMsg(null, "@@@@", false, null, 0).getFreqs());
    }

    @Test
    public void base64DecoderMatchesTheJdk() {
        Random rnd = new Random(1);
        // Lengths 0 to 11 cover every remainder mod 3, both with and without padding.
        for (int len = 0; len < 12; len++) {
            byte[] bytes = new byte[len];
            rnd.nextBytes(bytes);
            assertArrayEquals(bytes, Base64Decoder.RFC4648.decode(Base64.getEncoder().encodeToString(bytes)));
            assertArrayEquals(bytes, Base64Decoder.RFC4648.decode(Base64.getEncoder().withoutPadding().encodeToString(bytes)));
        }
        // '-' belongs only to the URL-safe alphabet, so RFC4648 rejects it.
        assertThrows(IllegalArgumentException.class, () -> Base64Decoder.RFC4648.decode("ab-c"));
    }
}
