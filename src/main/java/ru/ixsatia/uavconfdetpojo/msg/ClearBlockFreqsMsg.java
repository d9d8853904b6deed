package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Unblocks every blocked frequency; it carries only the type and optional device id.
 */
@UavDoc("Очистка списка блокируемых частот")
public class ClearBlockFreqsMsg extends Msg {

    public ClearBlockFreqsMsg() {
        super(MsgType.CLEAR_BLOCK_FREQS);
    }
}
