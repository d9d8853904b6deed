/*
 * Requests the device configuration; the message carries nothing beyond its GET_CONFIG type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос конфигурации устройства")
public class GetConfigMsg extends Msg {

    public GetConfigMsg() {
        super(MsgType.GET_CONFIG);
    }
}
