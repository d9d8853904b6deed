package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Remote-control state request; answered by PULT_STATE.
 */
@UavDoc("Запрос состояния пульта")
public class GetPultStateMsg extends Msg {

    public GetPultStateMsg() {
        super(MsgType.GET_PULT_STATE);
    }
}
