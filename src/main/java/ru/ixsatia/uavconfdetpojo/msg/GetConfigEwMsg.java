/*
 * Requests the EW control configuration; only the GET_CONFIG_EW type is sent.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос конфигурации управления РЭБ")
public class GetConfigEwMsg extends Msg {

    public GetConfigEwMsg() {
        super(MsgType.GET_CONFIG_EW);
    }
}
