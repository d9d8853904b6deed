#include <gtest/gtest.h>

#include "uavconfdetpojo/stats/freq-stat-range-sorter.h"

static DroneDetection at(float freqMHz) { return DroneDetection(SigTypeEnum::FPV, 0, 0, {}, freqMHz, freqMHz, freqMHz); }

TEST(FreqStatRangeSorterTest, FixedWidthBucketsFromZero) {
    FreqStatRangeSorter sorter(100);
    auto ranges = sorter(at(2437.5f));
    ASSERT_EQ(ranges.size(), 1u);
    EXPECT_TRUE(ranges[0]->equals(FreqStatRange(2400, 2500)));
    EXPECT_TRUE(ranges[0]->test(at(2437.5f)));
    EXPECT_TRUE(sorter(at(50))[0]->equals(FreqStatRange(0, 100)));
    EXPECT_EQ(sorter(at(2500))[0]->toString(), "[2500, 2600]");
}

TEST(FreqStatRangeTest, InclusiveBoundsOrderAndFormat) {
    FreqStatRange r(100, 200);
    EXPECT_TRUE(r.test(at(100)));
    EXPECT_TRUE(r.test(at(200)));
    EXPECT_FALSE(r.test(at(200.5f)));
    EXPECT_TRUE(FreqStatRange(150).test(at(150)));
    EXPECT_LT(r.compareTo(FreqStatRange(100, 300)), 0);
    EXPECT_LT(FreqStatRange(100, 300).compareTo(FreqStatRange(150, 160)), 0);
    EXPECT_EQ(r.compareTo(FreqStatRange(100, 200)), 0);
    EXPECT_EQ(FreqStatRange::Formatter("%.0f-%.0f")(r), "100-200");
}
