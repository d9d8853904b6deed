#ifndef DRONEDETECTIONITERATOR_H
#define DRONEDETECTIONITERATOR_H

#include <cstdint>
#include <memory>
#include <vector>

#include "uavconfdetpojo/drone-detection.h"

// Walks the drone detections of a scan log (ScanResultMsg records, as parseInputStream reads them):
// the scans go through a DroneDetector, and each detection that ends (its drone left, or the log
// ended) is one item, in that order.
class DroneDetectionIterator {
public:
    explicit DroneDetectionIterator(const std::vector<uint8_t>& log);
    bool hasNext() const;
    // nullptr once every detection was returned.
    std::shared_ptr<DroneDetection> next();

private:
    std::vector<std::shared_ptr<DroneDetection>> detections;
    size_t pos = 0;
};

#endif
