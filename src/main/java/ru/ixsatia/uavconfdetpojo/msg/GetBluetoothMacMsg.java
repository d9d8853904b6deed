package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

/**
 * Bluetooth MAC request; answered by BLUETOOTH_MAC.
 */
@UavDoc("Запрос MAC-адреса Bluetooth")
public class GetBluetoothMacMsg extends Msg {

    public GetBluetoothMacMsg() {
        super(MsgType.GET_BLUETOOTH_MAC);
    }
}
