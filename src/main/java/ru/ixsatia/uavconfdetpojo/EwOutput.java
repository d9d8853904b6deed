package ru.ixsatia.uavconfdetpojo;

import java.util.List;

import lombok.Getter;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;

/**
 * Выход РЭБ устройства (EwHardwareMsg). params may be null or empty for an output with no
 * settings, such as a relay.
 */
@Getter
public class EwOutput {
    /** Идентификатор выхода */
    int id;
    /** Имя выхода */
    String name;
    /** Название для пользователя */
    String title;
    /** Настраиваемые параметры */
    @UavPlus("ru.ixsatia.uavconfdetpojo.ConfParam")
    List<ConfParam> params;

    public EwOutput(int id, String name, String title, List<ConfParam> params) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.params = params;
    }
}
