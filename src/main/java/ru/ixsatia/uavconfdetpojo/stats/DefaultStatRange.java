/*
 * Base for ranges that accept a detection when a value mapped from it falls inside an inclusive
 * [lower, upper] interval under a supplied comparator. Ranges of the same concrete class are
 * ordered by lower bound, then by upper bound. Equality and hashing use the class and the bounds,
 * not the mapper or the comparator. The nested Formatter renders a range's two bounds through a
 * format pattern and falls back to toString for other StatRange kinds.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

public abstract class DefaultStatRange<T> implements StatRange {

    private final Function<DroneDetection, T> detMapper;
    private final Comparator<T> comparator;

    private final T lowerBound;
    private final T upperBound;

    /**
     * A point range: both bounds are the same value, so test passes only for values that compare
     * equal to it. For example, a bound of 2400 accepts 2400.0 and nothing else.
     */
    protected DefaultStatRange(@NotNull Function<DroneDetection, T> detMapper,
                               @NotNull Comparator<T> comparator,
                               @NotNull T bound) {
        this(detMapper, comparator, bound, bound);
    }

    protected DefaultStatRange(@NotNull Function<DroneDetection, T> detMapper,
                               @NotNull Comparator<T> comparator,
                               @NotNull T lowerBound,
                               @NotNull T upperBound) {
        this.detMapper = Objects.requireNonNull(detMapper, "detMapper must not be null");
        this.comparator = Objects.requireNonNull(comparator, "comparator must not be null");
        this.lowerBound = Objects.requireNonNull(lowerBound, "lowerBound must not be null");
        this.upperBound = Objects.requireNonNull(upperBound, "upperBound must not be null");
    }

    public @NotNull T getLowerBound() {
        return lowerBound;
    }

    public @NotNull T getUpperBound() {
        return upperBound;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean test(DroneDetection droneDetection) {
        T value = detMapper.apply(droneDetection);
        // Both ends are inclusive. For [2400, 2500], the values 2400 and 2500 pass and 2500.5
        // fails. Ranges that share a boundary therefore both accept a value that sits on it.
        return comparator.compare(value, lowerBound) >= 0 && comparator.compare(value, upperBound) <= 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(@NotNull StatRange other) {
        Objects.requireNonNull(other, "other");
        // The check needs the exact same class, so two different subclasses throw here even though
        // both extend this class. Their comparators may read different value types.
        if (other.getClass() != getClass()) {
            throw new ClassCastException("Cannot compare " + getClass().getSimpleName() + " with " + other.getClass().getSimpleName());
        }
        DefaultStatRange<T> defaultOther = (DefaultStatRange<T>) other;
        // Ranges are ordered by lower bound first, then by upper bound. For example, [2400, 2500]
        // against [2400, 2450] has equal lower bounds, so the upper bounds decide and the result
        // is positive.
        int lowerCompare = comparator.compare(lowerBound, defaultOther.lowerBound);
        if (lowerCompare != 0) {
            return lowerCompare;
        }
        return comparator.compare(upperBound, defaultOther.upperBound);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DefaultStatRange<?> that = (DefaultStatRange<?>) obj;
        // Bounds are compared with their own equals, not with the comparator.
        return Objects.equals(this.lowerBound, that.lowerBound) && Objects.equals(this.upperBound, that.upperBound);
    }

    @Override
    public int hashCode() {
        // The class goes into the hash so that it matches equals, which also requires the same
        // class.
        return Objects.hash(getClass(), lowerBound, upperBound);
    }

    @Override
    public String toString() {
        return "[" + lowerBound + ", " + upperBound + "]";
    }

    /**
     * Passes the lower and upper bounds as the first two format arguments. For example,
     * "%.0f-%.0f" on [2400, 2500] gives "2400-2500". A null range gives null.
     */
    public static final class Formatter implements Function<StatRange, String> {

        private final Locale locale;
        private final String format;

        public Formatter(@NotNull String format) {
            // This constructor uses the default locale, which decides things such as the decimal
            // separator in the formatted numbers.
            this(Locale.getDefault(), format);
        }

        public Formatter(@NotNull Locale locale, @NotNull String format) {
            this.locale = Objects.requireNonNull(locale, "locale must not be null");
            this.format = Objects.requireNonNull(format, "format must not be null");
        }

        @Override
        @SuppressWarnings("rawtypes")
        public String apply(StatRange statRange) {
            if (statRange == null) {
                return null;
            }
            if (statRange instanceof DefaultStatRange) {
                var defaultRange = (DefaultStatRange) statRange;
                return String.format(locale, format, defaultRange.lowerBound, defaultRange.upperBound);
            } else {
                return statRange.toString();
            }
        }

    }

}
