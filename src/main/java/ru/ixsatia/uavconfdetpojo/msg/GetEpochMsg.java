/*
 * Requests the real-time clock reading; the message holds only its GET_EPOCH type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос часов реального времени")
public class GetEpochMsg extends Msg {

    public GetEpochMsg() {
        super(MsgType.GET_EPOCH);
    }
}
