/*
 * Requests the EW output states; the message holds only its GET_EW_OUTPUT_STATES type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос состояния выходов управления РЭБ")
public class GetEwOutputStatesMsg extends Msg {

    public GetEwOutputStatesMsg() {
        super(MsgType.GET_EW_OUTPUT_STATES);
    }
}
