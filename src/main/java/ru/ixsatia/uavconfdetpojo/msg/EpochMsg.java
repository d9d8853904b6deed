/*
 * Sets the device's real-time clock in an EPOCH message that carries a timestamp in seconds and a
 * zone value.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Настройка часов реального времени")
public class EpochMsg extends Msg {

    @UavDoc(value="метка времени",unit = "c")
    long epoch;

    @UavDoc("временная зона")
    int zone;

    public EpochMsg(long epoch, int zone) {
        super(MsgType.EPOCH);
        this.epoch = epoch;
        this.zone = zone;
    }

    /**
     * Chains to the full constructor, so the type is still EPOCH and both values start at zero.
     */
    public EpochMsg() {
        this(0, 0);
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
