#ifndef DEFAULTSTATRANGE_H
#define DEFAULTSTATRANGE_H

#include <cstdio>
#include <functional>
#include <sstream>
#include <typeinfo>

#include "uavconfdetpojo/stats/stat-range.h"

// A range over one detection attribute; both bounds are inclusive and ordered by the comparator.
// Subclasses fix the mapper and the comparator.
template <class T>
class DefaultStatRange : public StatRange {
public:
    using Mapper = std::function<T(const DroneDetection&)>;
    using Comparator = std::function<int(const T&, const T&)>;

    const T& getLowerBound() const { return lowerBound; }
    const T& getUpperBound() const { return upperBound; }

    bool test(const DroneDetection& droneDetection) const override {
        T value = detMapper(droneDetection);
        return comparator(value, lowerBound) >= 0 && comparator(value, upperBound) <= 0;
    }

    // Only ranges of exactly the same class compare; by lower bound, then upper.
    int compareTo(const StatRange& other) const override {
        if (typeid(other) != typeid(*this)) throw std::bad_cast();
        auto& o = static_cast<const DefaultStatRange&>(other);
        int lowerCompare = comparator(lowerBound, o.lowerBound);
        return lowerCompare != 0 ? lowerCompare : comparator(upperBound, o.upperBound);
    }

    bool equals(const StatRange& other) const override {
        if (typeid(other) != typeid(*this)) return false;
        auto& o = static_cast<const DefaultStatRange&>(other);
        return lowerBound == o.lowerBound && upperBound == o.upperBound;
    }

    std::string toString() const override {
        std::ostringstream s;
        s << "[" << lowerBound << ", " << upperBound << "]";
        return s.str();
    }

    // Formats a DefaultStatRange<T> with a printf format taking the lower and then the upper bound,
    // e.g. "%.0f-%.0f" gives "100-200"; other ranges give toString().
    class Formatter {
    public:
        explicit Formatter(std::string format) : format(format) {}
        std::string operator()(const StatRange& statRange) const {
            auto range = dynamic_cast<const DefaultStatRange*>(&statRange);
            if (range == nullptr) return statRange.toString();
            char buf[256];
            std::snprintf(buf, sizeof buf, format.c_str(), range->lowerBound, range->upperBound);
            return buf;
        }

    private:
        std::string format;
    };

protected:
    // A single bound gives a point range.
    DefaultStatRange(Mapper detMapper, Comparator comparator, T bound)
        : DefaultStatRange(detMapper, comparator, bound, bound) {}
    DefaultStatRange(Mapper detMapper, Comparator comparator, T lowerBound, T upperBound)
        : detMapper(detMapper), comparator(comparator), lowerBound(lowerBound), upperBound(upperBound) {}

private:
    Mapper detMapper;
    Comparator comparator;
    T lowerBound;
    T upperBound;
};

#endif
