#include <gtest/gtest.h>

#include "uavconfdetpojo/msg/msg-type.h"
#include "uavconfdetpojo/msg/scan-result-msg.h"
#include "uavconfdetpojo/sig-type.h"

using Freqs = std::vector<std::shared_ptr<FreqScanResult>>;

static std::shared_ptr<FreqScanResult> fsr(float freq, float rssi, SigTypeEnum type) {
    return FreqScanResultBuilder().freqMHz(freq).rssi(rssi).visible(true).type(type).buildPtr();
}

// n frequencies from freq by step, with the given levels and types repeated.
static std::shared_ptr<ScanResultMsg> scan(int freq, int step, int n, std::vector<float> rssi, std::vector<SigTypeEnum> types,
                                           long epoch = 0) {
    Freqs fs;
    for (int i = 0; i < n; i++) fs.push_back(fsr(freq + i * step, rssi[i % rssi.size()], types[i % types.size()]));
    return ScanResultMsgBuilder().freqs(fs).epoch(epoch).mask(false).maskedModes({}).buildPtr();
}

static std::string base64(const std::vector<uint8_t>& b) {
    static const char* abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::string s;
    for (size_t i = 0; i < b.size(); i += 3) {
        uint32_t v = b[i] << 16 | (i + 1 < b.size() ? b[i + 1] << 8 : 0) | (i + 2 < b.size() ? b[i + 2] : 0);
        for (size_t k = 0; k < 4; k++) s += i + k <= b.size() ? abc[v >> (18 - 6 * k) & 63] : '=';
    }
    return s;
}

TEST(ScanResultMsgTest, LogPackRoundTrip) {
    auto msg = scan(2400, 2, 40, {-90, -71, -100.4f}, {SigTypeEnum::FPV, SigTypeEnum::WIFI, SigTypeEnum::NONE}, 4000000000L);
    auto bytes = msg->toBinaryFormat(ScanResultMsg::BinFormat(ScanResultMsg::BinFormatEnum::LOG_PACK), std::nullopt);
    // 7-byte head, one block of 4 bytes, 2 bytes per frequency.
    ASSERT_EQ(bytes.size(), 7u + 4 + 80);
    EXPECT_EQ(bytes[0] << 8 | bytes[1], 91);
    auto back = ScanResultMsg::fromBinaryFormat(bytes);
    EXPECT_EQ(back->getEpoch(), 4000000000L);
    EXPECT_EQ(back->getFreqs()[2]->getRssi(), -100);
    EXPECT_TRUE(back->softEquals(msg, 1));
    EXPECT_FALSE(back->equals(msg));
    EXPECT_TRUE(ScanResultMsg::unpack(msg->pack())->softEquals(msg));
}

TEST(ScanResultMsgTest, BinPackRoundTrip) {
    // Levels that the 2- and 4-bit codes hold exactly: -105 + 2 * k up to -75.
    auto msg = scan(5725, 8, 60, {-105, -103, -101, -99, -99, -99, -77, -75}, {SigTypeEnum::FPV});
    auto more = scan(1200, 2, 10, {-101}, {SigTypeEnum::DIG, SigTypeEnum::DIG, SigTypeEnum::WIFI});
    auto fs = msg->getFreqs();
    for (auto& f : more->getFreqs()) fs.push_back(f);
    msg->setFreqs(fs);
    auto bytes = msg->toBinaryFormat(ScanResultMsg::BinFormat(ScanResultMsg::BinFormatEnum::BIN_PACK), false);
    EXPECT_EQ(bytes[0], 0x10 | 2);
    EXPECT_LT(bytes.size(), 70u);
    EXPECT_TRUE(ScanResultMsg::fromBinaryFormat(bytes)->equals(msg));
}

TEST(ScanResultMsgTest, BinPackTypedOnlyAndLimits) {
    auto msg = scan(2400, 2, 8, {-101}, {SigTypeEnum::FPV, SigTypeEnum::NONE});
    auto bytes = msg->toBinaryFormat(ScanResultMsg::BinFormat(ScanResultMsg::BinFormatEnum::BIN_PACK), true);
    EXPECT_EQ(bytes[0], 0x10 | 0x08 | 1);
    auto back = ScanResultMsg::fromBinaryFormat(bytes);
    EXPECT_EQ(back->getFreqs().size(), 4u);
    EXPECT_TRUE(back->equals(msg->sliceByTypes({SigTypeEnum::FPV})));
    // Steps over 16 MHz make one block per frequency; more than 7 blocks do not fit.
    EXPECT_THROW(scan(2400, 20, 8, {-101}, {SigTypeEnum::FPV})->toBinaryFormat(
                     ScanResultMsg::BinFormat(ScanResultMsg::BinFormatEnum::BIN_PACK), false),
                 std::invalid_argument);
    EXPECT_THROW(msg->toBinaryFormat(ScanResultMsg::BinFormat(ScanResultMsg::BinFormatEnum::SHORT_LOG_PACK), false),
                 std::invalid_argument);
}

TEST(ScanResultMsgTest, ShortLogPackAndUnknownFormat) {
    std::vector<uint8_t> b{0x20, 13, 0, 0, 1, 0, 1, 0x09, 0x60, 2, 2, 0x35, 0x12};
    auto msg = ScanResultMsg::fromBinaryFormat(b);
    EXPECT_EQ(msg->getEpoch(), 256);
    auto fs = msg->getFreqs();
    ASSERT_EQ(fs.size(), 2u);
    EXPECT_TRUE(fs[0]->softEquals(fsr(2400, -95, SigTypeEnum::FPV), 0));
    EXPECT_TRUE(fs[1]->softEquals(fsr(2402, -101, SigTypeEnum::WIFI), 0));
    b[0] = 0x70;
    EXPECT_THROW(ScanResultMsg::fromBinaryFormat(b), std::invalid_argument);
}

TEST(ScanResultMsgTest, FreqBlocks) {
    auto msg = scan(2400, 2, 3, {-90}, {SigTypeEnum::FPV});
    auto fs = msg->getFreqs();
    fs.push_back(fsr(2410, -90, SigTypeEnum::FPV));
    msg->setFreqs(fs);
    using FB = ScanResultMsg::FreqBlock;
    EXPECT_EQ(msg->getFreqBlocks(), (std::vector<FB>{FB(2400, 2, 3), FB(2410, 0, 1)}));
    EXPECT_EQ(scan(2400, 2, 600, {-90}, {SigTypeEnum::FPV})->getFreqBlocks(),
              (std::vector<FB>{FB(2400, 2, 255), FB(2910, 2, 255), FB(3420, 2, 90)}));
    EXPECT_EQ(scan(2400, 50, 2, {-90}, {SigTypeEnum::FPV})->getFreqBlocks(16), (std::vector<FB>{FB(2400, 0, 1), FB(2450, 0, 1)}));
}

TEST(ScanResultMsgTest, FreqsFromBinB64AndStream) {
    auto a = scan(2400, 2, 5, {-90}, {SigTypeEnum::FPV}, 10), b = scan(5800, 4, 3, {-80}, {SigTypeEnum::DIG}, 11);
    auto msg = ScanResultMsgBuilder().binB64(base64(b->pack())).buildPtr();
    EXPECT_TRUE(msg->softEquals(b));
    std::vector<uint8_t> log = a->pack(), pb = b->pack();
    log.insert(log.end(), pb.begin(), pb.end());
    log.insert(log.end(), {0, 0, 9, 9});
    auto scans = ScanResultMsg::parseInputStream(log);
    ASSERT_EQ(scans.size(), 2u);
    EXPECT_EQ(scans[1]->getEpoch(), 11);
    EXPECT_TRUE(scans[0]->softEquals(a));
}

TEST(ScanResultMsgTest, StatCountsFrequenciesAndScans) {
    auto msg = scan(2400, 2, 6, {-90, -101}, {SigTypeEnum::FPV, SigTypeEnum::DIG, SigTypeEnum::NONE});
    auto s = msg->getStat();
    EXPECT_EQ(s.count, 6);
    EXPECT_EQ(s.countWithDrones, 4);
    EXPECT_EQ(s.countAnalys, 3);
    EXPECT_EQ(s.countBySigType[SigTypeEnum::NONE], 2);
    s.add(s);
    EXPECT_EQ(s.to_string(), "NONE 4\nDIG 4\nFPV 4\nWITH_DRONES 8\nCOUNT_ANALYS 6\nCOUNT 12\n");
    ScanResultMsg::Stat perScan;
    perScan << msg;
    perScan << msg;
    EXPECT_EQ(perScan.count, 2);
    EXPECT_EQ(perScan.countBySigType[SigTypeEnum::FPV], 2);
}

TEST(ScanResultMsgTest, CopyEqualsAndSlices) {
    auto msg = scan(2400, 2, 4, {-90}, {SigTypeEnum::FPV, SigTypeEnum::WIFI});
    ScanResultMsg copy(msg.get());
    EXPECT_NE(copy.getFreqs()[0], msg->getFreqs()[0]);
    EXPECT_TRUE(msg->equals(std::make_shared<ScanResultMsg>(copy)));
    copy.getFreqs()[0]->setRssi(-92);
    EXPECT_FALSE(msg->equals(std::make_shared<ScanResultMsg>(copy)));
    EXPECT_TRUE(msg->softEquals(std::make_shared<ScanResultMsg>(copy)));
    EXPECT_FALSE(msg->softEquals(std::make_shared<ScanResultMsg>(copy), 1));
    EXPECT_EQ(msg->sliceByTypes(SigType::detectTypes())->getFreqs().size(), 4u);
    EXPECT_EQ(msg->sliceByTypes({SigTypeEnum::WIFI})->getFreqs()[0]->getFreqMHz(), 2402);
}

TEST(ScanResultMsgTest, SigTypeAndMsgTypeMethods) {
    EXPECT_EQ(SigType::getByCode(3), SigTypeEnum::FPV);
    EXPECT_EQ(SigType::getByCode(99), SigTypeEnum::UNKNOWN);
    EXPECT_EQ(SigType::detectTypes(),
              (std::vector<SigTypeEnum>{SigTypeEnum::WIFI, SigTypeEnum::DIG, SigTypeEnum::FPV, SigTypeEnum::WIFINS}));
    EXPECT_TRUE(MsgType(MsgTypeEnum::SCAN_RESULT).checkSupportedProto(ProtoEnum::A1));
    EXPECT_FALSE(MsgType(MsgTypeEnum::SET_MASK_RANGES).checkSupportedProto(ProtoEnum::A6));
    EXPECT_TRUE(MsgType(MsgTypeEnum::SET_MASK_RANGES).checkSupportedProto(ProtoEnum::A7));
}
