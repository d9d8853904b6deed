#include "uavconfdetpojo/drone-detection-iterator.h"

#include "uavconfdetpojo/drone-detector.h"

DroneDetectionIterator::DroneDetectionIterator(const std::vector<uint8_t>& log) {
    DroneDetector detector(nullptr, [this](std::shared_ptr<DroneDetection> d) { detections.push_back(d); });
    for (auto& scan : ScanResultMsg::parseInputStream(log)) detector.accept(scan);
    detector.endOfMessages();
}

bool DroneDetectionIterator::hasNext() const { return pos < detections.size(); }

std::shared_ptr<DroneDetection> DroneDetectionIterator::next() { return hasNext() ? detections[pos++] : nullptr; }
