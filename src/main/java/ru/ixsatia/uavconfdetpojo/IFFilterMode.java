package ru.ixsatia.uavconfdetpojo;

/**
 * Фильтр промежуточной частоты (ConfigA8Msg). Only BAND_LOW is named by the callers.
 */
public enum IFFilterMode {
    /** Нижняя полоса */
    BAND_LOW,
    /** Верхняя полоса */
    BAND_HIGH
}
