#include <gtest/gtest.h>

#include "uavconfdetpojo/msg/scan-result-msg.h"
#include "uavconfdetpojo/util/json-brace-counter.h"
#include "uavconfdetpojo/util/json-merger.h"
#include "uavconfdetpojo/util/serial-interface-adapter.h"
#include "uavconfdetpojo/util/utils.h"

static std::vector<uint8_t> bytes(const std::string& s) { return {s.begin(), s.end()}; }

TEST(UtilTest, Md5AndHex) {
    EXPECT_EQ(Util::toHex(Util::md5("123")), "202cb962ac59075b964b07152d234b70");
    EXPECT_EQ(Util::toHex(Util::md5("")), "d41d8cd98f00b204e9800998ecf8427e");
    EXPECT_EQ(Util::toBytes("0aff1"), (std::vector<uint8_t>{0x0a, 0xff}));
}

TEST(UtilTest, XorKeepsLongerTailAndIsReversible) {
    EXPECT_EQ(Util::xorBytes({1, 2, 3}, {1}), (std::vector<uint8_t>{0, 2, 3}));
    auto key = bytes("fDeW$3W_");
    EXPECT_EQ(Util::xorBytes(Util::xorBytes(Util::md5("123"), key), key), Util::md5("123"));
}

TEST(UtilTest, HexDump) {
    std::vector<uint8_t> b(17);
    for (int i = 0; i < 17; i++) b[i] = i;
    EXPECT_EQ(Util::toHexDump(b),
              "00000000  00 01 02 03 04 05 06 07  08 09 0a 0b 0c 0d 0e 0f \n00000010  10 ");
}

TEST(JsonBraceCounterTest, ObjectsAcrossChunksAndQuotedBraces) {
    JsonBraceCounter jbc;
    EXPECT_TRUE(jbc.write(bytes("} {\"a\":\"}{\",")).empty());
    auto r = jbc.write(bytes("\"b\":{}}{}"));
    ASSERT_EQ(r.size(), 2u);
    EXPECT_EQ(r[0], std::make_pair(2, 18));
    EXPECT_EQ(r[1], std::make_pair(19, 20));
    jbc.removeByResult(r);
    EXPECT_EQ(jbc.write(bytes("{}")), (std::vector<std::pair<int, int>>{{0, 1}}));
}

TEST(JsonMergerTest, JoinsChunksIntoObjects) {
    JsonMerger m;
    EXPECT_TRUE(m.write(bytes("{\"type\":")).empty());
    EXPECT_EQ(m.write(bytes("\"OK\"}\n{\"a\"")), std::vector<std::string>{"{\"type\":\"OK\"}"});
    // The started object is kept.
    EXPECT_EQ(m.write(bytes(":1}")), std::vector<std::string>{"{\"a\":1}"});
    EXPECT_EQ(m.getBuffer().size(), 0u);
    m.write(bytes("{\"x\":{}\n{\"y\""));
    m.trim();
    EXPECT_EQ(m.getBuffer().toString(), "{\"y\"");
    EXPECT_EQ(m.write(bytes(":2}")), std::vector<std::string>{"{\"y\":2}"});
}

// Sends every message back to itself, in two chunks.
class LoopbackAdapter : public SerialInterfaceAdapter {
public:
    bool isClosed() override { return false; }
    std::string getName() override { return "loopback"; }
    void close() override {}
    void sendBytes(const std::vector<uint8_t>& b, int) override {
        processNewData({b.begin(), b.begin() + b.size() / 2});
        processNewData({b.begin() + b.size() / 2, b.end()});
    }
    using SerialInterfaceAdapter::processNewData;
};

static std::shared_ptr<ScanResultMsg> scan(long epoch) {
    auto fsr = FreqScanResultBuilder().freqMHz(2400).rssi(-80).visible(true).type(SigTypeEnum::FPV).buildPtr();
    return ScanResultMsgBuilder().freqs({fsr}).epoch(epoch).mask(true).buildPtr();
}

TEST(SerialInterfaceAdapterTest, TransactionGetsTheParsedAnswer) {
    LoopbackAdapter a;
    auto answer = a.transaction(scan(42), 1000, {MsgTypeEnum::SCAN_RESULT});
    ASSERT_NE(answer, nullptr);
    ASSERT_EQ(answer->getType(), MsgTypeEnum::SCAN_RESULT);
    EXPECT_TRUE(std::static_pointer_cast<ScanResultMsg>(answer)->equals(scan(42)));
    EXPECT_EQ(std::static_pointer_cast<ScanResultMsg>(answer)->getEpoch(), 42);
    // An answer of another type is not taken.
    EXPECT_EQ(a.transaction(scan(1), 50, {MsgTypeEnum::STATE}), nullptr);
    EXPECT_TRUE(a.getRecvBuffer().empty());
}

TEST(SerialInterfaceAdapterTest, ListenersSeeMessagesAndSkipGarbage) {
    LoopbackAdapter a;
    std::vector<MsgTypeEnum> seen;
    auto l = std::make_shared<std::function<void(std::shared_ptr<Msg>)>>([&](std::shared_ptr<Msg> m) { seen.push_back(m->getType()); });
    a.addListener(l);
    a.processNewData(bytes("{not json}{\"type\":\"NO_SUCH\"}{\"type\":\"SCAN_RESULT\",\"mask\":false}"));
    a.removeListener(l);
    a.processNewData(bytes("{\"type\":\"SCAN_RESULT\"}"));
    EXPECT_EQ(seen, std::vector<MsgTypeEnum>{MsgTypeEnum::SCAN_RESULT});
}
