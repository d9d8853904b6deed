/*
 * Receiver power flag, with the type fixed as RF_POWER. The same class carries a power state to
 * set and the reply to GetRfPowerMsg.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Управление питанием радиоприемника")
public class RfPowerMsg extends Msg {

    @UavDoc("Питание радиоприемника включено")
    boolean power;

    public RfPowerMsg(boolean power) {
        super(MsgType.RF_POWER);
        this.power = power;
    }

    public boolean isPower() {
        return power;
    }

    public void setPower(boolean power) {
        this.power = power;
    }
}
