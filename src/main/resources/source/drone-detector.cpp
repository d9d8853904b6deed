#include "uavconfdetpojo/drone-detector.h"

#include <cmath>
#include <ctime>

// Listener exceptions are swallowed, so that a failing listener cannot abort the scan.
static void notify(const DroneDetector::Listener& listener, std::shared_ptr<DroneDetection> detection) {
    try {
        if (listener) listener(detection);
    } catch (...) {
    }
}

DroneDetector::DroneDetector(Listener droneComeListener, Listener droneLeaveListener)
    : droneComeListener(droneComeListener), droneLeaveListener(droneLeaveListener) {}

void DroneDetector::accept(std::shared_ptr<Msg> msg) {
    if (msg == nullptr || msg->getType() != MsgTypeEnum::SCAN_RESULT) return;
    auto& scanMsg = static_cast<ScanResultMsg&>(*msg);
    Freqs freqs = scanMsg.getFreqs();
    for (int i = 0, fsz = freqs.size(); i < fsz; ++i) {
        auto f = freqs[i];
        if (!SigType(f->getType()).isDetect()) continue;
        // Consecutive entries of one detect type form a run; its midpoint frequency is the key.
        int endIndex = getEndIndex(freqs, i);
        auto localMaxFr = freqs[i + (endIndex - i) / 2];
        float fm = localMaxFr->getFreqMHz();
        // Candidates are checked before confirmed drones.
        auto candidate = getCandidate(fm, f->getType());
        auto consumer = candidate ? nullptr : getConsumer(fm, f->getType());
        // Ties keep the midpoint entry.
        for (int k = i; k <= endIndex; ++k)
            if (localMaxFr->getRssi() < freqs[k]->getRssi()) localMaxFr = freqs[k];
        if (candidate) {
            candidate->ttl++;
            candidate->freqs.push_back(localMaxFr);
            candidate->endEpoch = getScanEpoch(scanMsg);
            if (candidate->ttl >= MAX_TTL) {
                // From here on ttl counts missed scans.
                candidate->ttl = 0;
                candidateMap.erase(candidate->freqMHz);
                // The previous observation at this key is overwritten, so it leaves first.
                if (consumerMap.count(fm)) notify(droneLeaveListener, consumerMap[fm]);
                consumerMap[fm] = candidate;
                notify(droneComeListener, candidate);
            }
        } else if (consumer) {
            consumer->ttl = 0;
            consumer->freqs.push_back(localMaxFr);
            consumer->endEpoch = getScanEpoch(scanMsg);
        } else {
            auto ttl = std::make_shared<DroneDetection::Ttl>(f->getType(), getScanEpoch(scanMsg), getScanEpoch(scanMsg),
                                                             Freqs{localMaxFr}, fm, f->getFreqMHz(),
                                                             freqs[endIndex]->getFreqMHz());
            ttl->ttl = 1;
            candidateMap[fm] = ttl;
        }
        i = endIndex;
    }
    // A candidate missing from one scan is dropped; a confirmed drone after MAX_TTL scans.
    std::erase_if(candidateMap, [&](auto& e) { return !isFreqType(e.first, e.second->sigType, freqs); });
    std::erase_if(consumerMap, [&](auto& e) {
        if (isFreqType(e.first, e.second->sigType, freqs) || ++e.second->ttl < MAX_TTL) return false;
        notify(droneLeaveListener, e.second);
        return true;
    });
}

int DroneDetector::getEndIndex(const Freqs& freqs, int current) const {
    auto type = freqs[current]->getType();
    for (current++; current < (int) freqs.size() && freqs[current]->getType() == type; current++);
    return current - 1;
}

void DroneDetector::endOfMessages() {
    // Pending candidates are dropped silently; only confirmed drones get a leave event.
    for (auto& [freq, ttl] : consumerMap) notify(droneLeaveListener, ttl);
    consumerMap.clear();
    candidateMap.clear();
}

long DroneDetector::getScanEpoch(const ScanResultMsg& msg) const {
    return useSystemEpoch ? std::time(nullptr) : msg.getEpoch();
}

bool DroneDetector::isUseSystemEpoch() const { return useSystemEpoch; }

void DroneDetector::setUseSystemEpoch(bool useSystemEpoch) { this->useSystemEpoch = useSystemEpoch; }

bool DroneDetector::isFreqType(float freq, SigTypeEnum sigType, const Freqs& freqs) const {
    for (auto& f : freqs)
        if (std::fabs(f->getFreqMHz() - freq) <= 10 && f->getType() == sigType) return true;
    return false;
}

std::shared_ptr<DroneDetection::Ttl> DroneDetector::getCandidate(float freq, SigTypeEnum sigType) const {
    return getByFreq(freq, sigType, candidateMap);
}

std::shared_ptr<DroneDetection::Ttl> DroneDetector::getConsumer(float freq, SigTypeEnum sigType) const {
    return getByFreq(freq, sigType, consumerMap);
}

std::shared_ptr<DroneDetection::Ttl> DroneDetector::getByFreq(float freq, SigTypeEnum sigType, const TtlMap& map) const {
    for (auto& [f, ttl] : map)
        if (std::fabs(f - freq) <= 10 && ttl->sigType == sigType) return ttl;
    return nullptr;
}

DroneDetector::Listener DroneDetector::getDroneComeListener() const { return droneComeListener; }

void DroneDetector::setDroneComeListener(Listener droneComeListener) { this->droneComeListener = droneComeListener; }

DroneDetector::Listener DroneDetector::getDroneLeaveListener() const { return droneLeaveListener; }

void DroneDetector::setDroneLeaveListener(Listener droneLeaveListener) { this->droneLeaveListener = droneLeaveListener; }
