#include <gtest/gtest.h>

#include "uavconfdetpojo/stats/epoch-stat-range-sorter.h"

static const long DAY = 86400;

static DroneDetection seen(long start, long end) { return DroneDetection(SigTypeEnum::DIG, start, end, {}, 2400, 2400, 2400); }

TEST(EpochStatRangeSorterTest, OneRangePerPeriodOfStartAndEnd) {
    EpochStatRangeSorter sorter("%Y-%m-%d", 0);
    auto same = sorter(seen(19000 * DAY + 10, 19000 * DAY + 500));
    ASSERT_EQ(same.size(), 1u);
    EXPECT_EQ(same[0]->toString(), "[2022-01-08]");
    auto two = sorter(seen(19000 * DAY + 10, 19001 * DAY + 5));
    ASSERT_EQ(two.size(), 2u);
    EXPECT_EQ(two[1]->toString(), "[2022-01-09]");
    EXPECT_TRUE(two[0]->test(seen(19000 * DAY, 19000 * DAY)));
    EXPECT_LT(two[0]->compareTo(*two[1]), 0);
}

TEST(EpochStatRangeSorterTest, TimeZoneOffsetShiftsThePeriod) {
    EpochStatRangeSorter sorter("%Y-%m-%d %H", 3 * 3600);
    EXPECT_EQ(sorter(seen(19000 * DAY, 19000 * DAY))[0]->toString(), "[2022-01-08 03]");
}
