/*
 * A range identified by a date string in a SimpleDateFormat pattern. A detection matches when its
 * start or end epoch, in seconds, formats to that exact string. Ordering parses both strings back
 * to dates, so it follows time order rather than string order. Equality and hashing compare the
 * string and the pattern text only, so two formats with the same pattern but different time zones
 * count as equal. The formatter is held by reference, so the sorter and every range it creates
 * share one instance.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

public final class EpochFormattedStatRange implements StatRange {

    /**
     * Только дата в соответствии с форматом {@link #dateFormat}
     */
    private final @NotNull String formattedEpoch;
    private final @NotNull SimpleDateFormat dateFormat;

    public EpochFormattedStatRange(@NotNull String formattedEpoch, @NotNull SimpleDateFormat dateFormat) {
        this.formattedEpoch = Objects.requireNonNull(formattedEpoch, "formattedEpoch must not be null");
        this.dateFormat = Objects.requireNonNull(dateFormat, "dateFormat must not be null");
    }

    public EpochFormattedStatRange(@NotNull String formattedEpoch, @NotNull String dateFormat) {
        this(formattedEpoch, new SimpleDateFormat(Objects.requireNonNull(dateFormat, "pattern must not be null")));
    }

    /**
     * @return Только дата в соответствии с форматом {@link #dateFormat}
     */
    public @NotNull String getFormattedEpoch() {
        return formattedEpoch;
    }

    private @NotNull String format(long epochSeconds) {
        // Epochs are in seconds while Date takes milliseconds, so 1 becomes 1000.
        return dateFormat.format(new Date(epochSeconds * 1000));
    }

    @Override
    public boolean test(DroneDetection droneDetection) {
        // Only the two ends are checked. With a day pattern, a detection that starts on one day
        // and ends two days later matches the first and last days but not the day in between.
        return format(droneDetection.getStartEpoch()).equals(formattedEpoch)
                || format(droneDetection.getEndEpoch()).equals(formattedEpoch);
    }

    @Override
    public int compareTo(@NotNull StatRange other) {
        Objects.requireNonNull(other, "other");
        // The class is final, so instanceof here works the same as an exact class check.
        if (!(other instanceof EpochFormattedStatRange)) {
            throw new ClassCastException("Cannot compare EpochFormattedStatRange with " +
                    other.getClass().getSimpleName());
        }
        var range = (EpochFormattedStatRange) other;
        try {
            // Comparing parsed dates keeps the order by time even for day-first patterns, where
            // sorting the strings would give the wrong order.
            return dateFormat.parse(formattedEpoch).compareTo(range.dateFormat.parse(range.formattedEpoch));
        } catch (ParseException e) {
            // compareTo cannot throw a checked exception, so a parse failure is wrapped in an
            // unchecked one.
            throw new IllegalStateException(
                    "Cannot parse formattedEpoch for comparison: '" + formattedEpoch +
                            "' or '" + range.formattedEpoch + "'", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EpochFormattedStatRange)) {
            return false;
        }
        var range = (EpochFormattedStatRange) o;
        return Objects.equals(formattedEpoch, range.formattedEpoch) &&
                Objects.equals(dateFormat.toPattern(), range.dateFormat.toPattern());
    }

    @Override
    public int hashCode() {
        return Objects.hash(formattedEpoch, dateFormat.toPattern());
    }

    @Override
    public String toString() {
        return "[" + formattedEpoch + "]";
    }
}
