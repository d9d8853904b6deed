package ru.ixsatia.uavconfdetpojo;

import lombok.Getter;

/**
 * Состояние одного выхода РЭБ (EwOutputStatesMsg). error is set only with EwState.ERROR.
 */
@Getter
public class EwOutputState {
    /** Идентификатор выхода ({@link EwOutput}) */
    int id;
    /** Состояние */
    EwState state;
    /** Текст ошибки */
    String error;

    public EwOutputState(int id, EwState state, String error) {
        this.id = id;
        this.state = state;
        this.error = error;
    }
}
