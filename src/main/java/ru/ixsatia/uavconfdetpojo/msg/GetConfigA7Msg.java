package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Extended configuration request; answered by CONFIG_A7.
 */
@UavDoc("Запрос расширенной конфигурации устройства")
public class GetConfigA7Msg extends Msg {

    public GetConfigA7Msg() {
        super(MsgType.GET_CONFIG_A7);
    }
}
