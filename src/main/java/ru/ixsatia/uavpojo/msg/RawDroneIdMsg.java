/*
 * Message wrapper for a RawDroneId entity, tagged MsgType.RawDroneID by both constructors; data
 * stays null after the no-arg constructor until setData is called.
 */
package ru.ixsatia.uavpojo.msg;

import ru.ixsatia.uavpojo.data.RawDroneId;

public class RawDroneIdMsg extends Msg<RawDroneId> {

    RawDroneId data;

    public RawDroneIdMsg() {
        super(MsgType.RawDroneID);
    }

    public RawDroneIdMsg(RawDroneId data) {
        super(MsgType.RawDroneID);
        this.data = data;
    }

    @Override
    public RawDroneId getData() {
        return data;
    }

    public void setData(RawDroneId data) {
        this.data = data;
    }
}
