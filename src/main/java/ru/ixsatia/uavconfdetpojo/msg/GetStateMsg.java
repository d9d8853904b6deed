package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Device state request; answered by STATE. Also the link probe at connect.
 */
@UavDoc("Запрос состояния устройства")
public class GetStateMsg extends Msg {

    public GetStateMsg() {
        super(MsgType.GET_STATE);
    }
}
