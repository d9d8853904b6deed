package ru.ixsatia.uavconfdetpojo;

import lombok.Getter;
import ru.ixsatia.uavconfdetpojo.cplus.UavOptional;

/**
 * Описание настраиваемого параметра выхода РЭБ ({@link EwOutput}). Its name is the key used in
 * EwTarget.ewOutConf and SwitchEwOutputMsg. min/max apply to NUMBER and values to STRING; the
 * others stay null.
 */
@Getter
public class ConfParam {
    /** Имя параметра (ключ конфигурации) */
    String name;
    /** Название для пользователя */
    String title;
    /** Тип значения */
    ConfParamType type;
    /** Минимальное значение */
    @UavOptional
    Double min;
    /** Максимальное значение */
    @UavOptional
    Double max;
    /** Допустимые значения через "|" */
    String values;

    public ConfParam(String name, String title, ConfParamType type, Double min, Double max, String values) {
        this.name = name;
        this.title = title;
        this.type = type;
        this.min = min;
        this.max = max;
        this.values = values;
    }
}
