#ifndef FREQSTATRANGE_H
#define FREQSTATRANGE_H

#include "uavconfdetpojo/stats/default-stat-range.h"

// Frequency range in MHz with inclusive bounds.
class FreqStatRange final : public DefaultStatRange<float> {
public:
    explicit FreqStatRange(float freqMHz) : FreqStatRange(freqMHz, freqMHz) {}
    FreqStatRange(float lowerBound, float upperBound)
        : DefaultStatRange([](const DroneDetection& d) { return d.getFreqMHz(); },
                           [](const float& a, const float& b) { return (a > b) - (a < b); }, lowerBound, upperBound) {}
};

#endif
