/*
 * Lists the message kinds, each mapped to the Msg subclass that carries it, which a Lombok getter
 * exposes.
 */
package ru.ixsatia.uavpojo.msg;

import lombok.Getter;

@Getter
public enum MsgType {
    OSD(OsdMsg.class),
    DroneID(DroneIdMsg.class),
    RawDroneID(RawDroneIdMsg.class);

    Class<? extends Msg> msgClass;

    MsgType(Class<? extends Msg> msgClass) {
        this.msgClass = msgClass;
    }
}
