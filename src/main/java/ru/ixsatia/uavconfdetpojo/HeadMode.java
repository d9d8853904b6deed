package ru.ixsatia.uavconfdetpojo;

/**
 * Режим работы выхода наушников ({@link ru.ixsatia.uavconfdetpojo.msg.ConfigA7Msg}).
 */
public enum HeadMode {
    /** Звуковое оповещение */
    SOUND,
    /** Управление РЭБ */
    EW_CONTROL
}
