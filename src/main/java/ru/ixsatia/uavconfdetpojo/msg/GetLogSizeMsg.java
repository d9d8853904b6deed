/*
 * Requests the log size; the message holds only its GET_LOG_SIZE type.
 */
package ru.ixsatia.uavconfdetpojo.msg;

public class GetLogSizeMsg extends Msg {

    public GetLogSizeMsg() {
        super(MsgType.GET_LOG_SIZE);
    }

}
