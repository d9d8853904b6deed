#ifndef STATRANGE_H
#define STATRANGE_H

#include <algorithm>
#include <memory>
#include <string>
#include <vector>

#include "uavconfdetpojo/drone-detection.h"

// C++ counterpart of ru.ixsatia.uavconfdetpojo.stats.StatRange: a Predicate<DroneDetection> that is
// Comparable with ranges of its own class.
class StatRange {
public:
    virtual ~StatRange() = default;
    virtual bool test(const DroneDetection& droneDetection) const = 0;
    // Throws std::bad_cast for a range of another class.
    virtual int compareTo(const StatRange& other) const = 0;
    virtual bool equals(const StatRange& other) const = 0;
    virtual std::string toString() const = 0;
};

// Set<StatRange> in insertion order (Java's LinkedHashSet), equal ranges kept once.
using StatRangeSet = std::vector<std::shared_ptr<StatRange>>;

// Set.add: appends the range unless an equal one is there; true if appended.
inline bool addRange(StatRangeSet& set, std::shared_ptr<StatRange> range) {
    if (std::any_of(set.begin(), set.end(), [&](auto& r) { return r->equals(*range); })) return false;
    set.push_back(range);
    return true;
}

#endif
