/*
 * Requests the mode for sending detected signals; it carries only the GET_DET_SIGNALS type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос режима передачи детектированных сигналы")
public class GetDetSignalsMsg extends Msg {

    public GetDetSignalsMsg() {
        super(MsgType.GET_DET_SIGNALS);
    }
}
