package ru.ixsatia.uavconfdetector;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;

/**
 * InterfaceType maps each connection kind to a class of this type.
 */
public interface SerialInterface {
    Msg transaction(Msg requestMsg, int answerTimeoutMs, List<MsgType> answerTypes);
    void send(Msg msg) throws IOException;
    /**
     * Same send, but with a timeout on the send operation.
     * @param msg - message to send
     * @param timeoutMs - send timeout
     * @throws IOException if sending fails
     */
    void send(Msg msg, int timeoutMs) throws IOException;
    byte[] getRecvBuffer();
    /**
     * History is a Consumer<Msg>, so it can be registered here directly.
     */
    void addListener(Consumer<Msg> listener);
    void removeListener(Consumer<Msg> listener);
    boolean isClosed();
    String getName();
    void addOnErrorListener(OnErrorListener onErrorListener);
    void removeOnErrorListener(OnErrorListener onErrorListener);
    void close() throws IOException;
    void setIoLogger(Consumer<byte[]> logger);
}
