#ifndef FREQSTATRANGESORTER_H
#define FREQSTATRANGESORTER_H

#include "uavconfdetpojo/stats/freq-stat-range.h"

// Assigns each detection to a fixed-width frequency bucket counted from zero: with width 100,
// 2437.5 MHz goes to [2400, 2500].
class FreqStatRangeSorter {
public:
    explicit FreqStatRangeSorter(int rangeWidth) : rangeWidth(rangeWidth) {}

    StatRangeSet operator()(const DroneDetection& droneDetection) const {
        float zoomedFreq = droneDetection.getFreqMHz() / rangeWidth;
        if (zoomedFreq < 1) return {std::make_shared<FreqStatRange>(0, rangeWidth)};
        int lowerBound = rangeWidth * (int) zoomedFreq;
        return {std::make_shared<FreqStatRange>(lowerBound, lowerBound + rangeWidth)};
    }

private:
    int rangeWidth;
};

#endif
