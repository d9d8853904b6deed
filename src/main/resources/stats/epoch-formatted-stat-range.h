#ifndef EPOCHFORMATTEDSTATRANGE_H
#define EPOCHFORMATTEDSTATRANGE_H

#include <ctime>
#include <stdexcept>

#include "uavconfdetpojo/stats/stat-range.h"

// What the epoch ranges use of java.text.SimpleDateFormat: a strftime pattern (e.g. "%Y-%m-%d") and
// a time zone given as its offset from UTC in seconds (by default the local one).
class SimpleDateFormat {
public:
    explicit SimpleDateFormat(std::string pattern, long utcOffset = localOffset())
        : pattern(pattern), utcOffset(utcOffset) {}

    std::string format(long epochSeconds) const {
        time_t t = epochSeconds + utcOffset;
        tm tm{};
        gmtime_r(&t, &tm);
        char buf[128];
        return std::string(buf, std::strftime(buf, sizeof buf, pattern.c_str(), &tm));
    }

    // Throws std::invalid_argument for text the pattern does not match.
    long parse(const std::string& text) const {
        tm tm{};
        tm.tm_mday = 1;
        if (strptime(text.c_str(), pattern.c_str(), &tm) == nullptr) throw std::invalid_argument("Unparseable date: " + text);
        return timegm(&tm) - utcOffset;
    }

    const std::string& toPattern() const { return pattern; }

    static long localOffset() {
        time_t t = std::time(nullptr);
        tm tm{};
        localtime_r(&t, &tm);
        return tm.tm_gmtoff;
    }

private:
    std::string pattern;
    long utcOffset;
};

// Matches detections whose start or end time, rendered with the date format, equals one stored text,
// such as a single day.
class EpochFormattedStatRange final : public StatRange {
public:
    EpochFormattedStatRange(std::string formattedEpoch, SimpleDateFormat dateFormat)
        : formattedEpoch(formattedEpoch), dateFormat(dateFormat) {}
    EpochFormattedStatRange(std::string formattedEpoch, std::string dateFormat)
        : EpochFormattedStatRange(formattedEpoch, SimpleDateFormat(dateFormat)) {}

    const std::string& getFormattedEpoch() const { return formattedEpoch; }

    bool test(const DroneDetection& droneDetection) const override {
        return dateFormat.format(droneDetection.getStartEpoch()) == formattedEpoch ||
               dateFormat.format(droneDetection.getEndEpoch()) == formattedEpoch;
    }

    // Orders by the instants the texts parse to, each with its own format.
    int compareTo(const StatRange& other) const override {
        auto& range = dynamic_cast<const EpochFormattedStatRange&>(other);
        long a = dateFormat.parse(formattedEpoch), b = range.dateFormat.parse(range.formattedEpoch);
        return (a > b) - (a < b);
    }

    // Formats are compared by pattern only.
    bool equals(const StatRange& other) const override {
        auto range = dynamic_cast<const EpochFormattedStatRange*>(&other);
        return range != nullptr && formattedEpoch == range->formattedEpoch &&
               dateFormat.toPattern() == range->dateFormat.toPattern();
    }

    std::string toString() const override { return "[" + formattedEpoch + "]"; }

private:
    std::string formattedEpoch;
    SimpleDateFormat dateFormat;
};

#endif
