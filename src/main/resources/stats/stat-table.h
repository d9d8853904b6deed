#ifndef STATTABLE_H
#define STATTABLE_H

#include <map>
#include <set>

#include "uavconfdetpojo/stats/stat-collector.h"
#include "uavconfdetpojo/stats/stat-range.h"

// Aggregates detections per range and signal type, plus totals per range and per type, with one
// collector for every cell.
template <class T>
class StatTable {
public:
    using RangeSorter = std::function<StatRangeSet(const DroneDetection&)>;

    // A fixed set of ranges.
    StatTable(StatCollector<T> collector, StatRangeSet ranges) : collector(collector) {
        for (auto& r : ranges) addRange(r);
    }

    // Ranges are discovered from the detections.
    StatTable(StatCollector<T> collector, RangeSorter rangeSorter) : collector(collector), rangeSorter(rangeSorter) {}

    void accept(const DroneDetection& droneDetection) {
        if (rangeSorter)
            for (auto& r : rangeSorter(droneDetection)) addRange(r);
        auto type = droneDetection.getSigType();
        // A detection counts in every range that accepts it.
        for (size_t i = 0; i < ranges_.size(); i++) {
            if (!ranges_[i]->test(droneDetection)) continue;
            totals[i] = collector(totals[i], droneDetection);
            values[i][type] = collector(values[i][type], droneDetection);
        }
        // Type totals also count detections that match no range.
        byType[type] = collector(byType[type], droneDetection);
    }

    const StatRangeSet& ranges() const { return ranges_; }

    std::set<SigTypeEnum> types() const {
        std::set<SigTypeEnum> res;
        for (auto& [type, value] : byType) res.insert(type);
        return res;
    }

    std::optional<T> get(const StatRange& range, SigTypeEnum sigType) const {
        int i = indexOf(range);
        if (i < 0 || !values[i].count(sigType)) return std::nullopt;
        return values[i].at(sigType);
    }

    std::optional<T> totalFor(const StatRange& range) const {
        int i = indexOf(range);
        return i < 0 ? std::nullopt : totals[i];
    }

    std::optional<T> totalFor(SigTypeEnum sigType) const {
        return byType.count(sigType) ? byType.at(sigType) : std::nullopt;
    }

    // Ranges, discovered ones too, survive; only the collected values are dropped.
    void reset() {
        byType.clear();
        values.assign(ranges_.size(), {});
        totals.assign(ranges_.size(), std::nullopt);
    }

private:
    StatCollector<T> collector;
    RangeSorter rangeSorter;
    StatRangeSet ranges_;
    // Per range (same index as ranges_).
    std::vector<std::map<SigTypeEnum, std::optional<T>>> values;
    std::vector<std::optional<T>> totals;
    std::map<SigTypeEnum, std::optional<T>> byType;

    int indexOf(const StatRange& range) const {
        for (size_t i = 0; i < ranges_.size(); i++)
            if (ranges_[i]->equals(range)) return i;
        return -1;
    }

    void addRange(std::shared_ptr<StatRange> range) {
        if (!::addRange(ranges_, range)) return;
        values.emplace_back();
        totals.emplace_back();
    }
};

#endif
