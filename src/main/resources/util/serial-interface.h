#ifndef UAVCONFDETPOJO_SERIAL_INTERFACE_H
#define UAVCONFDETPOJO_SERIAL_INTERFACE_H

#include <cstdint>
#include <functional>
#include <memory>
#include <string>
#include <vector>

#include "uavconfdetpojo/msg/msg.h"
#include "uavconfdetpojo/util/on-error-listener.h"

// Listeners are compared by pointer, as Java compares the Consumer instances.
using MsgListener = std::shared_ptr<std::function<void(std::shared_ptr<Msg>)>>;

// C++ counterpart of ru.ixsatia.uavconfdetector.SerialInterface.
class SerialInterface {
public:
    virtual ~SerialInterface() = default;
    virtual std::shared_ptr<Msg> transaction(std::shared_ptr<Msg> requestMsg, int answerTimeoutMs,
                                             std::vector<MsgTypeEnum> answerTypes) = 0;
    virtual void send(std::shared_ptr<Msg> msg) = 0;
    // Same send, with a timeout on the send operation.
    virtual void send(std::shared_ptr<Msg> msg, int timeoutMs) = 0;
    virtual std::vector<uint8_t> getRecvBuffer() = 0;
    virtual void addListener(MsgListener listener) = 0;
    virtual void removeListener(MsgListener listener) = 0;
    virtual bool isClosed() = 0;
    virtual std::string getName() = 0;
    virtual void addOnErrorListener(std::shared_ptr<OnErrorListener> onErrorListener) = 0;
    virtual void removeOnErrorListener(std::shared_ptr<OnErrorListener> onErrorListener) = 0;
    virtual void close() = 0;
    virtual void setIoLogger(std::function<void(std::vector<uint8_t>)> logger) = 0;
};

#endif
