package ru.ixsatia.uavconfdetpojo;

/**
 * Приоритет AI-обработки. Proto.getAiPriors lists the ones a protocol supports, and
 * MainActivity.getAiModeShortName must have a case for every constant.
 */
public enum AiPrior {
    /** Без приоритета */
    NONE,
    /** Автоматический выбор */
    AUTO,
    /** Город */
    CITY,
    /** Поле */
    FIELD,
    /** По умолчанию */
    DEFAULT
}
