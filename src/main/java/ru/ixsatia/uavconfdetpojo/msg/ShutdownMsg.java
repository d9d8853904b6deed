/*
 * Message of type SHUTDOWN with no fields; its type alone asks the device to turn off.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Turns the device off.
 */
@UavDoc("Выключение устройства")
public class ShutdownMsg extends Msg {

    public ShutdownMsg() {
        super(MsgType.SHUTDOWN);
    }
}
