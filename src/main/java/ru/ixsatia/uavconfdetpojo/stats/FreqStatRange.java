/*
 * A frequency range over the detection's MHz value, ordered with Float.compare; the one-argument
 * form matches a single frequency exactly.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

public final class FreqStatRange extends DefaultStatRange<Float> {

    public FreqStatRange(float freqMHz) {
        super(DroneDetection::getFreqMHz, Float::compare, freqMHz);
    }

    public FreqStatRange(float lowerBound, float upperBound) {
        super(DroneDetection::getFreqMHz, Float::compare, lowerBound, upperBound);
    }
}
