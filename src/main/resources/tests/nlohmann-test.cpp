#include <gtest/gtest.h>

#include "uavconfdetpojo/msg/scan-result-msg.h"
#include "uavconfdetpojo/util/json.hpp"

using nlohmann::json;

TEST(NlohmannTest, EnumsByName) {
    EXPECT_EQ(json(SigTypeEnum::WIFINS), "WIFINS");
    EXPECT_EQ(json("FPV").get<SigTypeEnum>(), SigTypeEnum::FPV);
    EXPECT_ANY_THROW(json("NO_SUCH").get<SigTypeEnum>());
    EXPECT_EQ(json(std::set<SigTypeEnum>{SigTypeEnum::DIG, SigTypeEnum::NONE}), json::parse(R"(["NONE","DIG"])"));
}

TEST(NlohmannTest, EnumKeyedMapIsAnObjectKeyedByName) {
    std::map<SigTypeEnum, int> m{{SigTypeEnum::FPV, 2}, {SigTypeEnum::WIFI, 1}};
    EXPECT_EQ(json(m), json::parse(R"({"FPV":2,"WIFI":1})"));
    EXPECT_EQ(json::parse(R"({"FPV":2,"WIFI":1})").get<decltype(m)>(), m);
}

TEST(NlohmannTest, OptionalsAndSharedPointersAsNull) {
    EXPECT_TRUE(json(std::optional<int>()).is_null());
    EXPECT_EQ(json(std::optional<int>(5)), 5);
    EXPECT_EQ(json(nullptr).get<std::optional<int>>(), std::nullopt);
    EXPECT_EQ(json(7).get<std::optional<int>>(), 7);
    EXPECT_TRUE(json(std::shared_ptr<FreqScanResult>()).is_null());
    EXPECT_EQ(json(nullptr).get<std::shared_ptr<FreqScanResult>>(), nullptr);
    auto fsr = json::parse(R"({"freqMHz":5800.0,"rssi":-70.5,"visible":true,"type":"DIG"})").get<std::shared_ptr<FreqScanResult>>();
    ASSERT_NE(fsr, nullptr);
    EXPECT_EQ(fsr->getType(), SigTypeEnum::DIG);
    EXPECT_FLOAT_EQ(fsr->getRssi(), -70.5f);
    EXPECT_EQ(json(fsr)["freqMHz"], 5800.0);
}

TEST(NlohmannTest, MsgIsReadAsItsConcreteClass) {
    auto msg = json::parse(R"({"deviceId":3,"type":"SCAN_RESULT","freqs":[{"freqMHz":2400.0,"rssi":-90.0,"visible":true,"type":"FPV"}],"epoch":17})")
                   .get<std::shared_ptr<Msg>>();
    ASSERT_NE(msg, nullptr);
    EXPECT_EQ(msg->getDeviceId(), 3);
    auto scan = std::static_pointer_cast<ScanResultMsg>(msg);
    EXPECT_EQ(scan->getEpoch(), 17);
    ASSERT_EQ(scan->getFreqs().size(), 1u);
    EXPECT_EQ(scan->getFreqs()[0]->getFreqMHz(), 2400.0f);
    json back = json(msg);
    EXPECT_EQ(back["type"], "SCAN_RESULT");
    EXPECT_EQ(json::parse(R"({"type":"NO_SUCH"})").get<std::shared_ptr<Msg>>(), nullptr);
}

TEST(NlohmannTest, ClearNullDropsEmptiesAndRoundsFloats) {
    json j = json::parse(R"({"a":null,"b":"","c":[],"d":{"e":null},"f":[1,null,{}],"g":0.1,"h":false})");
    EXPECT_EQ(clear_null(j).dump(), R"({"f":[1],"g":0.10000000149011612,"h":false})");
}
