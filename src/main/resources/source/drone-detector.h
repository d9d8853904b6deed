#ifndef DRONEDETECTOR_H
#define DRONEDETECTOR_H

#include <functional>
#include <map>
#include <memory>
#include <vector>

#include "uavconfdetpojo/drone-detection.h"
#include "uavconfdetpojo/msg/scan-result-msg.h"

// C++ counterpart of ru.ixsatia.uavconfdetpojo.DroneDetector: detects drones from consecutive scan
// results fed to accept(). A candidate is confirmed on its third consecutive scan and released after
// three consecutive scans without it; endOfMessages() releases every confirmed drone.
class DroneDetector {
public:
    using Listener = std::function<void(std::shared_ptr<DroneDetection>)>;

    DroneDetector() = default;
    DroneDetector(Listener droneComeListener, Listener droneLeaveListener);

    // Messages other than SCAN_RESULT are ignored.
    void accept(std::shared_ptr<Msg> msg);
    void endOfMessages();
    bool isUseSystemEpoch() const;
    // True: scan times come from the local clock instead of the message epoch.
    void setUseSystemEpoch(bool useSystemEpoch);
    Listener getDroneComeListener() const;
    void setDroneComeListener(Listener droneComeListener);
    Listener getDroneLeaveListener() const;
    void setDroneLeaveListener(Listener droneLeaveListener);

protected:
    using Freqs = std::vector<std::shared_ptr<FreqScanResult>>;
    using TtlMap = std::map<float, std::shared_ptr<DroneDetection::Ttl>>;

    // Whether freqs hold a sigType entry within 10 MHz of freq.
    bool isFreqType(float freq, SigTypeEnum sigType, const Freqs& freqs) const;
    // The tracked entry of sigType within 10 MHz of freq, or nullptr.
    std::shared_ptr<DroneDetection::Ttl> getCandidate(float freq, SigTypeEnum sigType) const;
    std::shared_ptr<DroneDetection::Ttl> getConsumer(float freq, SigTypeEnum sigType) const;
    std::shared_ptr<DroneDetection::Ttl> getByFreq(float freq, SigTypeEnum sigType, const TtlMap& map) const;

private:
    static constexpr int MAX_TTL = 3;

    bool useSystemEpoch = false;
    // Keyed by the midpoint frequency of the run that created the entry.
    TtlMap candidateMap;
    TtlMap consumerMap;
    Listener droneComeListener;
    Listener droneLeaveListener;

    int getEndIndex(const Freqs& freqs, int current) const;
    long getScanEpoch(const ScanResultMsg& msg) const;
};

#endif
