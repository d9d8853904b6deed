/*
 * Requests the detector state; the message carries only its GET_FB_STATE type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос состояния Детектора")
public class GetFbStateMsg extends Msg {

    public GetFbStateMsg() {
        super(MsgType.GET_FB_STATE);
    }
}
