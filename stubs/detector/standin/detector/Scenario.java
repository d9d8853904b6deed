package standin.detector;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;

/**
 * What a {@link Detector} starts with, read with Gson from a JSON file; the format is described at
 * the top of {@link Detector}. Every field has a default, so {@code {}} is a valid A8 scenario.
 */
public class Scenario {

    public Proto proto = Proto.A8;
    /** Message type name → fields laid over the default message of that type (or the whole message). */
    public Map<String, JsonObject> messages = new LinkedHashMap<>();
    public State state = new State();
    /** Versions of the sub-modules deviceId 1, 2, … (deviceId 0 is the main block, versions from CONFIG). */
    public List<Vers> subModules = new ArrayList<>();
    public boolean bootload;
    public long periodMs = 500;
    /** Level of the empty bins of the configured ranges; null sends only the listed signals. */
    public Float noiseRssi = -104f;
    public List<List<Sig>> frames = new ArrayList<>();
    public List<List<Sig>> fineFrames = new ArrayList<>();
    /** Stored log records, oldest first, each a frame like those of {@link #frames}. */
    public List<List<Sig>> log = new ArrayList<>();
    /** MD5 hex of a flashed image → the fwVers the block reports afterwards. */
    public Map<String, String> firmwares = new LinkedHashMap<>();
    /** Base64 of the 256-byte key the firmware blocks are enciphered with ({@code uavenc.Enc}); null: plain blocks. */
    public String firmwareKey;
    /** Bytes the flash of a block holds; 0: no limit. */
    public int flashSize;
    /** How long scan results pause after SET_MASK while the background is learnt. */
    public long maskMs = 2000;
    /** Request types the device refuses: each gets FAIL with respOn (a CONFIG write, for example). */
    public List<MsgType> fail = new ArrayList<>();

    public static class State {
        public int battLvl = 80;
        public Float battVoltage = 3.9f;
        public Float temperature = 30f;
        public List<MasterFreqMode> overflow = new ArrayList<>();
    }

    public static class Sig {
        public float freqMHz;
        public float rssi = -90;
        public boolean visible = true;
        public SigType type = SigType.FPV;
        /** Bins within ±widthMHz/2 of freqMHz get this level; 0 means the nearest bin only. */
        public float widthMHz;
    }

    public static class Vers {
        public String hwVers;
        public String bootVers;
        public String fwVers;
    }

    public static Scenario load(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Scenario.class);
        }
    }
}
