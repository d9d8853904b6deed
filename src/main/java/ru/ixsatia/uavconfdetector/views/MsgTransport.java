/*
 * Declares one operation that takes a message, a timeout flag and a map of handlers keyed by
 * message type.
 */
package ru.ixsatia.uavconfdetector.views;

import java.util.Map;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

public interface MsgTransport {

    void doTransaction(Msg msg, boolean useTimeout, Map<MsgType, Consumer<Msg>> handleMap);
}
