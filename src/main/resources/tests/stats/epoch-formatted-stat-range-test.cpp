#include <gtest/gtest.h>

#include "uavconfdetpojo/stats/epoch-formatted-stat-range.h"
#include "uavconfdetpojo/stats/freq-stat-range.h"

static DroneDetection seen(long start, long end) { return DroneDetection(SigTypeEnum::FPV, start, end, {}, 2400, 2400, 2400); }

TEST(EpochFormattedStatRangeTest, MatchesStartOrEndOnly) {
    EpochFormattedStatRange jan8("2022-01-08", SimpleDateFormat("%Y-%m-%d", 0));
    EXPECT_EQ(jan8.getFormattedEpoch(), "2022-01-08");
    EXPECT_TRUE(jan8.test(seen(1641600000, 1641600000)));
    EXPECT_TRUE(jan8.test(seen(1641500000, 1641600000)));
    EXPECT_FALSE(jan8.test(seen(1641500000, 1641800000)));
    EXPECT_EQ(jan8.toString(), "[2022-01-08]");
}

TEST(EpochFormattedStatRangeTest, OrderAndEquality) {
    SimpleDateFormat f("%Y-%m-%d", 0);
    EpochFormattedStatRange a("2022-01-08", f), b("2022-01-10", f);
    EXPECT_LT(a.compareTo(b), 0);
    EXPECT_GT(b.compareTo(a), 0);
    EXPECT_EQ(a.compareTo(EpochFormattedStatRange("2022-01-08", "%Y-%m-%d")), 0);
    EXPECT_TRUE(a.equals(EpochFormattedStatRange("2022-01-08", SimpleDateFormat("%Y-%m-%d", 3600))));
    EXPECT_FALSE(a.equals(EpochFormattedStatRange("2022-01-08", "%Y-%m-%d %H")));
    EXPECT_FALSE(a.equals(FreqStatRange(1, 2)));
    EXPECT_THROW(a.compareTo(FreqStatRange(1, 2)), std::bad_cast);
    EXPECT_THROW(a.compareTo(EpochFormattedStatRange("January", "%Y-%m-%d")), std::invalid_argument);
}
