#include <gtest/gtest.h>

#include "uavconfdetpojo/drone-detection-iterator.h"
#include "uavconfdetpojo/drone-detector.h"

// One scan over 5700..5900 MHz by 10 MHz: NONE everywhere except the given runs of one type.
static std::shared_ptr<ScanResultMsg> scan(long epoch, std::vector<std::tuple<int, int, SigTypeEnum>> runs) {
    std::vector<std::shared_ptr<FreqScanResult>> fs;
    for (int f = 5700; f <= 5900; f += 10) {
        SigTypeEnum type = SigTypeEnum::NONE;
        for (auto& [from, to, t] : runs)
            if (f >= from && f <= to) type = t;
        fs.push_back(FreqScanResultBuilder().freqMHz(f).rssi(f == 5810 ? -60 : -80).visible(true).type(type).buildPtr());
    }
    return ScanResultMsgBuilder().freqs(fs).epoch(epoch).mask(false).maskedModes({}).buildPtr();
}

struct DroneDetectorTest : testing::Test {
    std::vector<std::shared_ptr<DroneDetection>> come, leave;
    DroneDetector detector{[this](auto d) { come.push_back(d); }, [this](auto d) { leave.push_back(d); }};
};

TEST_F(DroneDetectorTest, ConfirmedOnThirdScanAndReleasedAfterThreeMisses) {
    auto fpv = std::vector<std::tuple<int, int, SigTypeEnum>>{{5780, 5820, SigTypeEnum::FPV}};
    detector.accept(scan(100, fpv));
    detector.accept(scan(101, fpv));
    EXPECT_TRUE(come.empty());
    detector.accept(scan(102, fpv));
    ASSERT_EQ(come.size(), 1u);
    auto d = come[0];
    EXPECT_EQ(d->getSigType(), SigTypeEnum::FPV);
    EXPECT_EQ(d->getFreqMHz(), 5800);
    EXPECT_EQ(d->getStartFreqMHz(), 5780);
    EXPECT_EQ(d->getEndFreqMHz(), 5820);
    EXPECT_EQ(d->getStartEpoch(), 100);
    // The strongest entry of each scan is kept.
    ASSERT_EQ(d->getFreqs().size(), 3u);
    EXPECT_EQ(d->getFreqs()[0]->getFreqMHz(), 5810);
    // Shifted by 5 MHz: still the same drone.
    detector.accept(scan(103, {{5790, 5830, SigTypeEnum::FPV}}));
    detector.accept(scan(104, {}));
    detector.accept(scan(105, {}));
    EXPECT_TRUE(leave.empty());
    detector.accept(scan(106, {}));
    ASSERT_EQ(leave.size(), 1u);
    EXPECT_EQ(leave[0], d);
    EXPECT_EQ(d->getEndEpoch(), 103);
}

TEST_F(DroneDetectorTest, CandidateDroppedOnAMissAndTypesKeptApart) {
    auto fpv = std::vector<std::tuple<int, int, SigTypeEnum>>{{5780, 5820, SigTypeEnum::FPV}};
    detector.accept(scan(1, fpv));
    detector.accept(scan(2, fpv));
    detector.accept(scan(3, {{5780, 5820, SigTypeEnum::DIG}}));
    detector.accept(scan(4, fpv));
    detector.accept(scan(5, fpv));
    EXPECT_TRUE(come.empty());
    // Non-detect types and other messages are ignored.
    detector.accept(scan(6, {{5700, 5900, SigTypeEnum::BLOCK}}));
    auto state = std::make_shared<Msg>();
    state->setType(MsgTypeEnum::STATE);
    detector.accept(state);
    EXPECT_TRUE(come.empty());
}

TEST_F(DroneDetectorTest, EndOfMessagesReleasesConfirmedDrones) {
    auto runs = std::vector<std::tuple<int, int, SigTypeEnum>>{{5700, 5720, SigTypeEnum::WIFI}, {5850, 5870, SigTypeEnum::DIG}};
    for (long e = 0; e < 3; e++) detector.accept(scan(e, runs));
    EXPECT_EQ(come.size(), 2u);
    detector.endOfMessages();
    EXPECT_EQ(leave.size(), 2u);
    detector.endOfMessages();
    EXPECT_EQ(leave.size(), 2u);
}

TEST(DroneDetectionIteratorTest, DetectionsOfALog) {
    std::vector<uint8_t> log;
    auto add = [&](long epoch, std::vector<std::tuple<int, int, SigTypeEnum>> runs) {
        auto b = scan(epoch, runs)->pack();
        log.insert(log.end(), b.begin(), b.end());
    };
    for (long e = 10; e < 15; e++) add(e, {{5780, 5820, SigTypeEnum::FPV}});
    for (long e = 15; e < 18; e++) add(e, {});
    for (long e = 18; e < 21; e++) add(e, {{5700, 5700, SigTypeEnum::DIG}});
    DroneDetectionIterator it(log);
    ASSERT_TRUE(it.hasNext());
    auto first = it.next();
    EXPECT_EQ(first->getSigType(), SigTypeEnum::FPV);
    EXPECT_EQ(first->getStartEpoch(), 10);
    EXPECT_EQ(first->getEndEpoch(), 14);
    auto second = it.next();
    ASSERT_NE(second, nullptr);
    EXPECT_EQ(second->getSigType(), SigTypeEnum::DIG);
    EXPECT_EQ(second->getFreqMHz(), 5700);
    EXPECT_FALSE(it.hasNext());
    EXPECT_EQ(it.next(), nullptr);
}
