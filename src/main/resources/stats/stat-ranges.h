#ifndef STATRANGES_H
#define STATRANGES_H

#include "uavconfdetpojo/stats/freq-stat-range.h"

class StatRanges {
public:
    // quantity neighbouring ranges sharing their edges: start 2400, step 20 gives [2400, 2420],
    // [2420, 2440], ...
    static StatRangeSet frequencies(float start, float step, int quantity) {
        StatRangeSet result;
        for (int i = 0; i < quantity; i++) addRange(result, std::make_shared<FreqStatRange>(start + i * step, start + (i + 1) * step));
        return result;
    }
};

#endif
