/*
 * Base for typed messages: stores the MsgType tag, and subclasses supply the payload.
 */
package ru.ixsatia.uavpojo.msg;

public abstract class Msg<T> {

    MsgType type;

    public abstract T getData();

    public Msg(MsgType type) {
        this.type = type;
    }
}
