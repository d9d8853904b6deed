/*
 * Defines the fixed frequency bands a receiver can be set to, each holding a display label, a
 * FreqList of frequencies and a flag for whether it is offered as a choice. The first and last
 * entries of a band's list serve as its lower and upper bound in getMinFreq, getMaxFreq and
 * freqInRange. getByFreqs works the other way: it finds the bands whose frequencies all appear in
 * a given list, and falls back to CUSTOM when those bands leave any given frequency uncovered.
 * getVisibleIndex numbers only the visible bands, in declaration order.
 */
package ru.ixsatia.uavconfdetpojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public enum FreqMode {
    STD_1200("1.2",new FreqList(1000f, 1680f, 10f), true),
    EXT_1200("1.2+",new FreqList(830f, 1730f, 10f), true),
    STD_2400("2.4",new FreqList(2400f, 2484f, 6f), true),
    EXT_2400("2.4+",new FreqList(2350f, 2550f, 10f), true),
    STD_4900("4.9",new FreqList(5150f, 5354f, 6f), true),
    EXT_4900("4.9+",new FreqList(4800f, 5460f, 10f), true),
    STD_5800("5.8",new FreqList(5725f, 5851f, 6f), true),
    EXT_5800("5.8+",new FreqList(5470f, 6100f, 10f), true),
    A8D_STD_500("0.5", new FreqList(300f, 600f, 10f), true),
    A8D_EXT_500("0.5+", new FreqList(300f, 790f, 10f), true),
    A8_EW("РЭБ", new FreqList(250f, 800f, 10f), false),
    A8_STD_1200("1.2", new FreqList(1000f, 1680f, 10f), true),
    A8_EXT_1200("1.2+", new FreqList(450f, 1990f, 10f), true),
    A8E_EXT_1200("1.2+", new FreqList(400f, 1990f, 10f), true),
    A8BGA_EXT_1200("1.2+", new FreqList(1000f, 1990f, 10f), true),
    A8SPB_EXT_1200("1.2+", new FreqList(200f, 1990f, 10f), true),
    A8D_EXT_1200("1.2+", new FreqList(800f, 1990f, 10f), true),
    A8_STD_2400("2.4", new FreqList(2350f, 2550f, 10f), true),
    A8_EXT_2400("2.4+", new FreqList(2000f, 2990f, 10f), true),
    A8_STD_3300("3.3", new FreqList(3080f, 3500f, 10f), true),
    A8_EXT_3300("3.3+", new FreqList(3000f, 3990f, 10f), true),
    A8_STD_4500("4.5", new FreqList(4500f, 4690f, 10f), true),
    A8_EXT_4500("4.5+", new FreqList(4000f, 4690f, 10f), true),
    A8_STD_4900("4.9", new FreqList(4800f, 5490f, 10f), true),
    A8_EXT_4900("4.9+", new FreqList(4700f, 5490f, 10f), true),
    A8_STD_5800("5.8", new FreqList(5500f, 6100f, 10f), true),
    A8_EXT_5800("5.8+", new FreqList(5500f, 6700f, 10f), true),
    A8E_EXT_5800("5.8+", new FreqList(5500f, 6900f, 10f), true),
    A8EE_EXT_5800("5.8+", new FreqList(5500f, 6590f, 10f), true),
    A8_STD_7200("7.2", new FreqList(6600f, 7250f, 10f), true),
    A8_EXT_7200("7.2+", new FreqList(6600f, 8000f, 10f), true),
    A8D12_EXT_7200("7.2+", new FreqList(6600f, 7990f, 10f), true),
    A8G12_EXT_7200("7.2+", new FreqList(6600f, 12000f, 10f), true),
    A8TT_EXT_1200("1.2+", new FreqList(830f, 1990f, 10f), true),
    A8_STD_9000("9", new FreqList(8000f, 9000f, 10f), true),
    A8_EXT_9000("9+", new FreqList(8000f, 9990f, 10f), true),
    A8_STD_11000("11", new FreqList(10000f, 11000f, 10f), true),
    A8_EXT_11000("11+", new FreqList(10000f, 12000f, 10f), true),
    CUSTOM("Заданный", new FreqList(), false),
    ;
    /**
     * Labels repeat across constants, for example several use "1.2+", so a label alone does not
     * identify a band.
     */
    String viewName;
    FreqList freqList;
    /**
     * False only for A8_EW and CUSTOM, which getVisibleIndex skips and reports as -1.
     */
    boolean visible;

    FreqMode(String viewName, FreqList freqList, boolean visible) {
        this.viewName = viewName;
        this.freqList = freqList;
        this.visible = visible;
    }

    /**
     * Returns 0 when the list is missing or empty, so 0 here means there is no bound rather than a
     * real frequency.
     */
    public float getMinFreq() {
        if (freqList != null && !freqList.getFreqs().isEmpty()) {
            return freqList.getFreqs().get(0);
        }
        return 0;
    }

    public float getMaxFreq() {
        if (freqList != null && !freqList.getFreqs().isEmpty()) {
            var freqs = freqList.getFreqs();
            return freqs.get(freqs.size() - 1);
        }
        return 0;
    }

    /**
     * Both bounds are inclusive, and a band with no frequencies contains nothing.
     */
    public boolean freqInRange(float freq) {
        if (freqList == null || freqList.getFreqs().isEmpty()) {
            return false;
        }
        var freqs = freqList.getFreqs();
        return freq >= freqs.get(0) && freq <= freqs.get(freqs.size() - 1);
    }

    public static List<FreqMode> getByFreqs(FreqList freqList) {
        return getByFreqs(freqList.getFreqs());
    }

    /**
     * A band matches only if every one of its own frequencies is in freqList, so a list holding
     * part of a band does not select it. An empty input matches only bands whose own list is
     * empty.
     */
    public static List<FreqMode> getByFreqs(List<Float> freqList) {
        var res = new ArrayList<FreqMode>();
        for (FreqMode value : values()) {
            if (value.getFreqList().getFreqs().stream().allMatch(f -> freqList.contains(f))) {
                res.add(value);
            }
        }

        // every given frequency must be covered by one of the matched modes
        if(freqList.stream().allMatch(freq -> res.stream().anyMatch(value -> value.getFreqList().getFreqs().contains(freq)))) {
            return res;
        } else {
            // Any given frequency outside every matched band turns the whole result into just
            // CUSTOM, dropping the bands that did match.
            return List.of(CUSTOM);
        }
    }

    /**
     * Counts only the visible constants before this one. A8_STD_1200 gets 10: the ten visible
     * constants before it take 0 to 9, and the hidden A8_EW is skipped.
     */
    public int getVisibleIndex() {
        int res = 0;
        for (FreqMode value : values()) {
            if (value.isVisible()) {
                if(this == value) return res;
                res++;
            }
        }
        return -1;
    }
}
