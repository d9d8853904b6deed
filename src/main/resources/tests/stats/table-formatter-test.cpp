#include <gtest/gtest.h>

#include "uavconfdetpojo/stats/stat-columns.h"
#include "uavconfdetpojo/stats/stat-ranges.h"
#include "uavconfdetpojo/stats/stat-table-formatter.h"

static DroneDetection at(SigTypeEnum type, float freqMHz) { return DroneDetection(type, 0, 0, {}, freqMHz, freqMHz, freqMHz); }

static std::string count(std::optional<long> v) { return v ? std::to_string(*v) : "-"; }

TEST(TableFormatterTest, StatTableView) {
    StatTable<long> table(StatCollectors::count(), StatRanges::frequencies(2400, 100, 2));
    table.accept(at(SigTypeEnum::FPV, 2410));
    table.accept(at(SigTypeEnum::DIG, 2450));
    table.accept(at(SigTypeEnum::FPV, 2550));
    auto formatter = StatTableFormatter<long>::builder()
                         .rangeFormatter(FreqStatRange::Formatter("%.0f-%.0f"))
                         .rangeOrder([](const StatTable<long>& t) { return StatRangeSet(t.ranges().rbegin(), t.ranges().rend()); })
                         .columns({StatColumns::ofSigType<long>(SigTypeEnum::FPV, "FPV", count),
                                   StatColumns::ofSigType<long>(SigTypeEnum::DIG, "DIG", count),
                                   StatColumns::aggregate<long>("ALL", [](const StatTable<long>& t, const StatRange& r) {
                                       return count(t.totalFor(r));
                                   })})
                         .build();
    auto view = formatter.bind(table);
    EXPECT_EQ(view->headers(), (std::vector<std::string>{"FPV", "DIG", "ALL"}));
    EXPECT_EQ(view->rows(), (std::vector<std::string>{"2500-2600", "2400-2500"}));
    EXPECT_EQ(view->cell(0, 1), "-");
    EXPECT_EQ(view->cell(1, 2), "2");
    // Cells read the table's current values.
    table.accept(at(SigTypeEnum::DIG, 2560));
    EXPECT_EQ(view->cell(0, 1), "1");
    EXPECT_THROW(view->cell(2, 0), std::out_of_range);
}

TEST(TableFormatterTest, BuilderNeedsEverySetting) {
    EXPECT_THROW(StatTableFormatter<long>::builder().build(), std::logic_error);
    EXPECT_THROW(StatTableFormatter<long>::builder()
                     .rangeFormatter([](const StatRange& r) { return r.toString(); })
                     .rangeOrder([](const StatTable<long>& t) { return t.ranges(); })
                     .build(),
                 std::logic_error);
}
