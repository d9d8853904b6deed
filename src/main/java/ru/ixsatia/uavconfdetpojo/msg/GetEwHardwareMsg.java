/*
 * Requests the list of EW control devices; only the GET_EW_HARDWARE type is sent.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос перечня устройств управления РЭБ")
public class GetEwHardwareMsg extends Msg {

    public GetEwHardwareMsg() {
        super(MsgType.GET_EW_HARDWARE);
    }
}
