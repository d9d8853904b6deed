package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Sent after the last WRITE_EXT_MEM; it carries only the type and optional device id.
 */
@UavDoc("Применение записанной внешней памяти")
public class ApplyExtMemoryMsg extends Msg {

    public ApplyExtMemoryMsg() {
        super(MsgType.APPLY_EXT_MEM);
    }
}
