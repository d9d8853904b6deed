package ru.ixsatia.uavconfdetpojo.msg.firm;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * Ends flashing; the device checks the written image against the MD5 from START_FLASHING and
 * answers OK or FAIL.
 */
@UavDoc("Завершение прошивки")
public class EndFlashingMsg extends Msg {

    public EndFlashingMsg() {
        super(MsgType.END_FLASHING);
    }
}
