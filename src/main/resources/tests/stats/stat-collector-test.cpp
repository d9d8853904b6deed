#include <gtest/gtest.h>

#include "uavconfdetpojo/stats/stat-collector.h"

TEST(StatCollectorTest, CountStartsAtOne) {
    auto count = StatCollectors::count();
    DroneDetection d;
    EXPECT_EQ(count(std::nullopt, d), 1);
    EXPECT_EQ(count(41, d), 42);
}

TEST(StatCollectorTest, AverageKeepsOneSumForAllCalls) {
    auto average = StatCollectors::average([](const DroneDetection& d) { return (double) d.getFreqMHz(); });
    EXPECT_DOUBLE_EQ(average(std::nullopt, DroneDetection(SigTypeEnum::FPV, 0, 0, {}, 2, 2, 2)), 2.0);
    EXPECT_DOUBLE_EQ(average(100.0, DroneDetection(SigTypeEnum::DIG, 0, 0, {}, 4, 4, 4)), 3.0);
}
