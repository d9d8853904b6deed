package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Leaves the bootloader and starts the application firmware.
 */
@UavDoc("Переход из загрузчика в приложение")
public class ToAppMsg extends Msg {

    public ToAppMsg() {
        super(MsgType.TO_APP);
    }
}
