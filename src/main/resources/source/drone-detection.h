#ifndef DRONEDETECTION_H
#define DRONEDETECTION_H

#include <memory>
#include <vector>

#include "uavconfdetpojo/freq-scan-result.h"
#include "uavconfdetpojo/sig-type.h"
#include "uavconfdetpojo/util/json.hpp"

// C++ counterpart of ru.ixsatia.uavconfdetpojo.DroneDetection: one drone detection, a run of
// same-type scan entries seen from startEpoch to endEpoch (seconds). freqMHz is the key frequency of
// the run, startFreqMHz..endFreqMHz its span in the scan that first found it.
class DroneDetection {
public:
    NLOHMANN_DEFINE_TYPE_INTRUSIVE_WITH_DEFAULT(DroneDetection, sigType, startEpoch, endEpoch, freqs, freqMHz,
                                                startFreqMHz, endFreqMHz)

    class Ttl;

    DroneDetection() = default;
    DroneDetection(SigTypeEnum sigType, long startEpoch, long endEpoch, std::vector<std::shared_ptr<FreqScanResult>> freqs,
                   float freqMHz, float startFreqMHz, float endFreqMHz);

    SigTypeEnum getSigType() const;
    long getStartEpoch() const;
    long getEndEpoch() const;
    std::vector<std::shared_ptr<FreqScanResult>> getFreqs() const;
    float getFreqMHz() const;
    float getStartFreqMHz() const;
    float getEndFreqMHz() const;
    // By value, freqs entry by entry through their pointers: the generated classes that hold a
    // DroneDetection compare it with !=.
    bool operator==(const DroneDetection& other) const;

protected:
    // DroneDetector updates a tracked detection in place (same package in Java).
    friend class DroneDetector;

    SigTypeEnum sigType{};
    long startEpoch = 0;
    long endEpoch = 0;
    std::vector<std::shared_ptr<FreqScanResult>> freqs;
    float freqMHz = 0;
    float startFreqMHz = 0;
    float endFreqMHz = 0;
};

// Detection as tracked by DroneDetector. ttl counts scans: hits while a candidate, misses once
// confirmed. It is not serialised.
class DroneDetection::Ttl : public DroneDetection {
public:
    using DroneDetection::DroneDetection;
    int ttl = 0;
};

#endif
