/*
 * Names the available legend modes.
 */
package ru.ixsatia.uavconfdetpojo.ui.legend;

public enum LegenderType {
    NO,
    FPV_CHANNELS,
    FINE_FREQS,
    ALL_FREQS;

    /**
     * Matches the constant name exactly and case-sensitively, returning null for unknown or null
     * names.
     */
    public static LegenderType getByName(String name) {
        for (var t : values()) {
            if (t.name().equals(name))
                return t;
        }
        return null;
    }
}
