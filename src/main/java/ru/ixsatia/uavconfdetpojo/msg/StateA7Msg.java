/*
 * Message of type STATE_A7 that reports whether a Bluetooth connection is up and gives the
 * Bluetooth MAC address. It is a plain mutable holder: the constructor sets both fields, and the
 * getters and setters change them one at a time.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Расширенное состояние устройства")
public class StateA7Msg extends Msg {

    @UavDoc("Состояние подключения по Bluetooth")
    boolean btConnected;
    /**
     * The MAC is stored as given, unchecked, so it may be null or in any text form.
     */
    @UavDoc("MAC-адрес Bluetooth")
    String btMac;

    public StateA7Msg(boolean btConnected, String btMac) {
        super(MsgType.STATE_A7);
        this.btConnected = btConnected;
        this.btMac = btMac;
    }

    public boolean isBtConnected() {
        return btConnected;
    }

    public void setBtConnected(boolean btConnected) {
        this.btConnected = btConnected;
    }

    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }
}
