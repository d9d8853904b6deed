package ru.ixsatia.uavconfdetpojo;

/**
 * Режим пульта (PultStateMsg, ConfigTTMsg).
 */
public enum PultTTMode {
    /** Выключен */
    OFF,
    /** Сканирование и РЭБ */
    SCAN_EW
}
