/*
 * Holds one scan result (per-frequency results, mask state, masked modes and a timestamp) and
 * converts it to and from compact binary records. The frequency list is either held directly or
 * decoded lazily from the base64 field by getFreqs, which equality, hashing, slicing, stats and
 * encoding all go through. For encoding, getFreqBlocks compresses the sorted frequencies into
 * arithmetic runs (FreqBlock). pack then writes LOG_PACK with one rssi byte and one type byte per
 * frequency, and binPack writes BIN_PACK, whose 2- or 4-bit level groups are chosen by byte
 * density. fromBinaryFormat picks a decoder from the top nibble of byte 0, parseInputStream reads
 * a stream of such records, and Stat totals signal types per frequency or per scan.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.Base64Decoder;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.Util;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Результат сканирования")
public class ScanResultMsg extends Msg {

    /**
     * May be null or empty while binB64 carries the data; getFreqs then replaces it with the
     * decoded list.
     */
    @UavDoc("Состояние сигналов по частотам")
    @UavPlus("ru.ixsatia.uavconfdetpojo.FreqScanResult")
    List<FreqScanResult> freqs;

    /**
     * Decoded with the RFC 4648 decoder and then by fromBinaryFormat, so it may hold any of the
     * BinFormat encodings; it is read only while freqs is null or empty.
     */
    @UavDoc("Бинарное представление сигналов по частотам в base64")
    String binB64;

    @UavDoc("Состояние маскирования")
    boolean mask;

    /**
     * Stays null unless a constructor or setter supplies a list; unpack and fromBinPack set an
     * empty list.
     */
    @UavDoc("Состояние маскирования по диапазонам")
    @UavPlus("ru.ixsatia.uavconfdetpojo.MasterFreqMode")
    List<MasterFreqMode> maskedModes = null;

    /**
     * Whole seconds: the Date constructor divides milliseconds by 1000, and pack writes the value
     * as a 4-byte field that unpack reads back unsigned.
     */
    @UavDoc("Временная метка")
    long epoch;



    /**
     * The lists are stored as passed, not copied, so later changes to them show through in this
     * message.
     */
    public ScanResultMsg(List<FreqScanResult> freqs, String binB64, boolean mask, List<MasterFreqMode> maskedModes, long epoch) {
        super(MsgType.SCAN_RESULT);
        this.epoch = System.currentTimeMillis() / 1000;
        this.freqs = freqs;
        this.binB64 = binB64;
        this.mask = mask;
        this.maskedModes = maskedModes;
        this.epoch = epoch;
    }

    /**
     * Each FreqScanResult is rebuilt, so the copy's entries are separate objects; maskedModes gets
     * a new list that shares its elements, and binB64, epoch and deviceId are carried over as they
     * are.
     */
    public ScanResultMsg(ScanResultMsg msg) {
        super(MsgType.SCAN_RESULT);
        this.epoch = System.currentTimeMillis() / 1000;
        if(msg.freqs != null){
            this.freqs = new ArrayList<>();
            for (FreqScanResult f : msg.freqs) {
                this.freqs.add(new FreqScanResult(f.getFreqMHz(), f.getRssi(), f.isVisible(), f.getType()));
            }
        }
        this.binB64 = msg.binB64;
        this.mask = msg.mask;
        if(msg.maskedModes != null) this.maskedModes = new ArrayList<>(msg.maskedModes);
        this.epoch = msg.epoch;
        this.deviceId = msg.deviceId;
    }

    public ScanResultMsg(List<FreqScanResult> freqs, boolean mask, List<MasterFreqMode> maskedModes, long epoch) {
        this(freqs, null, mask, maskedModes, epoch);
    }

    public ScanResultMsg(List<FreqScanResult> freqs, boolean mask, List<MasterFreqMode> maskedModes, Date date) {
        // The Date is reduced to whole seconds, e.g. 1500 ms becomes epoch 1.
        this(freqs, mask, maskedModes, date.getTime() / 1000);
    }

    public ScanResultMsg(List<FreqScanResult> freqs, boolean mask) {
        // Leaves binB64 and maskedModes null and epoch 0.
        this(freqs, mask, null, 0);
    }

    public ScanResultMsg(List<FreqScanResult> freqs, boolean mask, List<MasterFreqMode> maskedModes) {
        this(freqs, mask);
        this.maskedModes = maskedModes;
    }

    /**
     * Decoding happens only when the list is missing or empty and binB64 is non-empty; any
     * decoding exception is swallowed, so the method can still return null or an empty list. A
     * successful decode is cached in freqs.
     */
    public List<FreqScanResult> getFreqs() {
        if (freqs == null || freqs.isEmpty()) {
            if (binB64 != null && binB64.length() > 0) {
                try {
                    freqs = ScanResultMsg.fromBinaryFormat(b64.decode(binB64)).freqs;
                } catch (Exception ignored) {
                }

            }
        }
        return freqs;
    }

    public boolean isMask() {
        return mask;
    }

    public List<MasterFreqMode> getMaskedModes() {
        return maskedModes;
    }

    public void setMaskedModes(List<MasterFreqMode> maskedFreqs) {
        this.maskedModes = maskedFreqs;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public String getBinB64() {
        return binB64;
    }

    public void setBinB64(String binB64) {
        this.binB64 = binB64;
    }

    /**
     * Uses the same fields as equals (epoch and binB64 excluded), and may trigger the lazy decode
     * through getFreqs.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.getFreqs());
        hash = 79 * hash + (this.mask ? 1 : 0);
        hash = 79 * hash + Objects.hashCode(this.maskedModes);
        return hash;
    }

    /**
     * Both bounds are inclusive: slice(5700, 5800) keeps 5700 and 5800. The result keeps mask,
     * maskedModes and epoch, but has no binB64.
     */
    public ScanResultMsg slice(double fromMHz, double toMHz){
        return new ScanResultMsg(getFreqs().stream().filter(fr -> {
            return (fr.getFreqMHz() >= fromMHz && fr.getFreqMHz() <= toMHz);
        }).collect(Collectors.toList()), mask, maskedModes, epoch);
    }

    /**
     * Stream.toList gives an unmodifiable list, so the sliced message's frequency list cannot be
     * added to.
     */
    public ScanResultMsg sliceByTypes(Set<SigType> types){
        return new ScanResultMsg(getFreqs().stream().filter(fr -> types.contains(fr.getType())).toList(), mask, maskedModes, epoch);
    }

    /**
     * Requires the exact same class. Epoch and binB64 are ignored, so two scans with equal
     * frequencies but different timestamps are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ScanResultMsg other = (ScanResultMsg) obj;
        if (this.mask != other.mask) {
            return false;
        }
        if (!Objects.equals(this.getFreqs(), other.getFreqs())) {
            return false;
        }
        return Objects.equals(this.maskedModes, other.maskedModes);
    }

    public boolean softEquals(Object obj) {
        return softEquals(obj, 2);
    }

    /**
     * Frequencies are compared pairwise in list order with FreqScanResult.softEquals, so a
     * reordered but otherwise identical list does not match. Unlike equals, this uses instanceof,
     * so subclass instances can match.
     */
    public boolean softEquals(Object obj, int rssiDelta) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ScanResultMsg other)) {
            return false;
        }
        if (this.mask != other.mask) {
            return false;
        }
        if (this.getFreqs().size() == other.getFreqs().size()) {
            for (int i = 0; i < this.getFreqs().size(); i++) {
                FreqScanResult f1 = this.getFreqs().get(i);
                FreqScanResult f2 = other.getFreqs().get(i);
                if (!f1.softEquals(f2, rssiDelta)) return false;
            }
        } else {
            return false;
        }
        return Objects.equals(this.maskedModes, other.maskedModes);
    }

    @Override
    public String toString() {
        return "ScanResultMsg{"
                + "freqs=" + getFreqs()
                + ", mask=" + mask
                + ", maskedModes=" + maskedModes
                + ", epoch=" + epoch + '}';
    }

    /**
     * Shared by getFreqs to turn binB64 into bytes before fromBinaryFormat.
     */
    private static final Base64Decoder b64 = Base64Decoder.RFC4648;

    /**
     * Matches the 255 limit that addFreqBlocks puts on one block's count byte.
     */
    @UavPlus("255")
    private static final int MAX_FREQ_BLOCK_LEN = 255;
    /**
     * getStat counts a frequency in countAnalys when its rssi is at least this level.
     */
    @UavPlus("-100")
    private static final float MIN_LEVEL_ANALYS = -100.0f;

    /**
     * The low 12 bits of a record's first short are its length, so a record is at most 4095 bytes;
     * the top 4 bits carry the BinFormat code.
     */
    @UavPlus("4095")
    private static final int PACK_LEN_MASK = 0xFFF;
    /**
     * Size of the length prefix; readers subtract it from the length to get the bytes that follow.
     */
    @UavPlus("2")
    private static final int PACK_REC_LEN = 2 // 2 байта len
            ;
    @UavPlus("4")
    private static final int PACK_EPOCH_LEN = 4;// 4 байта epoch
    @UavPlus("1")
    private static final int PACK_COUNT_FREQ_BLOCK_LEN = 1;
    /**
     * 7 bytes: length, epoch and block count.
     */
    @UavPlus("PACK_REC_LEN + PACK_EPOCH_LEN + PACK_COUNT_FREQ_BLOCK_LEN")
    private static final int PACK_HEAD_LEN = PACK_REC_LEN + PACK_EPOCH_LEN
            + PACK_COUNT_FREQ_BLOCK_LEN;

    /**
     * One FreqBlock: 2 bytes start frequency, 1 byte step, 1 byte count.
     */
    @UavPlus("4")
    private static final int PACK_FREQ_BLOCK_LEN = 4;
    /**
     * One frequency in LOG_PACK: an rssi byte followed by a type byte.
     */
    @UavPlus("2")
    private static final int PACK_FSR_LEN = 2;
    /**
     * 13 bytes, the smallest record that holds one frequency.
     */
    @UavPlus("PACK_HEAD_LEN + PACK_FREQ_BLOCK_LEN + PACK_FSR_LEN")
    private static final int PACK_MIN_SIZE = PACK_HEAD_LEN + PACK_FREQ_BLOCK_LEN + PACK_FSR_LEN;

    /**
     * Writes the LOG_PACK layout: header, all blocks, then the per-frequency bytes in list order,
     * which unpack walks block by block.
     */
    protected byte[] pack() {
        List<FreqBlock> fbs = getFreqBlocks();
        // E.g. one block of 3 frequencies gives 7 + 4 + 6 = 17 bytes.
        int l = PACK_HEAD_LEN
                + fbs.size() * PACK_FREQ_BLOCK_LEN
                + getFreqs().size() * PACK_FSR_LEN;
        byte[] bytes = new byte[l];
        ByteBuffer b = ByteBuffer.wrap(bytes);
        // The top nibble is 0 (the LOG_PACK code) only while the length stays below 4096.
        b.putShort((short) l);
        b.putInt((int) epoch);
        b.put((byte) fbs.size());

        for (FreqBlock fb : fbs) {
            fb.putToByteBuffer(b);
        }

        for (FreqScanResult pair : getFreqs()) {
            // Rounded to the nearest integer, then narrowed to a byte; unpack reads it back
            // signed.
            byte rssi = (byte) Math.round(pair.getRssi());
            byte code = (byte) pair.getType().ordinal();
            b.put(rssi);
            b.put(code);
        }

        return bytes;
    }

    protected static ScanResultMsg unpack(ByteBuffer b) {
        // Read without masking: fromBinaryFormat sends only records whose top nibble is 0 here.
        int packLen = Short.toUnsignedInt(b.getShort());
        // Checks that the whole record is present before reading anything else.
        if (b.remaining() < packLen - PACK_REC_LEN) {
            throw new IllegalArgumentException("small data in bytebuffer. remain: " + b.remaining()
                    + " needed: " + (packLen - PACK_REC_LEN));
        }
        long epoch = Integer.toUnsignedLong(b.getInt());
        int freqBlockCount = Byte.toUnsignedInt(b.get());

        ArrayList<FreqBlock> freqBlocks = new ArrayList<>();
        for (int i = 0; i < freqBlockCount; i++) {
            FreqBlock fb = FreqBlock.readFromByteBuffer(b);
            freqBlocks.add(fb);
        }

        // A mutable list is needed because the loop below adds through getFreqs; binB64 is null,
        // so no decoding is triggered.
        ScanResultMsg msg = new ScanResultMsg(new ArrayList<>(), false, Collections.EMPTY_LIST, epoch);

        SigType[] types = SigType.values();
        for (FreqBlock fb : freqBlocks) {
            fb.forEachFreq(f -> {
                // Arguments are evaluated left to right, so the rssi byte is read before the type
                // byte, the same order pack writes them.
                msg.getFreqs().add(new FreqScanResult(f, b.get(), true, SigType.getByCode(Byte.toUnsignedInt(b.get()))));
            });
        }
        return msg;
    }

    public static ScanResultMsg unpack(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        return unpack(bb);
    }

    /**
     * The iterator reads lazily: hasNext decodes one record ahead into nextMsg, and next hands it
     * over.
     */
    public static Iterator<ScanResultMsg> parseInputStream(InputStream is) {
        return new Iterator<ScanResultMsg>() {

            DataInputStream dis = new DataInputStream(is);
            ScanResultMsg nextMsg = null;

            @Override
            public boolean hasNext() {
                try {
                    if (nextMsg != null) {
                        return true;
                    }

                    // The top nibble carries the format code: it is masked off the length and
                    // kept in the record for fromBinaryFormat. A zero length ends the stream.
                    int head = Short.toUnsignedInt(dis.readShort());
                    int packLen = head & PACK_LEN_MASK;
                    if (packLen == 0) {
                        return false;
                    }
                    // The buffer is rebuilt with the head at index 0, because fromBinaryFormat
                    // reads the format nibble from byte 0 and the decoders read their own length
                    // field.
                    byte[] bytes = new byte[packLen - PACK_REC_LEN];
                    ByteBuffer b = ByteBuffer.allocate(packLen);
                    b.putShort((short) head);
                    // Iteration stops when the stream ends before the record is complete, or on
                    // any IOException.
                    dis.readFully(bytes);
                    b.put(bytes);
                    // Resets the position to 0 so decoding starts at the head.
                    b.flip();
                    // If decoding fails, the buffer state and a hex dump are printed and hasNext
                    // returns false. The record's bytes are already consumed, so a later call
                    // continues with the following record.
                    try {
                        nextMsg = fromBinaryFormat(b);
                        return true;
                    } catch (Exception e) {
                        System.out.println("bb error: " + e.getMessage());
                        System.out.println("bb pos: " + b.position());
                        System.out.println("bb limit: " + b.limit());
                        System.out.println("bb remain: " + b.remaining());
                        System.out.println("bb cap: " + b.capacity());
                        System.out.println("bb array:");
                        System.out.println(Util.toHexDump(b.array()));
                    }
                } catch (IOException e) {
                }
                return false;
            }

            @Override
            public ScanResultMsg next() {
                // Returns null instead of throwing when no record is left.
                if (nextMsg == null) {
                    if (!hasNext()) {
                        return null;
                    }
                }
                ScanResultMsg r = nextMsg;
                nextMsg = null;
                return r;
            }
        };

    }

    /**
     * Uses no instance state; it collects messages until hasNext first returns false.
     */
    public List<ScanResultMsg> parseToList(InputStream is) {
        Iterator<ScanResultMsg> iterator = ScanResultMsg.parseInputStream(is);
        List<ScanResultMsg> ret = new ArrayList<>();
        while (iterator.hasNext()) {
            ret.add(iterator.next());
        }
        return ret;
    }

    /**
     * A run of count frequencies starting at freqMHz and spaced stepMHz apart.
     */
    protected static record FreqBlock(int freqMHz, int stepMHz, int count) {

        protected FreqBlock(int freqMHz, int stepMHz, int count) {
            this.freqMHz = freqMHz;
            this.stepMHz = stepMHz;
            this.count = count;
        }

        public int count() {
            return count;
        }

        public int freqMHz() {
            return freqMHz;
        }

        public int stepMHz() {
            return stepMHz;
        }

        public void forEachFreq(BiConsumer<Integer, Float> act) {
            for (int i = 0; i < count; i++) {
                // E.g. (5800, 10, 3) yields 5800, 5810 and 5820 with indexes 0 to 2.
                act.accept(i, (float) (freqMHz + stepMHz * i));
            }
        }

        /**
         * The one-argument lambdas in unpack and fromShortBinPack resolve to this overload.
         */
        public void forEachFreq(Consumer<Float> act) {
            forEachFreq((i, f) -> {
                act.accept(f);
            });
        }

        public void putToByteBuffer(ByteBuffer b) {
            // Freq is truncated to 16 bits, step and count to 8 bits each.
            b.putShort((short) freqMHz);
            b.put((byte) stepMHz);
            b.put((byte) count);
        }

        public static FreqBlock readFromByteBuffer(ByteBuffer b) {
            // Read unsigned, so freq is in 0..65535 and step and count are in 0..255.
            return new FreqBlock(Short.toUnsignedInt(b.getShort()),
                    Byte.toUnsignedInt(b.get()), Byte.toUnsignedInt(b.get()));
        }

    }

    protected List<FreqBlock> getFreqBlocks() {
        // 255 is the largest step that fits LOG_PACK's step byte.
        return getFreqBlocks(255);
    }

    /**
     * Groups the frequencies, in list order, into arithmetic runs. E.g. with 5800, 5810, 5820,
     * 5900 the second value fixes the step at 10, 5820 matches 5800 + 10*2, and 5900 does not, so
     * the blocks are (5800,10,3) and (5900,0,1). A gap larger than maxFreqStepMHz closes a
     * one-member run with step 0.
     */
    protected List<FreqBlock> getFreqBlocks(int maxFreqStepMHz) {
        List<FreqBlock> ret = new ArrayList<>();

        // freq 0 marks that no run is open, so a frequency that truncates to 0 starts a run rather
        // than joining one.
        int freq = 0;
        int step = 0;
        int count = 0;

        for (FreqScanResult fr : getFreqs()) {
            // Fractional MHz is dropped, e.g. 5800.7 becomes 5800.
            int f = (int) fr.getFreqMHz();
            if (freq != 0) {
                // The open run has a single member, so this frequency sets the step.
                if (step == 0) {
                    step = f - freq;
                    if (step <= maxFreqStepMHz) {
                        //далее шаги должны совпадать
                        //но возможны перепрыгивания через группы
                        count = 2;
                        continue;
                    }
                    //добавить одинокую фр, повторно ее проверить
                    addFreqBlocks(freq, 0, 1, fb -> ret.add(fb));
                } else if (step * count + freq != f) {
                    //записать бл. далее создать снова
                    addFreqBlocks(freq, step, count, fb -> ret.add(fb));
                } else {
                    //увеличить count
                    count++;
                    continue;
                }
                // A run was just emitted; the current frequency starts a new one below.
                step = 0;
            }
            freq = f;
            count = 1;
        }
        // Flushes the last run; with no frequencies, count is 0 and nothing is added.
        addFreqBlocks(freq, step, count, fb -> ret.add(fb));
        return ret;
    }

    /**
     * Splits long runs to fit the count byte, e.g. 600 frequencies from 1000 with step 2 become
     * (1000,2,255), (1510,2,255) and (2020,2,90).
     */
    protected void addFreqBlocks(int freqMHz, int stepMHz, int count, Consumer<FreqBlock> c) {
        while (count > 255) {
            c.accept(new FreqBlock(freqMHz, stepMHz, 255));
            count -= 255;
            freqMHz += stepMHz * 255;
        }
        if (count > 0) {
            c.accept(new FreqBlock(freqMHz, stepMHz, count));
        }
    }

    /**
     * Totals whose meaning depends on the producer: getStat counts frequencies,
     * getStatPerScanCalcer counts scans.
     */
    public static class Stat {

        /**
         * Counts per signal type.
         */
        public Map<SigType, Integer> countBySigType = new HashMap<>();
        /**
         * Every type seen.
         */
        public Set<SigType> types = new HashSet<>();
        /**
         * Number of entries with type FPV or DIG.
         */
        public int countWithDrones = 0;
        /**
         * Number of frequencies (getStat) or scans (per-scan calcer).
         */
        public int count = 0;
        /**
         * Number of entries at or above MIN_LEVEL_ANALYS.
         */
        public int countAnalys = 0;

        public Stat() {
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder();
            countBySigType.forEach((k, v) -> {
                ret.append(k.name() + " " + v + "\n");
            });
            ret.append("WITH_DRONES " + countWithDrones + "\n");
            ret.append("COUNT_ANALYS " + countAnalys + "\n");
            ret.append("COUNT " + count + "\n");
            return ret.toString();
        }

        /**
         * Adds the other stat's totals to this one; types is extended from the other's count map
         * keys, not from its types set.
         */
        public void add(Stat other) {
            other.countBySigType.forEach((k, v) -> {
                int c = countBySigType.getOrDefault(k, 0);
                countBySigType.put(k, c + v);
                types.add(k);
            });
            countWithDrones += other.countWithDrones;
            count += other.count;
            countAnalys += other.countAnalys;
        }

    }

    /**
     * E.g. two FPV frequencies at -90 and -110 and one NONE at -60 give FPV 2, NONE 1,
     * countWithDrones 2, countAnalys 2 and count 3.
     */
    public Stat getStat() {
        Stat s = new Stat();
        s.count = getFreqs().size();
        for (FreqScanResult fr : getFreqs()) {
            final SigType t = fr.getType();
            s.types.add(t);
            Map<SigType, Integer> m = s.countBySigType;
            if (m.containsKey(t)) {
                m.put(t, m.get(t) + 1);
            } else {
                m.put(t, 1);
            }
            if (t == SigType.FPV || t == SigType.DIG) {
                s.countWithDrones++;
            }
            if (fr.getRssi() >= MIN_LEVEL_ANALYS) {
                s.countAnalys++;
            }
        }
        return s;
    }

    /**
     * Drains the iterator; each scan adds at most one to each type count.
     */
    public static Stat getStatPerScan(Iterator<ScanResultMsg> scans) {
        Stat s = new Stat();
        Consumer<ScanResultMsg> stats = getStatPerScanCalcer(s);
        while (scans.hasNext()) {
            stats.accept(scans.next());
        }
        return s;
    }

    /**
     * Adds per-frequency totals, so count ends as the number of frequencies across all messages.
     */
    public static Consumer<ScanResultMsg> getStatCalcer(Stat s) {
        return m -> {
            Stat m2 = m.getStat();
            s.add(m2);
        };
    }

    /**
     * Counts scans rather than frequencies: each type, drone presence and analysed level is
     * counted at most once per scan.
     */
    public static Consumer<ScanResultMsg> getStatPerScanCalcer(Stat s) {
        return m -> {
            s.count++;
            Stat m2 = m.getStat();
            Map<SigType, Integer> m3 = s.countBySigType;
            for (SigType t : m2.types) {
                s.types.add(t);
                if (m3.containsKey(t)) {
                    m3.put(t, m3.get(t) + 1);
                } else {
                    m3.put(t, 1);
                }
            }
            if (m2.countWithDrones > 0) {
                s.countWithDrones++;
            }
            if (m2.countAnalys > 0) {
                s.countAnalys++;
            }
        };
    }

    //байты на уровни плюс один байт заголовка
    protected static int countBytesForFsr(int fsrCount, int bitsPerFsr) {
        // E.g. 5 frequencies at 2 bits are 10 bits, so 2 bytes plus the header makes 3; a count of
        // 0 still gives 1.
        int bits = fsrCount * bitsPerFsr;
        int bytes = bits / 8;
        if (bits % 8 != 0) {
            bytes++;
        }
        bytes++;
        return bytes;
    }

    //группа обрывается при смене типа, шаге частоты больше maxFreqStep
    //или уровне, не помещающемся в bitsPerLevel бит
    protected static int countFsrForBitByLevel(List<FreqScanResult> freqs,
            int startIdx, int maxFSC, int bitsPerLevel, float maxFreqStep) {
        int fsc = 0;
        // When startIdx is past the end, the loop does not run and 0 is returned.
        SigType sigType = startIdx < freqs.size() ? freqs.get(startIdx).getType() : SigType.NONE;
        for (int i = startIdx; i < freqs.size() && fsc < maxFSC; i++) {
            FreqScanResult fr = freqs.get(i);
            if (fr.getType() != sigType) {
                break;
            }
            // The step is measured against the previous entry, not against the group start.
            if (i != startIdx && !(fr.getFreqMHz() - freqs.get(i - 1).getFreqMHz() <= maxFreqStep)) {
                break;
            }
            // An rssi below -105 passes here and is clamped to -105 when written; one above -74
            // is checked as -74, the value it is written as.
            if (!(Math.min(fr.getRssi(), -74) + 105 < (1 << bitsPerLevel))) {
                break;
            }
            fsc++;
        }
        return fsc;
    }

    /**
     * Maps a frequency's index in the whole list to how many frequencies its block still holds
     * from there. E.g. blocks of 10 and 5 with idx 12 give 12 − 10 = 2, so 3 remain; past the last
     * block, 0 is returned.
     */
    private static int freqsLeftInBlock(List<FreqBlock> fbs, int idx) {
        for (FreqBlock fb : fbs) {
            if (idx < fb.count()) {
                return fb.count() - idx;
            }
            idx -= fb.count();
        }
        return 0;
    }

    protected double densityBytesForTwoBitPerLevel(int countFsr) {
        // Integer division happens first: 8 gives 8 / (2 + 2.0) = 2.0.
        return countFsr / (countFsr / 4 + 2.0);
    }

    protected double densityBytesForFourBitPerLevel(int countFsr) {
        // E.g. 8 gives 8 / (4 + 2.0) ≈ 1.33.
        return countFsr / (countFsr / 2 + 2.0);
    }

    /**
     * Writes the BIN_PACK layout: a count/format byte, 3 bytes per block, then level groups, each
     * with a header byte followed by packed levels. fromBinPack reads these groups block by block.
     */
    protected byte[] binPack(boolean typesOnly) throws IllegalArgumentException {
        ScanResultMsg msg = this;
        if (typesOnly) {
            // With typesOnly, only frequencies whose type is in SigType.detectTypes() are encoded.
            msg = sliceByTypes(SigType.detectTypes());
        }
        // The step code has 3 bits, so runs are limited to 16 MHz steps.
        List<FreqBlock> fBlocks = msg.getFreqBlocks(16);
        int countFB = fBlocks.size();
        // The count shares the first byte with the flag and format nibble, leaving 3 bits.
        if (countFB > 7) {
            throw new IllegalArgumentException("freq blocks count > 7: " + countFB);
        }
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        // Low 3 bits hold the block count, bit 3 the typesOnly flag, and the top nibble format
        // code 1.
        ret.write(countFB
                | (BinFormat.BIN_PACK.getCode() << 4)
                | (typesOnly ? 0b00001000 : 0));
        for (FreqBlock fb : fBlocks) {
            // A one-frequency block has step 0, which is even and passes.
            if (fb.stepMHz % 2 != 0 || fb.stepMHz > 16) {
                throw new IllegalArgumentException("freq block step is not even or > 16: " + fb.stepMHz);
            }
            //fbstep кодируется 3 битами, что дает значения от 2 до 16 шаг 2
            int fbstep = (fb.stepMHz / 2 - 1);
            // Step 0 becomes −1 and is clamped to 0, which reads back as 2 MHz; the block holds
            // one frequency, so the step is never applied.
            fbstep = fbstep < 0 ? 0 : fbstep;
            //первый байт частота младщие 8 бит
            ret.write(fb.freqMHz & 0xFF);
            //второй байт старшие 8 бит 5 бит(3-7) частоты и 3 бита дельты
            //деление на 2, вычитание 1 и выравнивание на 0 на стороне записи
            ret.write(fbstep | ((fb.freqMHz & 0x1F00) >> 5));
            // The frequency uses 13 bits, so values up to 8191 fit. E.g. 5800 (0x16A8) with step
            // 10 is written as 0xA8 and then 0xB0 | 4 = 0xB4.
            ret.write(fb.count());
        }

        final List<FreqScanResult> freqs = msg.getFreqs();

        //для кодов 0-3: бит на уровень и макс. количество частот в группе
        int[] CODE_BITS_PER_LEVEL = {2, 4, 2, 4};
        // These codes only steer the search; a written header records just the bit width and the
        // count.
        int[] CODE_BITFS_COUNT = {32, 32, 4, 2};
        // i advances only when groups are written, so each pass plans and writes up to three
        // consecutive groups.
        for (int i = 0; i < freqs.size();) {
            float[][][] dens = new float[4][4][4];
            int[] lfsrCount = new int[3];
            int[] fsrCount = new int[3];
            int[] bitCodes = new int[3];
            float maxDens = 0;
            //перебор комбинаций типов
            for (int c0 = 0; c0 < 4; c0++) {
                for (int c1 = 0; c1 < 4; c1++) {
                    for (int c2 = 0; c2 < 4; c2++) {
                        int[] lbitCodes = {c0, c1, c2};
                        int bytes = 0;
                        //расчет count и общего количества байт для данной комбинации
                        int offset = 0;
                        for (int j = 0; j < 3; j++) {
                            int bitsPerLevel = CODE_BITS_PER_LEVEL[lbitCodes[j]];
                            int maxFSRC = CODE_BITFS_COUNT[lbitCodes[j]];
                            // The range check is passed bitsPerLevel + 1 because the stored level
                            // is (rssi + 105) / 2. With 2 bits the rssi must be below -97; with 4
                            // bits any rssi fits, since levels above -74 are written as -74.
                            // A group never runs past the end of its frequency block.
                            int count = countFsrForBitByLevel(freqs, i + offset,
                                    Math.min(maxFSRC, freqsLeftInBlock(fBlocks, i + offset)), bitsPerLevel + 1, 16.0f);
                            lfsrCount[j] = count;
                            offset += count;
                            bytes += countBytesForFsr(count, bitsPerLevel);
                        }
                        //смотрим комбинацию c0, c1, c2
                        //sum сигналов в байтах
                        dens[c0][c1][c2] = Arrays.stream(lfsrCount).sum() * 1.0f / bytes;
                        //если плотность больше запоминаем комбинацию
                        if (maxDens < dens[c0][c1][c2]) {
                            // The comparison is strict, so ties keep the first combination in loop
                            // order. E.g. 40 same-type levels below -97 in one block: code 0 takes
                            // 32 (9 bytes), the next code 0 takes 8 (3 bytes), and the third group
                            // takes 0 (1 byte), giving 40/13 ≈ 3.08.
                            System.arraycopy(lbitCodes, 0, bitCodes, 0, 3);
                            System.arraycopy(lfsrCount, 0, fsrCount, 0, 3);
                            maxDens = dens[c0][c1][c2];
                        }
                    }
                }
            }
            //записываем блоки
            for (int k = 0; k < 3; k++) {
                // Empty groups write no header at all.
                if (fsrCount[k] == 0) {
                    continue;
                }
                // Every member of the group shares the first member's type, because
                // countFsrForBitByLevel stops at a type change.
                SigType st = freqs.get(i).getType();
                // The header has only 2 bits for the type.
                if (st.getCode() > 3) {
                    System.err.println("WARNING: change sigType " + st.name() + " to NONE");
                    st = SigType.NONE;
                }
                int binForFsr = CODE_BITS_PER_LEVEL[bitCodes[k]];
                //бит 5 заголовка: 0 - 2 бита на уровень, 1 - 4 бита
                int bitCode = binForFsr == 2 ? 0 : 0b00100000;
                // E.g. type code 1, 4-bit levels and 5 frequencies give 0b01_1_00100 = 0x64; the
                // low 5 bits store count − 1, so 1 to 32.
                byte head = (byte) (st.getCode() << 6 | bitCode | (fsrCount[k] - 1));
                ret.write(head);
                // 4 levels per byte at 2 bits, 2 at 4 bits; the first level goes into the highest
                // bits.
                int fsrPerByte = 8 / binForFsr;
                int add = 0;
                for (int j = 0; j < fsrCount[k]; j++) {
                    FreqScanResult f = freqs.get(i + j);
                    // The cast truncates toward zero, e.g. -90.6 becomes -90.
                    int rssi = (int) f.getRssi();
                    rssi = rssi < -105 ? -105 : rssi;
                    rssi = rssi > -74 ? -74 : rssi;
                    if (binForFsr == 2) {
                        // E.g. -100 gives 5 / 2 = 2, which decodes as 2*2 − 105 = -101.
                        rssi = (rssi + 105) / 2;
                        rssi &= 0b0011;
                        rssi = rssi << (6 - (j % 4) * 2);
                        add |= rssi;
                    } else {
                        // E.g. -90 gives 15 / 2 = 7, which decodes as -91; -74 gives the top level
                        // 15.
                        rssi = (rssi + 105) / 2;
                        rssi &= 0b00001111;
                        rssi = rssi << (4 - (j % 2) * 4);
                        add |= rssi;
                    }

                    //0 0 2
                    //1 0 4
                    //2 1 2
                    //3 1 4
                    if (j % fsrPerByte == fsrPerByte - 1) {
                        ret.write(add);
                        add = 0;
                    }
                }
                // Flushes a partly filled last byte; its unused low bits stay 0.
                if (fsrCount[k] % fsrPerByte != 0) {
                    ret.write(add);
                }
                // Moves past the written group so the next group's type is taken from its own
                // first frequency.
                i += fsrCount[k];
            }
        }

        return ret.toByteArray();
    }

    /**
     * The code is stored in the top nibble of a record's first byte.
     */
    public enum BinFormat {
        LOG_PACK(0),
        BIN_PACK(1),
        SHORT_LOG_PACK(2);

        int code;

        BinFormat(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for unknown codes; fromBinaryFormat turns that into an exception.
         */
        public static BinFormat getByCode(int code) {
            for (BinFormat f : BinFormat.values()) {
                if (f.code == code) {
                    return f;
                }
            }
            return null;
        }
    }

    /**
     * For BIN_PACK, typesOnly is true only when the first parameter is Boolean true.
     * SHORT_LOG_PACK has no encoder here and throws.
     */
    public byte[] toBinaryFormat(BinFormat binFormat, Object... params) throws IllegalArgumentException {
        return switch(binFormat){
            case LOG_PACK: yield pack();
            case BIN_PACK: yield binPack(params.length > 0 && params[0] instanceof Boolean b && b);
            case SHORT_LOG_PACK: throw new IllegalArgumentException();
        };
    }

    protected static ScanResultMsg fromBinPack(ByteBuffer b) throws IllegalArgumentException {
        // Consumes the format byte; the typesOnly bit and format nibble are not used when
        // decoding.
        int countFB = Byte.toUnsignedInt(b.get()) & 0b00000111;
        ArrayList<FreqBlock> fBlocks = new ArrayList<>();
        for (int i = 0; i < countFB; i++) {
            int freqMHz = Byte.toUnsignedInt(b.get());
            int freqDelta = Byte.toUnsignedInt(b.get());
            // Bits 3–7 of the second byte are frequency bits 8–12, e.g. 0xA8 | (0xB0 << 5) = 5800.
            freqMHz = freqMHz | (freqDelta & 0xF8) << 5;
            // The 3-bit code maps 0..7 to a step of 2..16 MHz.
            freqDelta = ((freqDelta & 0b00000111) + 1) * 2;
            int fsc = Byte.toUnsignedInt(b.get());
            fBlocks.add(new FreqBlock(freqMHz, freqDelta, fsc));
        }
        ArrayList<FreqScanResult> fsrs = new ArrayList<>();
        for (FreqBlock fb : fBlocks) {
            int freqMHz = fb.freqMHz;
            int stepMHz = fb.stepMHz;
            int fsc = fb.count;
            // Reads groups until the block's count is used up; the encoder never lets a group span
            // two blocks.
            while (fsc > 0) {
                int code = Byte.toUnsignedInt(b.get());
                SigType st = SigType.getByCode(code >> 6);
                int bitCode = (code & 0b00100000) >> 5;
                //subFsc = 1..32
                int subFsc = (code & 0b00011111) + 1;
                // bitCode 0 means 2 bits per level, 1 means 4.
                int bitsPerLevel = (bitCode * 2) + 2;
                int bitsForFSC = subFsc * bitsPerLevel;
                // Rounds up, e.g. 5 levels at 2 bits are 10 bits, which take 2 bytes.
                int bytesPerFSC = bitsForFSC / 8 + (bitsForFSC % 8 == 0 ? 0 : 1);
                int fscCounter = 0;
                for (int i = 0; i < bytesPerFSC; i++) {
                    int byteCounter = 0;
                    int l = Byte.toUnsignedInt(b.get());
                    while (byteCounter < 4 - bitCode * 2 && fscCounter < subFsc) {
                        // The mask is 0xC0 for 2-bit and 0xF0 for 4-bit levels, shifted down by 6
                        // or 4; e.g. 0b10011100 at 2 bits yields 2, 1, 3, 0.
                        int rssi = (l & (0b11000000 + 0b00110000 * bitCode)) >> (8 - bitsPerLevel);
                        // Level 0 maps to -105 and level 15 to -75.
                        rssi = rssi * 2 - 105;
                        fsrs.add(new FreqScanResult(freqMHz, rssi, true, st));
                        l = (l << bitsPerLevel) & 0xff;
                        byteCounter++;
                        fscCounter++;
                        // freqMHz keeps advancing across groups within a block.
                        freqMHz += stepMHz;
                    }
                }

                fsc -= subFsc;
            }
        }
        // BIN_PACK has no epoch, so the result has epoch 0 and mask false.
        return new ScanResultMsg(fsrs, false, Collections.EMPTY_LIST);
    }

    /**
     * Same header and blocks as LOG_PACK, but each frequency uses one byte: the high nibble is the
     * type code and the low nibble the level.
     */
    protected static ScanResultMsg fromShortBinPack(ByteBuffer b) throws IllegalArgumentException {
        int packLen = Short.toUnsignedInt(b.getShort());
        // Drops the format nibble, e.g. head 0x2011 gives length 17.
        packLen &= PACK_LEN_MASK;
        if (b.remaining() < packLen - PACK_REC_LEN) {
            throw new IllegalArgumentException("small data in bytebuffer. remain: " + b.remaining()
                    + " needed: " + (packLen - PACK_REC_LEN));
        }
        long epoch = Integer.toUnsignedLong(b.getInt());
        int freqBlockCount = Byte.toUnsignedInt(b.get());

        ArrayList<FreqBlock> freqBlocks = new ArrayList<>();
        for (int i = 0; i < freqBlockCount; i++) {
            FreqBlock fb = FreqBlock.readFromByteBuffer(b);
            freqBlocks.add(fb);
        }

        ScanResultMsg msg = new ScanResultMsg(new ArrayList<>(), false, Collections.EMPTY_LIST, epoch);

        for (FreqBlock fb : freqBlocks) {
            fb.forEachFreq(f -> {
                int code = Byte.toUnsignedInt(b.get());
                // E.g. 0x37 gives type code 3 and level 7, which is -91.
                msg.getFreqs().add(new FreqScanResult(f, (code & 0x0F) * 2 - 105f, true, SigType.getByCode((code >> 4) & 0x0F)));
            });
        }
        return msg;
    }

    public static ScanResultMsg fromBinaryFormat(ByteBuffer b) throws IllegalArgumentException {
        // Uses absolute index 0, not the buffer position, so the record must start at index 0; the
        // decoders then read from the current position.
        int code = (Byte.toUnsignedInt(b.get(0)) & 0xF0) >> 4;
        BinFormat format = BinFormat.getByCode(code);
        if (format == null) {
            throw new IllegalArgumentException("Unknown bin format code: "+code);
        }
        return switch(format){
            case LOG_PACK: yield unpack(b);
            case BIN_PACK: yield fromBinPack(b);
            case SHORT_LOG_PACK: yield fromShortBinPack(b);
        };
    }

    public static ScanResultMsg fromBinaryFormat(byte[] data) throws IllegalArgumentException {
        ByteBuffer bb = ByteBuffer.wrap(data);
        return fromBinaryFormat(bb);
    }

}
