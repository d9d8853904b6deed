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
