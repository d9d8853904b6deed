package ru.ixsatia.uavconfdetpojo;

/**
 * Режим FB (FbModeMsg, FbStateMsg). ALLWAYS keeps the spelling the callers use.
 */
public enum FbMode {
    /** Выключен */
    OFF,
    /** По результатам сканирования */
    SCAN,
    /** Постоянно */
    ALLWAYS
}
