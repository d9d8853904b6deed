#ifndef UAVCONFDETPOJO_SERIAL_INTERFACE_ADAPTER_H
#define UAVCONFDETPOJO_SERIAL_INTERFACE_ADAPTER_H

#include <atomic>
#include <exception>
#include <mutex>

#include "uavconfdetpojo/util/json-merger.h"
#include "uavconfdetpojo/util/serial-interface.h"

// C++ counterpart of ru.ixsatia.uavconfdetector.SerialInterfaceAdapter: subclasses supply sendBytes
// and feed received bytes to processNewData, which cuts JSON objects out of the stream and hands the
// parsed messages to the listeners.
class SerialInterfaceAdapter : public SerialInterface {
public:
    // Milliseconds; shared by every adapter.
    static int SEND_TIMEOUT;
    static int LAST_PARSED_TIMEOUT;

    std::shared_ptr<Msg> transaction(std::shared_ptr<Msg> msgIn, int timeout,
                                     std::vector<MsgTypeEnum> expectedResponse) override;
    void send(std::shared_ptr<Msg> msg, int timeout) override;
    void send(std::shared_ptr<Msg> msg) override;
    std::vector<uint8_t> getRecvBuffer() override;
    void setIoLogger(std::function<void(std::vector<uint8_t>)> ioLogger) override;
    std::function<void(std::vector<uint8_t>)> getIoLogger();
    void addListener(MsgListener listener) override;
    void removeListener(MsgListener listener) override;
    void addOnErrorListener(std::shared_ptr<OnErrorListener> listener) override;
    void removeOnErrorListener(std::shared_ptr<OnErrorListener> listener) override;
    static bool isDebugIO();
    static void setDebugIO(bool debugIO);

protected:
    virtual void sendBytes(const std::vector<uint8_t>& bytes, int timeout) = 0;
    void fireMsg(std::shared_ptr<Msg> msg);
    // Drops the partial receive buffer, so parsing restarts with the next bytes.
    void fireError(const std::exception& e);
    void processNewData(const std::vector<uint8_t>& newData);

private:
    static bool debugIO;
    std::function<void(std::vector<uint8_t>)> ioLogger = [](std::vector<uint8_t>) {};
    std::vector<MsgListener> msgListeners;
    std::vector<std::shared_ptr<OnErrorListener>> onErrorListeners;
    std::recursive_mutex mutex;
    std::atomic<int> trIdHolder{0};
    JsonMerger merger;
    long long lastParsed = 0;
};

#endif
