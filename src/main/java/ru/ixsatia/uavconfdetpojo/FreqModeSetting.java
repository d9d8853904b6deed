package ru.ixsatia.uavconfdetpojo;

import lombok.Getter;

/**
 * Настройка диапазона (ConfigRangesMsg, one per MasterFreqMode).
 */
@Getter
public class FreqModeSetting {
    /** Уровень для диапазона */
    int lvl;

    public FreqModeSetting(int lvl) {
        this.lvl = lvl;
    }
}
