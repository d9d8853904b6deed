/*
 * Requests the frequency range configuration; only the GET_CONFIG_RANGES type is sent.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Запрос конфигурации частотных диапазонов")
public class GetConfigRangesMsg extends Msg {

    public GetConfigRangesMsg() {
        super(MsgType.GET_CONFIG_RANGES);
    }
}
