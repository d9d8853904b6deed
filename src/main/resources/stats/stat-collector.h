#ifndef STATCOLLECTOR_H
#define STATCOLLECTOR_H

#include <functional>
#include <memory>
#include <optional>

#include "uavconfdetpojo/drone-detection.h"

// C++ counterpart of StatCollector<T>: the new total from the old one (empty on the first hit) and a
// detection.
template <class T>
using StatCollector = std::function<T(std::optional<T>, const DroneDetection&)>;

// The static factories of the Java StatCollector interface.
namespace StatCollectors {

inline StatCollector<long> count() {
    return [](std::optional<long> total, const DroneDetection&) { return total ? *total + 1 : 1; };
}

// Keeps one sum and count across all calls and ignores the total passed in.
inline StatCollector<double> average(std::function<double(const DroneDetection&)> detMapper) {
    auto sum = std::make_shared<double>(0.0);
    auto count = std::make_shared<int>(0);
    return [=](std::optional<double>, const DroneDetection& detection) {
        *sum += detMapper(detection);
        return *sum / ++*count;
    };
}

}  // namespace StatCollectors

#endif
