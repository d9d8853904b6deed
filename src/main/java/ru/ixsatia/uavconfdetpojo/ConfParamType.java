package ru.ixsatia.uavconfdetpojo;

/**
 * Тип значения параметра выхода РЭБ ({@link ConfParam}).
 */
public enum ConfParamType {
    /** Число, ограниченное min/max */
    NUMBER,
    /** Флаг */
    BOOLEAN,
    /** Строка, возможные значения перечислены через "|" */
    STRING
}
