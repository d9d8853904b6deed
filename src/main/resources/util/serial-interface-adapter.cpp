#include "uavconfdetpojo/util/serial-interface-adapter.h"

#include <algorithm>
#include <chrono>
#include <condition_variable>

#include "uavconfdetpojo/msg/fail-msg.h"
#include "uavconfdetpojo/msg/ok-msg.h"
#include "uavconfdetpojo/util/log.h"

static const std::string TAG = "UAV24";  // Constants.Tags.TAG

int SerialInterfaceAdapter::SEND_TIMEOUT = 2000;
int SerialInterfaceAdapter::LAST_PARSED_TIMEOUT = 5000;
bool SerialInterfaceAdapter::debugIO = false;

static long long nowMs() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(
        std::chrono::steady_clock::now().time_since_epoch()).count();
}

std::shared_ptr<Msg> SerialInterfaceAdapter::transaction(std::shared_ptr<Msg> msgIn, int timeout,
                                                         std::vector<MsgTypeEnum> expectedResponse) {
    int trId = trIdHolder++;
    // Shared with the listener, which may still run on the reader thread after this returns.
    struct Answer {
        std::mutex m;
        std::condition_variable cv;
        std::shared_ptr<Msg> msg;
    };
    auto answer = std::make_shared<Answer>();
    MsgTypeEnum sent = msgIn->getType();
    // Accepts only an expected type, and an OK or FAIL only if it answers the sent message's type.
    auto listener = std::make_shared<std::function<void(std::shared_ptr<Msg>)>>([=](std::shared_ptr<Msg> msg) {
        auto type = msg->getType();
        if (std::find(expectedResponse.begin(), expectedResponse.end(), type) == expectedResponse.end()) return;
        if (type == MsgTypeEnum::OK && std::static_pointer_cast<OkMsg>(msg)->getRespOn() != sent) return;
        if (type == MsgTypeEnum::FAIL && std::static_pointer_cast<FailMsg>(msg)->getRespOn() != sent) return;
        std::lock_guard<std::mutex> lock(answer->m);
        answer->msg = msg;
        answer->cv.notify_all();
    });
    // Registered before sending, so that a quick reply is still caught.
    addListener(listener);
    try {
        send(msgIn, timeout);
    } catch (const std::exception& e) {
        Log::e(TAG, "transaction " + std::to_string(trId) + " send ERROR: " + e.what());
    }
    {
        std::unique_lock<std::mutex> lock(answer->m);
        // A timeout of 0 waits with no limit.
        auto got = [&] { return answer->msg != nullptr; };
        if (timeout > 0) answer->cv.wait_for(lock, std::chrono::milliseconds(timeout), got);
        else answer->cv.wait(lock, got);
    }
    removeListener(listener);
    std::lock_guard<std::mutex> lock(answer->m);
    // Null when nothing matching arrived in time.
    return answer->msg;
}

void SerialInterfaceAdapter::send(std::shared_ptr<Msg> msg, int timeout) {
    std::string s = nlohmann::json(msg).dump();
    if (isDebugIO()) Log::d(TAG, "out msg:\n" + s + "\n");
    sendBytes(std::vector<uint8_t>(s.begin(), s.end()), timeout);
}

void SerialInterfaceAdapter::send(std::shared_ptr<Msg> msg) { send(msg, SEND_TIMEOUT); }

std::vector<uint8_t> SerialInterfaceAdapter::getRecvBuffer() {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    return merger.getBuffer().toByteArray();
}

void SerialInterfaceAdapter::setIoLogger(std::function<void(std::vector<uint8_t>)> ioLogger) { this->ioLogger = ioLogger; }

std::function<void(std::vector<uint8_t>)> SerialInterfaceAdapter::getIoLogger() { return ioLogger; }

void SerialInterfaceAdapter::addListener(MsgListener listener) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    msgListeners.push_back(listener);
}

void SerialInterfaceAdapter::removeListener(MsgListener listener) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    std::erase(msgListeners, listener);
}

void SerialInterfaceAdapter::addOnErrorListener(std::shared_ptr<OnErrorListener> listener) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    onErrorListeners.push_back(listener);
}

void SerialInterfaceAdapter::removeOnErrorListener(std::shared_ptr<OnErrorListener> listener) {
    std::lock_guard<std::recursive_mutex> lock(mutex);
    std::erase(onErrorListeners, listener);
}

bool SerialInterfaceAdapter::isDebugIO() { return debugIO; }

void SerialInterfaceAdapter::setDebugIO(bool debugIO) { SerialInterfaceAdapter::debugIO = debugIO; }

void SerialInterfaceAdapter::fireMsg(std::shared_ptr<Msg> msg) {
    // Java strips null CONFIG ranges here; json.hpp already leaves unknown enum names out of lists.
    std::vector<MsgListener> listeners;
    {
        std::lock_guard<std::recursive_mutex> lock(mutex);
        listeners = msgListeners;
    }
    // A failing listener is logged and the rest still run.
    for (auto& l : listeners) {
        try {
            (*l)(msg);
        } catch (const std::exception& e) {
            Log::e(TAG, std::string("listener error: ") + e.what());
        }
    }
}

void SerialInterfaceAdapter::fireError(const std::exception& e) {
    std::vector<std::shared_ptr<OnErrorListener>> listeners;
    {
        std::lock_guard<std::recursive_mutex> lock(mutex);
        listeners = onErrorListeners;
        merger.reset();
    }
    for (auto& l : listeners) l->acceptError(e);
    std::string s = std::string("<<<error: ") + e.what() + ">>>\n";
    ioLogger(std::vector<uint8_t>(s.begin(), s.end()));
}

void SerialInterfaceAdapter::processNewData(const std::vector<uint8_t>& newData) {
    std::vector<std::string> bodies;
    {
        std::lock_guard<std::recursive_mutex> lock(mutex);
        size_t sizeBeforeWrite = merger.getBuffer().size();
        // The timeout counts from the first byte of an unfinished message.
        if (sizeBeforeWrite == 0) lastParsed = nowMs();
        bodies = merger.write(newData);
        ioLogger(newData);
        if (!bodies.empty()) {
            lastParsed = nowMs();
        } else if (sizeBeforeWrite > 0 && nowMs() - lastParsed > LAST_PARSED_TIMEOUT) {
            Log::w(TAG, "reset recv buffer by LAST_PARSED_TIMEOUT:\n" + merger.getBuffer().toString());
            merger.trim();
            lastParsed = nowMs();
        }
    }
    for (auto& body : bodies) {
        std::shared_ptr<Msg> msg;
        try {
            // The polymorphic from_json reads the type first, then the concrete class.
            msg = nlohmann::json::parse(body).get<std::shared_ptr<Msg>>();
        } catch (const std::exception&) {
            continue;  // not JSON
        }
        if (msg == nullptr) {
            Log::w(TAG, "received unknown msg type: " + body);
            continue;
        }
        if (isDebugIO()) Log::d(TAG, " in msg:\n" + body + "\n");
        fireMsg(msg);
    }
}
