package ru.ixsatia.uavconfdetpojo.msg.firm;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * Sends the device to its bootloader; sent without waiting for an answer.
 */
@UavDoc("Переход в загрузчик")
public class ToBootloadMsg extends Msg {

    public ToBootloadMsg() {
        super(MsgType.TO_BOOTLOAD);
    }
}
