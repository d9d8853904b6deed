/*
 * Maps a detection to the date ranges its start and end fall in. Both epochs are formatted with
 * one pattern in a chosen output time zone. As a StatTable rangeSorter, it creates rows as new
 * dates appear.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

public class EpochStatRangeSorter implements Function<DroneDetection, Set<? extends StatRange>> {

    private SimpleDateFormat simpleDateFormat;

    /**
     * @throws IllegalArgumentException in case of illegal date format pattern
     */
    public EpochStatRangeSorter(@NotNull String dateFormat) throws IllegalArgumentException {
        this(dateFormat, TimeZone.getDefault());
    }

    public EpochStatRangeSorter(@NotNull String dateFormat, @NotNull TimeZone outTimeZone) {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        simpleDateFormat = new SimpleDateFormat(dateFormat);
        simpleDateFormat.setTimeZone(outTimeZone);
    }

    private @NotNull EpochFormattedStatRange processEpoch(long epoch) {
        // Seconds times 1000 gives milliseconds. The boxed Long is a Number, which
        // DateFormat.format formats as milliseconds.
        String formattedEpoch = simpleDateFormat.format(epoch * 1000);
        // Handing over this same formatter makes the range's test use the same pattern and time
        // zone.
        return new EpochFormattedStatRange(formattedEpoch, simpleDateFormat);
    }

    @Override
    public @NotNull Set<EpochFormattedStatRange> apply(@NotNull DroneDetection droneDetection) {
        EpochFormattedStatRange startRange = processEpoch(droneDetection.getStartEpoch());
        EpochFormattedStatRange endRange = processEpoch(droneDetection.getEndEpoch());
        // Set.of rejects duplicate elements, so equal start and end ranges must use the
        // one-element form.
        if (startRange.equals(endRange)) {
            return Set.of(startRange);
        } else {
            return Set.of(startRange, endRange);
        }
    }

}
