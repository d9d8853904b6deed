#include <gtest/gtest.h>

#include <sstream>

#include "uavconfdetpojo/stats/csv-stat-exporter.h"
#include "uavconfdetpojo/stats/stat-columns.h"
#include "uavconfdetpojo/stats/stat-ranges.h"
#include "uavconfdetpojo/stats/stat-table-formatter.h"

TEST(CsvStatExporterTest, HeaderRowThenOneLinePerRange) {
    StatTable<long> table(StatCollectors::count(), StatRanges::frequencies(5700, 100, 2));
    table.accept(DroneDetection(SigTypeEnum::FPV, 0, 0, {}, 5750, 5750, 5750));
    auto view = StatTableFormatter<long>::builder()
                    .rangeFormatter(FreqStatRange::Formatter("%.0f"))
                    .rangeOrder([](const StatTable<long>& t) { return t.ranges(); })
                    .columns({StatColumns::ofSigType<long>(SigTypeEnum::FPV, "FPV",
                                                           [](std::optional<long> v) { return std::to_string(v.value_or(0)); })})
                    .build()
                    .bind(table);
    std::ostringstream out;
    CsvStatExporter().exportTo(*view, out);
    EXPECT_EQ(out.str(), ",FPV\n5700,1\n5800,0");
    std::ostringstream semicolons;
    CsvStatExporter(";", "\r\n").exportTo(*view, semicolons);
    EXPECT_EQ(semicolons.str(), ";FPV\r\n5700;1\r\n5800;0");
}
