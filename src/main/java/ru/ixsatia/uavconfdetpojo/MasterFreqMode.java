/*
 * Groups frequency bands into selectable ranges, each pairing a standard FreqMode with an extended
 * one under a GHz label. freqInRange accepts a frequency that any member band covers,
 * getMaxRangeFreqMode picks the widest member, and getCalibCoef gives a per-range constant.
 * getMasterMode maps a band back to the first range that lists it, so bands shared by several
 * ranges resolve by declaration order.
 */
package ru.ixsatia.uavconfdetpojo;

import java.util.Optional;

import lombok.Getter;

@Getter
public enum MasterFreqMode {
    R8D_500("0.5ГГц", new FreqMode[]{FreqMode.A8D_STD_500, FreqMode.A8D_EXT_500}),
    R_1200("1.2ГГц", new FreqMode[]{FreqMode.STD_1200, FreqMode.EXT_1200}),
    R_2400("2.4ГГц", new FreqMode[]{FreqMode.STD_2400, FreqMode.EXT_2400}),
    R_4900("4.9ГГц", new FreqMode[]{FreqMode.STD_4900, FreqMode.EXT_4900}),
    R_5800("5.8ГГц", new FreqMode[]{FreqMode.STD_5800, FreqMode.EXT_5800}),

    R8_1200("1.2ГГц", new FreqMode[]{FreqMode.A8_STD_1200, FreqMode.A8_EXT_1200}),
    R8E_1200("1.2ГГц", new FreqMode[]{FreqMode.A8_STD_1200, FreqMode.A8E_EXT_1200}),
    R8BGA_1200("1.2ГГц", new FreqMode[]{FreqMode.A8_STD_1200, FreqMode.A8BGA_EXT_1200}),
    R8SPB_1200("1.2ГГц", new FreqMode[]{FreqMode.A8_STD_1200, FreqMode.A8SPB_EXT_1200}),
    R8D_1200("1.2ГГц", new FreqMode[]{FreqMode.A8_STD_1200, FreqMode.A8D_EXT_1200}),
    R8_2400("2.4ГГц", new FreqMode[]{FreqMode.A8_STD_2400, FreqMode.A8_EXT_2400}),
    R8_3300("3.3ГГц", new FreqMode[]{FreqMode.A8_STD_3300, FreqMode.A8_EXT_3300}),
    R8_4500("4.5ГГц", new FreqMode[]{FreqMode.A8_STD_4500, FreqMode.A8_EXT_4500}),
    R8_4900("4.9ГГц", new FreqMode[]{FreqMode.A8_STD_4900, FreqMode.A8_EXT_4900}),
    R8_5800("5.8ГГц", new FreqMode[]{FreqMode.A8_STD_5800, FreqMode.A8_EXT_5800}),
    R8E_5800("5.8ГГц", new FreqMode[]{FreqMode.A8_STD_5800, FreqMode.A8E_EXT_5800}),
    R8EE_5800("5.8ГГц", new FreqMode[]{FreqMode.A8_STD_5800, FreqMode.A8EE_EXT_5800}),
    R8_7200("7.2ГГц", new FreqMode[]{FreqMode.A8_STD_7200, FreqMode.A8_EXT_7200}),
    R8G12_7200("7.2ГГц", new FreqMode[]{FreqMode.A8_STD_7200, FreqMode.A8G12_EXT_7200}),
    R8TT_1200("1.2ГГц", new FreqMode[]{FreqMode.A8_STD_1200, FreqMode.A8TT_EXT_1200}),
    R8D12_7200("7.2ГГц", new FreqMode[]{FreqMode.A8_STD_7200, FreqMode.A8D12_EXT_7200}),
    R8_9000("9ГГц", new FreqMode[]{FreqMode.A8_STD_9000, FreqMode.A8_EXT_9000}),
    R8_11000("11ГГц", new FreqMode[]{FreqMode.A8_STD_11000, FreqMode.A8_EXT_11000}),
    ;

    String viewName;
    /**
     * Every constant lists two bands, standard first. getMaxRangeFreqMode reads modes[0] and would
     * throw on an empty array.
     */
    FreqMode[] modes;

    MasterFreqMode(String viewName, FreqMode[] modes) {
        this.viewName = viewName;
        this.modes = modes;
    }

    public boolean freqInRange(float freq) {
        for (FreqMode mode : modes) {
            if (mode.freqInRange(freq)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each span is max minus min as reported by FreqMode. Only a strictly wider band replaces the
     * current pick, so on a tie the earlier band, modes[0], is kept.
     */
    public FreqMode getMaxRangeFreqMode() {
        FreqMode curFreqMode = modes[0];
        float maxRange = curFreqMode.getMaxFreq() - curFreqMode.getMinFreq();
        for (FreqMode mode : modes) {
            var currRange = mode.getMaxFreq() - mode.getMinFreq();
            if (maxRange < currRange) {
                maxRange = currRange;
                curFreqMode = mode;
            }
        }
        return curFreqMode;
    }

    /**
     * Коэффициент калибровки
     *
     * @return коэффициент
     */
    public double getCalibCoef() {
        // Only R_2400, R_4900 and R_5800 get 0.03; every other constant is listed for 0.024. The
        // default branch throws if a constant is added without a case.
        switch (this) {
            case R_2400:
            case R_4900:
            case R_5800:
                return 0.03;
            case R8D_500:
            case R_1200:
            case R8TT_1200:
            case R8SPB_1200:
            case R8D_1200:
            case R8D12_7200:
            case R8E_1200:
            case R8E_5800:
            case R8BGA_1200:
            case R8EE_5800:
            case R8G12_7200:
            case R8_1200:
            case R8_2400:
            case R8_3300:
            case R8_4500:
            case R8_4900:
            case R8_5800:
            case R8_7200:
            case R8_9000:
            case R8_11000:
                return 0.024;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Scans in declaration order and returns the first hit. A8_STD_1200, which is listed in six
     * ranges, therefore yields R8_1200. A8_EW and CUSTOM belong to no range and yield an empty
     * Optional.
     */
    public static Optional<MasterFreqMode> getMasterMode(FreqMode mode) {
        for (MasterFreqMode masterFreqMode : values()) {
            for (FreqMode item : masterFreqMode.getModes()) {
                if(item == mode) {
                    return Optional.of(masterFreqMode);
                }
            }
        }
        return Optional.empty();
    }
}
