/*
 * Carries the device's Bluetooth MAC address as text. The constructor fixes the type as
 * BLUETOOTH_MAC and stores the string without any format check.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("MAC-адрес Bluetooth устройства")
public class BluetoothMacMsg extends Msg {

    @UavDoc("MAC-адрес Bluetooth")
    String mac;

    public BluetoothMacMsg(String mac) {
        super(MsgType.BLUETOOTH_MAC);
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
