package ru.ixsatia.uavconfdetpojo;

/**
 * Тип активации подавления цели ({@link EwTarget}).
 */
public enum EwActivate {
    /** На время EwTarget.timeout */
    TIMEOUT,
    /** Пока цель наблюдается */
    ALWAYS
}
