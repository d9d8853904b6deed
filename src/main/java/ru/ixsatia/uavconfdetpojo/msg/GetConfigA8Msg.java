/*
 * Requests the A8 configuration; the message carries only its GET_CONFIG_A8 type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос A8 конфигурации")
public class GetConfigA8Msg extends Msg {

    public GetConfigA8Msg() {
        super(MsgType.GET_CONFIG_A8);
    }
}
