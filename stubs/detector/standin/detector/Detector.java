package standin.detector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import ru.ixsatia.uavconfdetector.utils.JsonBraceCounter;
import ru.ixsatia.uavconfdetpojo.EwOutputState;
import ru.ixsatia.uavconfdetpojo.EwState;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.StateRange;
import ru.ixsatia.uavconfdetpojo.msg.*;
import ru.ixsatia.uavconfdetpojo.msg.firm.StartFlashing;
import ru.ixsatia.uavconfdetpojo.msg.firm.VersMsg;
import ru.ixsatia.uavconfdetpojo.msg.firm.WriteFlashMsg;

/**
 * A plain stand-in for the radio drone detector device the app talks to (test scope only). It
 * speaks the app's JSON protocol over a pair of streams, so it plugs into whatever carries the
 * bytes (Robolectric's USB connection or Bluetooth socket shadows): requests arrive as compact JSON
 * objects with no delimiter and are cut with the app's own {@link JsonBraceCounter} and parsed with
 * {@link Msg#parseMsg}; answers are the project's message classes written as compact JSON, one
 * object per line, ASCII only (non-ASCII as {@code \\uXXXX}, a quote inside a string as
 * {@code \\u0022}, since the app's brace counter does not know escapes).
 * <p>
 * Behaviour: a GET_x answers the current x (FAIL when it has none), a write stores the fields it
 * carries (a CONFIG keeps proto, versions and md5Serial) and answers OK with respOn; SCAN on/off
 * streams SCAN_RESULT frames every periodMs (with FINE_RESULT when FINE_MODE is active and the
 * scenario has fine frames); nothing is streamed on a new link until SCAN on, so a GET_STATE probe
 * gets STATE first. SET_MASK answers MASK_RESULT, pauses the frames for maskMs, then frames carry
 * mask and maskedModes; ADD_BLOCK_FREQS marks those bins (and fine results nearest them) BLOCK
 * until CLEAR_BLOCK_FREQS; AI_MODE on
 * streams AI_DATA over its range; SDR_MODE answers one SDR_DATA; the log (the scenario's records,
 * then a streamed frame each 10 s) answers
 * GET_LOG_SIZE/GET_LOG_RECORD (empty b64Record past the end) and CLEAR_LOG; WRITE_EXT_MEM chunks
 * are kept by address, APPLY_EXT_MEM marks them applied; SWITCH_EW_OUTPUT sets that output's
 * state. TO_BOOTLOAD puts a block into its bootloader (STATE.bootload, no streaming, only
 * GET_STATE, GET_VERS, flashing and TO_APP are served); START_FLASHING{md5}, WRITE_FLASH blocks and
 * END_FLASHING check the MD5 of the image written (each block deciphered with the scenario's
 * firmwareKey as {@code uavenc.Enc} enciphers it: byte i of block n XOR key[(i+n)%256]; no key:
 * the blocks as sent): OK leaves the bootloader with the fwVers the scenario gives for that MD5,
 * FAIL stays; a block past flashSize gets FAIL. A request the proto does not carry, or that it does not
 * know, gets FAIL with respOn. A request with a deviceId is served by that block and answered with
 * the same deviceId; a deviceId beyond the sub-modules gets no answer.
 * <p>
 * Scenario file (JSON, every key optional, see {@link Scenario}):
 * <pre>
 * { "proto": "A8",                           // Proto name; defaults come from Defaults.getDefaultsMsg(proto)
 *   "messages": { "CONFIG": {"hwVers":"8.1","fwVers":"8.1","bootVers":"8.1","md5Serial":"…",
 *                            "ranges":["A8_STD_2400","A8_EXT_5800"]},
 *                 "AI_PRIOR": {"aiPrior":"CITY"}, "FINE_MODE": {"active":true},
 *                 "SIG_TYPES": {"types":["FPV","DIG","WIFI"]}, "BLUETOOTH_MAC": {"mac":"…"},
 *                 "EW_HARDWARE": {…}, "EW_OUTPUT_STATES": {…}, "CONFIG_EW": {…},
 *                 "EPOCH": {"epoch":1700000000,"zone":3}, … },   // EPOCH: the device clock at start
 *                                            // type name → fields laid over that message
 *   "state": {"battLvl":80, "battVoltage":3.9, "temperature":30, "overflow":["R8_5800"]},
 *   "subModules": [ {"hwVers":"…","bootVers":"…","fwVers":"…"} ],   // deviceId 1, 2, …
 *   "bootload": false,                       // start in the bootloader
 *   "periodMs": 500, "maskMs": 2000,
 *   "noiseRssi": -104,                       // fills every bin of the CONFIG ranges; null: signals only
 *   "frames": [ [ {"freqMHz":5760,"rssi":-80,"type":"FPV","widthMHz":20,"visible":true}, … ], … ],
 *   "fineFrames": [ [ {"freqMHz":5761.5,"rssi":-79,"type":"FPV"} ], … ],
 *   "log": [ [ …signals… ], … ],             // stored log records, 10 s apart, oldest first
 *   "firmwares": { "&lt;md5 hex&gt;": "8.2" },      // fwVers after flashing an image with that MD5
 *   "firmwareKey": "&lt;base64 of 256 bytes&gt;", "flashSize": 65536,
 *   "fail": ["CONFIG"] }                     // request types answered with FAIL
 * </pre>
 * Frames are sent in turn and repeat; a signal lands on the nearest bin (or every bin in its width)
 * of the enabled ranges and is dropped outside them.
 */
public class Detector implements AutoCloseable {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** GET_x → x, from the protocol's own request table. */
    private static final Map<MsgType, MsgType> ANSWER_OF = new EnumMap<>(MsgType.class);
    private static final Set<MsgType> READ_ONLY = EnumSet.of(MsgType.STATE, MsgType.STATE_A7, MsgType.VERS,
            MsgType.EW_HARDWARE, MsgType.EW_OUTPUT_STATES, MsgType.BLUETOOTH_MAC, MsgType.LOG_SIZE, MsgType.PULT_STATE);
    private static final Set<MsgType> BOOT = EnumSet.of(MsgType.GET_STATE, MsgType.GET_VERS, MsgType.TO_BOOTLOAD,
            MsgType.TO_APP, MsgType.START_FLASHING, MsgType.WRITE_FLASH, MsgType.END_FLASHING);

    static {
        for (MsgType t : MsgType.values()) {
            if (t.getRequestMsg() != null) ANSWER_OF.put(t.getRequestMsg().getType(), t);
        }
        ANSWER_OF.put(MsgType.GET_RF_POWER, MsgType.RF_POWER);
        ANSWER_OF.put(MsgType.GET_FB_STATE, MsgType.FB_STATE);
    }

    /** One block of the device: the main one (deviceId 0 or none) or a sub-module. */
    private static class Block {
        String hwVers, bootVers, fwVers;
        boolean bootload;
        String md5;
        ByteArrayOutputStream flash;
        int flashBlocks;
        byte[] flashed;
    }

    private final Scenario sc;
    private final Proto proto;
    private final Map<MsgType, Msg> current = new EnumMap<>(MsgType.class);
    private final List<Block> blocks = new ArrayList<>();
    private final List<Msg> requests = new CopyOnWriteArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final TreeMap<Long, byte[]> extMem = new TreeMap<>();
    private final List<float[]> blocked = new ArrayList<>();
    private final ScheduledExecutorService exec;
    private boolean extMemApplied, scanning, aiMode, mask;
    private float aiMin, aiMax, aiFreq;
    private long epochOffset, maskUntil, loggedEpoch;
    private int frameNo, aiCnt;
    private volatile boolean mute;
    private InputStream in;
    private OutputStream out;

    public Detector(Path scenarioFile) throws IOException {
        this(Scenario.load(scenarioFile));
    }

    public Detector(Scenario scenario) {
        sc = scenario;
        proto = sc.proto;
        for (Msg m : Defaults.getDefaultsMsg(proto)) current.put(m.getType(), m);
        if (proto.supported(MsgType.SIG_TYPES))
            current.put(MsgType.SIG_TYPES, new SigTypesMsg(new ArrayList<>(proto.getSigTypes().stream().sorted().toList())));
        if (proto.supported(MsgType.EPOCH)) current.put(MsgType.EPOCH, new EpochMsg());
        if (proto.supported(MsgType.CONFIG_EW)) { // EW control with no outputs and no targets until the scenario gives them
            current.put(MsgType.EW_HARDWARE, new EwHardwareMsg(new ArrayList<>()));
            current.put(MsgType.EW_OUTPUT_STATES, new EwOutputStatesMsg(new ArrayList<>()));
            current.put(MsgType.CONFIG_EW, new ConfigEwMsg(new ArrayList<>()));
        }
        if (proto.supported(MsgType.RF_POWER)) current.put(MsgType.RF_POWER, new RfPowerMsg(true));
        if (proto.supported(MsgType.DET_SIGNALS)) current.put(MsgType.DET_SIGNALS, new DetSignalsMsg(false));
        if (proto.supported(MsgType.BLUETOOTH_MAC)) current.put(MsgType.BLUETOOTH_MAC, new BluetoothMacMsg("02:00:00:00:00:01"));
        sc.messages.forEach((name, fields) -> {
            MsgType t = MsgType.valueOf(name);
            JsonObject o = fields.deepCopy();
            o.addProperty("type", name);
            current.put(t, overlay(current.get(t), o, t));
        });
        if (current.get(MsgType.EPOCH) instanceof EpochMsg e && e.getEpoch() != 0) epochOffset = e.getEpoch() - System.currentTimeMillis() / 1000;
        ConfigMsg cfg = (ConfigMsg) current.get(MsgType.CONFIG);
        Block main = new Block();
        main.hwVers = cfg.getHwVers();
        main.bootVers = cfg.getBootVers();
        main.fwVers = cfg.getFwVers();
        main.bootload = sc.bootload;
        blocks.add(main);
        for (Scenario.Vers v : sc.subModules) {
            Block b = new Block();
            b.hwVers = v.hwVers;
            b.bootVers = v.bootVers;
            b.fwVers = v.fwVers;
            blocks.add(b);
        }
        long start = now() - 10L * sc.log.size();
        for (int i = 0; i < sc.log.size(); i++) log(new ScanResultMsg(spectrum(sc.log.get(i)), false, null, start + 10L * i));
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "detector");
            t.setDaemon(true);
            return t;
        });
        exec.scheduleAtFixedRate(this::tick, sc.periodMs, sc.periodMs, TimeUnit.MILLISECONDS);
    }

    /** Connects a link: reads requests from fromApp, writes answers to toApp. Streaming waits for SCAN on. */
    public synchronized void attach(InputStream fromApp, OutputStream toApp) {
        disconnect();
        in = fromApp;
        out = toApp;
        Thread reader = new Thread(() -> readLoop(fromApp), "detector-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Drops the link as an unplugged device would: closes both streams and stops streaming. */
    public synchronized void disconnect() {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
        in = null;
        out = null;
        scanning = false;
        aiMode = false;
    }

    /** The host closed its port but the link stays (a USB CDC device sees DTR drop): streaming stops. */
    public synchronized void portClosed() {
        scanning = false;
        aiMode = false;
    }

    @Override
    public void close() {
        disconnect();
        exec.shutdownNow();
    }

    /** A muted detector reads and logs requests but never answers nor streams. */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    private void readLoop(InputStream is) {
        JsonBraceCounter jbc = new JsonBraceCounter();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
            for (int n; (n = is.read(chunk)) >= 0; ) {
                buf.write(chunk, 0, n);
                var bounds = jbc.write(Arrays.copyOf(chunk, n));
                if (bounds.isEmpty()) continue;
                byte[] all = buf.toByteArray();
                for (var b : bounds) {
                    String json = new String(all, b.getKey(), b.getValue() - b.getKey() + 1, StandardCharsets.UTF_8);
                    exec.execute(() -> handle(json));
                }
                int cut = bounds.get(bounds.size() - 1).getValue() + 1;
                buf.reset();
                buf.write(all, cut, all.length - cut);
                jbc.removeByResult(bounds);
            }
        } catch (IOException | RejectedExecutionException ignored) { // rejected: closed, nothing more is started
        }
        synchronized (this) {
            if (in == is) disconnect();
        }
    }

    private synchronized void handle(String json) {
        Msg req;
        try {
            req = Msg.parseMsg(json);
        } catch (RuntimeException notAMsg) {
            return;
        }
        requests.add(req);
        Integer id = req.getDeviceId();
        int idx = id == null ? 0 : id;
        if (mute || idx < 0 || idx >= blocks.size()) return;
        Block blk = blocks.get(idx);
        MsgType t = req.getType();
        if (!proto.supported(t) || sc.fail.contains(t)) {
            fail(req, "not supported");
            return;
        }
        if (blk.bootload && !BOOT.contains(t)) {
            fail(req, "bootloader");
            return;
        }
        switch (t) {
            case GET_STATE -> send(state(blk), id);
            case GET_VERS -> send(new VersMsg(blk.hwVers, blk.bootVers, blk.fwVers), id);
            case TO_BOOTLOAD -> {
                blk.bootload = true;
                if (idx == 0) scanning = aiMode = false;
                ok(req);
            }
            case TO_APP -> {
                blk.bootload = false;
                ok(req);
            }
            case START_FLASHING -> {
                if (!blk.bootload) {
                    fail(req, "not in bootloader");
                    return;
                }
                blk.md5 = ((StartFlashing) req).getMd5();
                blk.flash = new ByteArrayOutputStream();
                blk.flashBlocks = 0;
                ok(req);
            }
            case WRITE_FLASH -> {
                if (blk.flash == null) {
                    fail(req, "flashing not started");
                    return;
                }
                byte[] data = Base64.getDecoder().decode(((WriteFlashMsg) req).getData());
                if (sc.flashSize > 0 && blk.flash.size() + data.length > sc.flashSize) {
                    fail(req, "flash overflow");
                    return;
                }
                byte[] key = sc.firmwareKey == null ? null : Base64.getDecoder().decode(sc.firmwareKey);
                for (int i = 0; key != null && i < data.length; i++) data[i] ^= key[(i + blk.flashBlocks) % key.length];
                blk.flashBlocks++;
                blk.flash.writeBytes(data);
                ok(req);
            }
            case END_FLASHING -> {
                if (blk.flash == null) {
                    fail(req, "flashing not started");
                    return;
                }
                byte[] image = blk.flash.toByteArray();
                blk.flash = null;
                if (!md5(image).equalsIgnoreCase(String.valueOf(blk.md5))) {
                    fail(req, "md5 mismatch");
                    return;
                }
                blk.flashed = image;
                blk.fwVers = sc.firmwares.getOrDefault(blk.md5.toLowerCase(), blk.fwVers);
                blk.bootload = false;
                ok(req);
            }
            case SCAN -> {
                scanning = ((ScanMsg) req).isScan();
                ok(req);
            }
            case SET_MASK -> exec.schedule(() -> maskDone(id), 200, TimeUnit.MILLISECONDS);
            case SET_MASK_RANGES -> {
                maskUntil = System.currentTimeMillis() + sc.maskMs;
                mask = true;
                ok(req);
            }
            case ADD_BLOCK_FREQS -> {
                AddBlockFreqsMsg a = (AddBlockFreqsMsg) req;
                blocked.add(new float[]{a.getFreqMinMHz(), a.getFreqMaxMHz()});
                ok(req);
            }
            case CLEAR_BLOCK_FREQS -> {
                blocked.clear();
                ok(req);
            }
            case AI_MODE -> {
                AiModeMsg a = (AiModeMsg) req;
                aiMode = a.isOn();
                aiMin = aiFreq = a.getFreqMinMHz();
                aiMax = a.getFreqMaxMHz();
                ok(req);
            }
            case SDR_MODE -> {
                SdrModeMsg s = (SdrModeMsg) req;
                int[] data = samples(s.getFreqMHz(), Math.min(Math.max(s.getCount(), 0), 65536));
                exec.schedule(() -> sendNow(new SdrDataMsg(s.getFreqMHz(), data), id), 100, TimeUnit.MILLISECONDS);
            }
            case GET_LOG_SIZE -> send(new LogSizeMsg(log.size()), id);
            case GET_LOG_RECORD -> {
                int n = ((GetLogRecordMsg) req).getRecNum();
                send(new LogRecordMsg(n, n >= 0 && n < log.size() ? log.get(n) : ""), id);
            }
            case CLEAR_LOG -> {
                log.clear();
                loggedEpoch = now();
                ok(req);
            }
            case WRITE_EXT_MEM -> {
                WriteExtMemoryMsg w = (WriteExtMemoryMsg) req;
                extMem.put(w.getAddress(), Base64.getDecoder().decode(w.getData()));
                extMemApplied = false;
                ok(req);
            }
            case APPLY_EXT_MEM -> {
                extMemApplied = true;
                ok(req);
            }
            case SWITCH_EW_OUTPUT -> switchEw((SwitchEwOutputMsg) req);
            case GET_EPOCH -> send(new EpochMsg(now(), ((EpochMsg) current.get(MsgType.EPOCH)).getZone()), id);
            case EPOCH -> {
                epochOffset = ((EpochMsg) req).getEpoch() - System.currentTimeMillis() / 1000;
                current.put(t, req);
                ok(req);
            }
            case GET_SCAN_RESULT -> send(frame(), id);
            case TEST_OUTS, SHUTDOWN, BT_SLEEP, USB_NODE_INIT, SET_FACTORY -> ok(req);
            default -> {
                if (ANSWER_OF.containsKey(t)) {
                    Msg a = t == MsgType.GET_CONFIG ? getConfig() : current.get(ANSWER_OF.get(t));
                    if (a != null) send(a, id);
                    else fail(req, "no data");
                } else if (ANSWER_OF.containsValue(t) && !READ_ONLY.contains(t) || t == MsgType.CONFIG_TT || t == MsgType.FB_MODE) {
                    store(req);
                    ok(req);
                } else {
                    fail(req, "unknown request");
                }
            }
        }
    }

    /** Keeps a scan in the log as the device stores it (LOG_PACK, Base64), at most one each 10 s. */
    private void log(ScanResultMsg scan) {
        loggedEpoch = scan.getEpoch();
        log.add(Base64.getEncoder().encodeToString(scan.toBinaryFormat(ScanResultMsg.BinFormat.LOG_PACK)));
    }

    private synchronized void maskDone(Integer id) {
        mask = true;
        maskUntil = System.currentTimeMillis() + sc.maskMs;
        send(new MaskResultMsg(true), id);
    }

    private void switchEw(SwitchEwOutputMsg s) {
        EwOutputStatesMsg cur = (EwOutputStatesMsg) current.get(MsgType.EW_OUTPUT_STATES);
        List<EwOutputState> states = new ArrayList<>(cur == null || cur.getOutStates() == null ? List.of() : cur.getOutStates());
        states.removeIf(o -> o.getId() == s.getEwOutId());
        states.add(new EwOutputState(s.getEwOutId(), s.isOn() ? EwState.ON : EwState.OFF, null));
        states.sort(Comparator.comparingInt(EwOutputState::getId));
        current.put(MsgType.EW_OUTPUT_STATES, new EwOutputStatesMsg(states));
        ok(s);
    }

    /** Lays the written fields over the stored message; a CONFIG keeps its identity fields. */
    private void store(Msg req) {
        Msg old = current.get(req.getType());
        Msg upd = overlay(old, GSON.toJsonTree(req).getAsJsonObject(), req.getType());
        if (upd instanceof ConfigMsg c && old instanceof ConfigMsg o) {
            c.setProto(o.getProto());
            c.setMd5Serial(o.getMd5Serial());
        }
        current.put(req.getType(), upd);
    }

    private static Msg overlay(Msg base, JsonObject fields, MsgType t) {
        JsonObject o = base == null ? new JsonObject() : GSON.toJsonTree(base).getAsJsonObject();
        fields.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        o.remove("deviceId");
        return GSON.fromJson(o, t.getClazz());
    }

    private synchronized void tick() {
        if (mute || out == null || blocks.get(0).bootload) return;
        if (scanning && System.currentTimeMillis() >= maskUntil) {
            ScanResultMsg scan = frame();
            send(scan, null);
            if (scan.getEpoch() >= loggedEpoch + 10) log(scan);
            FineModeMsg fine = (FineModeMsg) current.get(MsgType.FINE_MODE);
            if (fine != null && fine.isActive() && !sc.fineFrames.isEmpty()) {
                List<FreqScanResult> f = new ArrayList<>();
                for (Scenario.Sig s : sc.fineFrames.get(frameNo % sc.fineFrames.size())) {
                    // a fine result on a blocked bin is blocked too
                    boolean blk = scan.getFreqs().stream().min(Comparator.comparingDouble(b -> Math.abs(b.getFreqMHz() - s.freqMHz)))
                            .filter(b -> b.getType() == SigType.BLOCK).isPresent();
                    f.add(new FreqScanResult(s.freqMHz, s.rssi, s.visible, blk ? SigType.BLOCK : s.type));
                }
                send(new FineResultMsg(f), null);
            }
            frameNo++;
        }
        if (aiMode) {
            if (aiFreq > aiMax) aiFreq = aiMin;
            SigType type = SigType.NONE;
            for (FreqScanResult f : frame().getFreqs())
                if (Math.abs(f.getFreqMHz() - aiFreq) < 5) type = f.getType();
            send(new AiDataMsg(aiFreq, type, aiCnt++, samples(aiFreq, 64)), null);
            aiFreq += 10;
        }
    }

    private ScanResultMsg frame() {
        List<Scenario.Sig> sigs = sc.frames.isEmpty() ? List.of() : sc.frames.get(frameNo % sc.frames.size());
        List<MasterFreqMode> masked = null;
        if (mask) {
            List<FreqMode> ranges = getConfig().getRanges();
            masked = Arrays.stream(proto.getMasterModes())
                    .filter(m -> Arrays.stream(m.getModes()).anyMatch(ranges::contains)).toList();
        }
        return new ScanResultMsg(spectrum(sigs), mask, masked, now());
    }

    /** The bins of the enabled ranges at noise level, the signals on their nearest bins, blocked bins as BLOCK. */
    private List<FreqScanResult> spectrum(List<Scenario.Sig> sigs) {
        List<FreqMode> ranges = getConfig().getRanges();
        TreeMap<Float, FreqScanResult> bins = new TreeMap<>();
        if (sc.noiseRssi != null) {
            for (FreqMode r : ranges)
                for (Float f : r.getFreqList().getFreqs()) bins.put(f, new FreqScanResult(f, sc.noiseRssi, true, SigType.NONE));
        }
        for (Scenario.Sig s : sigs) {
            if (ranges.stream().noneMatch(r -> r.freqInRange(s.freqMHz))) continue;
            List<Float> at = new ArrayList<>(bins.subMap(s.freqMHz - s.widthMHz / 2, true, s.freqMHz + s.widthMHz / 2, true).keySet());
            if (at.isEmpty()) {
                Float lo = bins.floorKey(s.freqMHz), hi = bins.ceilingKey(s.freqMHz);
                at.add(lo == null ? (hi == null ? s.freqMHz : hi) : hi == null || s.freqMHz - lo <= hi - s.freqMHz ? lo : hi);
            }
            for (Float f : at) {
                FreqScanResult old = bins.get(f);
                if (old == null || old.getRssi() < s.rssi) bins.put(f, new FreqScanResult(f, s.rssi, s.visible, s.type));
            }
        }
        List<FreqScanResult> res = new ArrayList<>();
        for (FreqScanResult f : bins.values()) {
            boolean blk = blocked.stream().anyMatch(b -> f.getFreqMHz() >= b[0] && f.getFreqMHz() <= b[1]);
            res.add(blk ? new FreqScanResult(f.getFreqMHz(), f.getRssi(), f.isVisible(), SigType.BLOCK) : f);
        }
        return res;
    }

    private StateMsg state(Block blk) {
        Map<MasterFreqMode, StateRange> ranges = new EnumMap<>(MasterFreqMode.class);
        for (MasterFreqMode m : proto.getMasterModes()) ranges.put(m, new StateRange(sc.state.overflow.contains(m), false));
        StateMsg s = new StateMsg(sc.state.battLvl, sc.state.battVoltage, blk.bootload, ranges);
        s.setTemperature(sc.state.temperature);
        return s;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + epochOffset;
    }

    private static int[] samples(float freq, int count) {
        Random r = new Random(Float.floatToIntBits(freq));
        int[] d = new int[count];
        for (int i = 0; i < count; i++) d[i] = r.nextInt(4096) - 2048;
        return d;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void ok(Msg req) {
        send(new OkMsg(req.getType()), req.getDeviceId());
    }

    private void fail(Msg req, String why) {
        send(new FailMsg(req.getType(), why), req.getDeviceId());
    }

    private synchronized void sendNow(Msg msg, Integer deviceId) {
        send(msg, deviceId);
    }

    /** Writes one answer line; a write error drops the link. */
    private void send(Msg msg, Integer deviceId) {
        if (mute || out == null) return;
        JsonObject o = GSON.toJsonTree(msg).getAsJsonObject();
        o.remove("deviceId");
        if (deviceId != null) o.addProperty("deviceId", deviceId);
        try {
            out.write((ascii(GSON.toJson(o)) + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException | IllegalStateException e) { // IllegalStateException: a USB port the host has closed
            disconnect();
        }
    }

    /** Escapes non-ASCII as \\uXXXX and an escaped quote as \\u0022, keeping other escapes. */
    static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                char n = json.charAt(++i);
                sb.append(n == '"' ? "\\u0022" : "\\" + n);
            } else if (c > 126) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- what tests look at ----

    /** The requests received so far, in order. */
    public List<Msg> getRequests() {
        return new ArrayList<>(requests);
    }

    public Proto getProto() {
        return proto;
    }

    /** CONFIG as GET_CONFIG answers it (the main block's versions included). */
    public synchronized ConfigMsg getConfig() {
        ConfigMsg c = (ConfigMsg) overlay(current.get(MsgType.CONFIG), new JsonObject(), MsgType.CONFIG);
        Block main = blocks.isEmpty() ? null : blocks.get(0);
        if (main != null) {
            c.setHwVers(main.hwVers);
            c.setBootVers(main.bootVers);
            c.setFwVers(main.fwVers);
        }
        return c;
    }

    /** The stored message of that type (CONFIG_A7, AI_PRIOR, FINE_MODE, EW_OUTPUT_STATES, …), or null. */
    public synchronized Msg getMessage(MsgType type) {
        return current.get(type);
    }

    public synchronized VersMsg getVers(int deviceId) {
        Block b = blocks.get(deviceId);
        return new VersMsg(b.hwVers, b.bootVers, b.fwVers);
    }

    /** The main block and the sub-modules. */
    public synchronized int getBlockCount() {
        return blocks.size();
    }

    public synchronized boolean isBootload(int deviceId) {
        return blocks.get(deviceId).bootload;
    }

    /** The image of the last successful flashing of that block, or null. */
    public synchronized byte[] getFlashed(int deviceId) {
        return blocks.get(deviceId).flashed;
    }

    /** External memory as written, from address 0 (gaps are zero). */
    public synchronized byte[] getExtMem() {
        int size = extMem.entrySet().stream().mapToInt(e -> (int) (e.getKey() + e.getValue().length)).max().orElse(0);
        byte[] mem = new byte[size];
        extMem.forEach((addr, data) -> System.arraycopy(data, 0, mem, (int) (addr.longValue()), data.length));
        return mem;
    }

    public synchronized boolean isExtMemApplied() {
        return extMemApplied;
    }

    public synchronized int getLogSize() {
        return log.size();
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized boolean isAiMode() {
        return aiMode;
    }

    public synchronized boolean isMask() {
        return mask;
    }

    /** Blocked ranges as {fromMHz, toMHz}. */
    public synchronized List<float[]> getBlocked() {
        return new ArrayList<>(blocked);
    }

    /** SCAN_RESULT frames sent so far. */
    public synchronized int getFrameCount() {
        return frameNo;
    }

    public synchronized boolean isAttached() {
        return out != null;
    }
}
