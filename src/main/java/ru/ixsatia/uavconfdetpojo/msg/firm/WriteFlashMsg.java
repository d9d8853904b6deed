/*
 * Message of type WRITE_FLASH that holds a single base64-encoded block of the firmware image. A
 * block sent out of order, or a lost block, changes the image the device hashes at END_FLASHING,
 * so that check fails.
 */
package ru.ixsatia.uavconfdetpojo.msg.firm;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * One firmware block, written in file order between START_FLASHING and END_FLASHING.
 */
@UavDoc("Запись блока прошивки")
public class WriteFlashMsg extends Msg {

    @UavDoc("Блок прошивки в base64")
    String data;

    public WriteFlashMsg(String data) {
        super(MsgType.WRITE_FLASH);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
