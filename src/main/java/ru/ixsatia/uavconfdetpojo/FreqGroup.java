package ru.ixsatia.uavconfdetpojo;

import java.util.List;

/**
 * Разделение режимов сканирования на группы по диапазонам
 */
public enum FreqGroup {
    /** 2.4 ГГц */
    G_2_4(List.of(FreqMode.STD_2400, FreqMode.EXT_2400)),
    /** 4.9 ГГц */
    G_4_9(List.of(FreqMode.STD_4900, FreqMode.EXT_4900)),
    /** 5.8 ГГц */
    G_5_8(List.of(FreqMode.STD_5800, FreqMode.EXT_5800));

    List<FreqMode> modesInGroup;

    FreqGroup(List<FreqMode> modesInGroup) {
        this.modesInGroup = modesInGroup;
    }

    public List<FreqMode> getModesInGroup() {
        return modesInGroup;
    }

    /**
     * Получить группу по режиму сканирования
     * @param mode режим
     * @return {@link FreqGroup}
     */
    public static FreqGroup getGroupByMode(FreqMode mode) {
        // Groups are searched in declaration order, so a mode listed in two groups belongs to the
        // first.
        for(FreqGroup g : values()) {
            if(g.modesInGroup.contains(mode)) {
                return g;
            }
        }

        // A mode outside all groups, or null, gives null.
        return null;
    }
}
