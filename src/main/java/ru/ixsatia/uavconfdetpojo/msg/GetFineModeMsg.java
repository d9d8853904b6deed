/*
 * Requests the state of the fine frequency mode; only the GET_FINE_MODE type is sent.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос состояния режима точного определения частоты")
public class GetFineModeMsg extends Msg {

    public GetFineModeMsg() {
        super(MsgType.GET_FINE_MODE);
    }
}
