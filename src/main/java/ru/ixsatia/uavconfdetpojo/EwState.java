package ru.ixsatia.uavconfdetpojo;

/**
 * Состояние выхода РЭБ ({@link EwOutputState}).
 */
public enum EwState {
    /** Выключен */
    OFF,
    /** Включен */
    ON,
    /** Недоступен */
    DISABLE,
    /** Ошибка */
    ERROR
}
