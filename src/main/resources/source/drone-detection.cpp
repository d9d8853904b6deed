#include <algorithm>

#include "uavconfdetpojo/drone-detection.h"

DroneDetection::DroneDetection(SigTypeEnum sigType, long startEpoch, long endEpoch,
                               std::vector<std::shared_ptr<FreqScanResult>> freqs, float freqMHz, float startFreqMHz,
                               float endFreqMHz)
    : sigType(sigType), startEpoch(startEpoch), endEpoch(endEpoch), freqs(freqs), freqMHz(freqMHz),
      startFreqMHz(startFreqMHz), endFreqMHz(endFreqMHz) {}

SigTypeEnum DroneDetection::getSigType() const { return sigType; }

long DroneDetection::getStartEpoch() const { return startEpoch; }

long DroneDetection::getEndEpoch() const { return endEpoch; }

std::vector<std::shared_ptr<FreqScanResult>> DroneDetection::getFreqs() const { return freqs; }

float DroneDetection::getFreqMHz() const { return freqMHz; }

float DroneDetection::getStartFreqMHz() const { return startFreqMHz; }

float DroneDetection::getEndFreqMHz() const { return endFreqMHz; }

bool DroneDetection::operator==(const DroneDetection& other) const {
    return sigType == other.sigType && startEpoch == other.startEpoch && endEpoch == other.endEpoch &&
           std::equal(freqs.begin(), freqs.end(), other.freqs.begin(), other.freqs.end(),
                      [](const auto& a, const auto& b) { return a == b || (a && b && *a == *b); }) &&
           freqMHz == other.freqMHz && startFreqMHz == other.startFreqMHz && endFreqMHz == other.endFreqMHz;
}
