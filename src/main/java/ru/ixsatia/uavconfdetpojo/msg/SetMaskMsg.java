package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Starts masking (learning the background); answered by MASK_RESULT or FAIL.
 */
@UavDoc("Запуск маскирования (обучения по фону)")
public class SetMaskMsg extends Msg {

    public SetMaskMsg() {
        super(MsgType.SET_MASK);
    }
}
