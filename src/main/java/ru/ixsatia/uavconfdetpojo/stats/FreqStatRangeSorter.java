/*
 * Places each detection into one fixed-width frequency bin.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

public class FreqStatRangeSorter implements Function<DroneDetection, Set<? extends StatRange>> {

    private final int rangeWidth;

    public FreqStatRangeSorter(int rangeWidth) {
        this.rangeWidth = rangeWidth;
    }

    @Override
    public @NotNull Set<FreqStatRange> apply(@NotNull DroneDetection droneDetection) {
        // For example, with width 100 and 2437 MHz, the result is 24.37. It truncates to 24, so
        // the bin is [2400, 2500].
        float zoomedFreq = droneDetection.getFreqMHz() / rangeWidth;
        // Any frequency below one width, negatives included, lands in [0, width].
        if (zoomedFreq < 1) {
            return Set.of(new FreqStatRange(0, rangeWidth));
        }
        int lowerBound = rangeWidth * (int) zoomedFreq;
        return Set.of(new FreqStatRange(lowerBound, lowerBound + rangeWidth));
    }

}
