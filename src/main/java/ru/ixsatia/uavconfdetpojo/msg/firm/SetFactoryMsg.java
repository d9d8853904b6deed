/*
 * Message of type SET_FACTORY that writes factory data to the device. The only datum it carries is
 * the serial number, which is set in the constructor or by setSerial.
 */
package ru.ixsatia.uavconfdetpojo.msg.firm;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

@UavDoc("Установка заводских данных устройства")
public class SetFactoryMsg extends Msg {

    @UavDoc("Заводской серийный номер")
    String serial;

    public SetFactoryMsg(String serial) {
        super(MsgType.SET_FACTORY);
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
