package ru.ixsatia.uavconfdetpojo.msg.firm;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * Starts flashing; md5 is the hex MD5 of the firmware, checked by the device at END_FLASHING.
 */
@UavDoc("Начало прошивки")
public class StartFlashing extends Msg {

    @UavDoc("MD5 прошивки в шестнадцатеричном виде")
    String md5;

    public StartFlashing(String md5) {
        super(MsgType.START_FLASHING);
        this.md5 = md5;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
