/*
 * Lists the sound cues and maps inputs to them: signal types to tone or voice cues, master
 * frequency modes to frequency-group cues, and each cue to the raw resource that Sound loads.
 * getSoundFileFromAssets combines the mode and voice mappings for a Proto into a cue set. It looks
 * that set up in a fixed table of five asset file names.
 */
package ru.ixsatia.uavconfdetector;

import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.Proto;

public enum SoundType {
    WIFI,
    FPV,
    DIG,
    OVERFLOW,
    REB,
    MM_0_5,
    MM_1_2,
    MM_2_4,
    MM_3_3,
    MM_4_5,
    MM_4_9,
    MM_5_8,
    MM_7_2,
    MM_9,
    MM_11,
    VC_DIG,
    VC_FPV;

    /**
     * Null for kinds with no sound, and WIFI and WIFINS share the WIFI cue. A null argument
     * throws, as switching on null does.
     */
    public static SoundType getBySigType(SigType type) {
        return switch (type) {
            case ALL, UNKNOWN, NONE, BLOCK -> null;
            case DIG -> DIG;
            case FPV -> FPV;
            case WIFINS, WIFI -> WIFI;
        };
    }

    /**
     * Each cue maps to one raw resource; Sound.init loads these.
     */
    public int getRawSoundRes() {
        return switch (this) {
            case WIFI -> R.raw.wifi;
            case FPV -> R.raw.fpv;
            case DIG -> R.raw.dig;
            case OVERFLOW -> R.raw.of;
            case REB -> R.raw.reb;
            case MM_0_5 -> R.raw.mm_0_5;
            case MM_1_2 -> R.raw.mm_1_2;
            case MM_2_4 -> R.raw.mm_2_4;
            case MM_3_3 -> R.raw.mm_3_3;
            case MM_4_5 -> R.raw.mm_4_5;
            case MM_4_9 -> R.raw.mm_4_9;
            case MM_5_8 -> R.raw.mm_5_8;
            case MM_7_2 -> R.raw.mm_7_2;
            case MM_9 -> R.raw.mm_9;
            case MM_11 -> R.raw.mm_11;
            case VC_DIG -> R.raw.voice_dig;
            case VC_FPV -> R.raw.voice_fpv;
        };
    }

    /**
     * Only DIG and FPV have voice cues; unlike getBySigType, the WIFI kinds return null here.
     */
    public static SoundType getVoiceByType(SigType type) {
        return switch (type) {
            case ALL, UNKNOWN, NONE, BLOCK, WIFI, WIFINS -> null;
            case DIG -> VC_DIG;
            case FPV -> VC_FPV;
        };
    }

    /**
     * Never returns null, since every mode maps to the cue of its frequency group; for example,
     * all 1200 variants map to MM_1_2. As a switch expression without a default, it stops
     * compiling until any new MasterFreqMode constant is given a case here.
     */
    public static SoundType getByMasterMode(MasterFreqMode mode) {
        return switch (mode) {
            case R8D_500 -> MM_0_5;
            case R_1200, R8_1200, R8E_1200, R8BGA_1200, R8TT_1200, R8SPB_1200, R8D_1200 -> MM_1_2;
            case R8_3300 -> MM_3_3;
            case R8_4500 -> MM_4_5;
            case R_4900, R8_4900 -> MM_4_9;
            case R_5800, R8_5800, R8E_5800, R8EE_5800 -> MM_5_8;
            case R8_7200, R8G12_7200, R8D12_7200 -> MM_7_2;
            case R8_9000 -> MM_9;
            case R8_11000 -> MM_11;
            case R_2400, R8_2400 -> MM_2_4;
        };
    }

    /**
     * Returns the asset file whose cue set equals exactly the cues the protocol needs; any extra
     * or missing cue gives empty. Example: master modes in the 1.2, 2.4, 4.9 and 5.8 groups with
     * DIG and FPV signal types give sound_A7.bin. Adding a 3300 mode matches no entry unless a
     * 4500 mode is also present, which makes it A8.
     */
    public static Optional<String> getSoundFileFromAssets(Proto proto) {
        Set<SoundType> NEED_SOUNDS = new HashSet<>(Arrays.stream(proto.getMasterModes())
                .map(SoundType::getByMasterMode)
                .collect(Collectors.toSet()));

        // Voice cues come only from DIG and FPV; other signal types map to null and are dropped,
        // so they never change the match.
        NEED_SOUNDS.addAll(proto.getSigTypes().stream()
                .map(SoundType::getVoiceByType)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet()));

        Log.d(Constants.Tags.TAG, "NEED_SOUNDS:");
        NEED_SOUNDS.forEach(v -> Log.d(Constants.Tags.TAG, "-> " + v.name()));

        // Keys are compared by set equality, so a HashSet holding the same cues finds its entry
        // regardless of order.
        Map<Set<SoundType>, Optional<String>> files = Map.of(
            //------------ A7
            Set.of(MM_1_2, MM_2_4, MM_4_9, MM_5_8, VC_DIG, VC_FPV), Optional.of("extmem/sound_A7.bin"),
            //------------ A8
            Set.of(MM_1_2, MM_2_4, MM_3_3, MM_4_5, MM_4_9, MM_5_8, VC_DIG, VC_FPV), Optional.of("extmem/sound_A8.bin"),
            //------------ A8EE
            Set.of(MM_1_2, MM_2_4, MM_3_3, MM_4_5, MM_4_9, MM_5_8, MM_7_2, VC_DIG, VC_FPV), Optional.of("extmem/sound_A8EE.bin"),
            //------------ A8DEE
            Set.of(MM_0_5, MM_1_2, MM_2_4, MM_3_3, MM_4_5, MM_4_9, MM_5_8, MM_7_2, VC_DIG, VC_FPV), Optional.of("extmem/sound_A8DEE.bin"),
            //------------ A8DEEFREE
            Set.of(MM_0_5, MM_1_2, MM_2_4, MM_3_3, MM_4_5, MM_4_9, MM_5_8, MM_7_2, MM_9, MM_11, VC_DIG, VC_FPV), Optional.of("extmem/sound_A8DEEFREE.bin")
        );
        Log.d(Constants.Tags.TAG, "contains: " + files.containsKey(NEED_SOUNDS));
        return files.getOrDefault(NEED_SOUNDS, Optional.empty());
    }
}
