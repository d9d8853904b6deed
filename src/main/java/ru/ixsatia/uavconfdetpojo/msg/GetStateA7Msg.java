package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Extended state request; answered by STATE_A7.
 */
@UavDoc("Запрос расширенного состояния устройства")
public class GetStateA7Msg extends Msg {

    public GetStateA7Msg() {
        super(MsgType.GET_STATE_A7);
    }
}
