#include <gtest/gtest.h>

#include "uavconfdetpojo/stats/freq-stat-range-sorter.h"
#include "uavconfdetpojo/stats/stat-ranges.h"
#include "uavconfdetpojo/stats/stat-table.h"

static DroneDetection at(SigTypeEnum type, float freqMHz) { return DroneDetection(type, 0, 0, {}, freqMHz, freqMHz, freqMHz); }

TEST(StatTableTest, FixedRangesCountPerRangeAndType) {
    auto ranges = StatRanges::frequencies(2400, 20, 3);
    ASSERT_EQ(ranges.size(), 3u);
    StatTable<long> table(StatCollectors::count(), ranges);
    table.accept(at(SigTypeEnum::FPV, 2410));
    table.accept(at(SigTypeEnum::FPV, 2420));  // on the shared edge: counts in both ranges
    table.accept(at(SigTypeEnum::DIG, 2445));
    table.accept(at(SigTypeEnum::WIFI, 5800));  // in no range
    EXPECT_EQ(table.get(FreqStatRange(2400, 2420), SigTypeEnum::FPV), 2);
    EXPECT_EQ(table.get(FreqStatRange(2420, 2440), SigTypeEnum::FPV), 1);
    EXPECT_EQ(table.get(FreqStatRange(2420, 2440), SigTypeEnum::DIG), std::nullopt);
    EXPECT_EQ(table.totalFor(FreqStatRange(2440, 2460)), 1);
    EXPECT_EQ(table.totalFor(FreqStatRange(2460, 2480)), std::nullopt);
    EXPECT_EQ(table.totalFor(SigTypeEnum::WIFI), 1);
    EXPECT_EQ(table.types(), (std::set<SigTypeEnum>{SigTypeEnum::WIFI, SigTypeEnum::DIG, SigTypeEnum::FPV}));
    table.reset();
    EXPECT_EQ(table.ranges().size(), 3u);
    EXPECT_TRUE(table.types().empty());
    EXPECT_EQ(table.get(FreqStatRange(2400, 2420), SigTypeEnum::FPV), std::nullopt);
}

TEST(StatTableTest, SorterDiscoversRanges) {
    StatTable<long> table(StatCollectors::count(), FreqStatRangeSorter(1000));
    table.accept(at(SigTypeEnum::FPV, 5800));
    table.accept(at(SigTypeEnum::FPV, 5750));
    table.accept(at(SigTypeEnum::DIG, 2400));
    ASSERT_EQ(table.ranges().size(), 2u);
    EXPECT_EQ(table.ranges()[1]->toString(), "[2000, 3000]");
    EXPECT_EQ(table.get(FreqStatRange(5000, 6000), SigTypeEnum::FPV), 2);
    table.reset();
    EXPECT_EQ(table.ranges().size(), 2u);
}
