package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Erases the device log; it carries only the type and optional device id.
 */
@UavDoc("Очистка лога устройства")
public class ClearLogMsg extends Msg {

    public ClearLogMsg() {
        super(MsgType.CLEAR_LOG);
    }
}
