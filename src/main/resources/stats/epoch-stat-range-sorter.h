#ifndef EPOCHSTATRANGESORTER_H
#define EPOCHSTATRANGESORTER_H

#include "uavconfdetpojo/stats/epoch-formatted-stat-range.h"

// Assigns each detection to the periods of its start and end times, as rendered by one date pattern
// in one time zone (utcOffset seconds).
class EpochStatRangeSorter {
public:
    explicit EpochStatRangeSorter(std::string dateFormat, long utcOffset = SimpleDateFormat::localOffset())
        : simpleDateFormat(dateFormat, utcOffset) {}

    // One range, or two when the detection starts and ends in different periods.
    StatRangeSet operator()(const DroneDetection& droneDetection) const {
        StatRangeSet res{processEpoch(droneDetection.getStartEpoch())};
        addRange(res, processEpoch(droneDetection.getEndEpoch()));
        return res;
    }

private:
    SimpleDateFormat simpleDateFormat;

    std::shared_ptr<StatRange> processEpoch(long epoch) const {
        return std::make_shared<EpochFormattedStatRange>(simpleDateFormat.format(epoch), simpleDateFormat);
    }
};

#endif
