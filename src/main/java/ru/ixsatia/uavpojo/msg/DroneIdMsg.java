/*
 * Message wrapper for a DroneId payload, tagged MsgType.DroneID by both constructors; the no-arg
 * constructor leaves data null until setData is called.
 */
package ru.ixsatia.uavpojo.msg;

import ru.ixsatia.uavpojo.data.DroneId;

public class DroneIdMsg extends Msg<DroneId> {

    DroneId data;

    public DroneIdMsg() {
        super(MsgType.DroneID);
    }

    public DroneIdMsg(DroneId data) {
        super(MsgType.DroneID);
        this.data = data;
    }

    @Override
    public DroneId getData() {
        return data;
    }

    public void setData(DroneId data) {
        this.data = data;
    }
}
