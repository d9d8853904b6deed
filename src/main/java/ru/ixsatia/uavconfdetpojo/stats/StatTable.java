/*
 * Aggregates detections into a grid of range by signal type, plus totals per range and per type,
 * folding each cell with the StatCollector. Ranges are either fixed at construction or found as
 * data arrives: with a rangeSorter, each detection first adds its ranges, then every known range
 * whose test passes is updated. Per-type totals change once per detection however many ranges
 * match, so they include detections outside every range. Per-range totals count a detection once
 * for each range it matches.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.SigType;

public class StatTable<T> implements Consumer<DroneDetection> {

    private final Map<StatRange, Map<SigType, T>> values = new HashMap<>();
    private final Map<SigType, T> allValuesByType = new HashMap<>();
    private final Map<StatRange, T> allValuesByRange = new HashMap<>();

    private final StatCollector<T> collector;

    private final Set<StatRange> ranges;
    private final Function<DroneDetection, Set<? extends StatRange>> rangeSorter;

    public StatTable(@NotNull StatCollector<T> collector, @NotNull Set<StatRange> ranges) {
        this.collector = Objects.requireNonNull(collector, "collector must not be null");
        Objects.requireNonNull(ranges, "ranges must not be null");
        this.ranges = new LinkedHashSet<>(ranges);
        // Each range gets an empty inner map up front, so accept can compute into
        // values.get(range) without a null check.
        ranges.forEach(range -> values.put(range, new HashMap<>()));
        // A null sorter marks the fixed-range mode, where accept skips discovery.
        this.rangeSorter = null;
    }

    public StatTable(@NotNull StatCollector<T> collector,
                     @NotNull Function<DroneDetection, Set<? extends StatRange>> rangeSorter) {
        this.collector = Objects.requireNonNull(collector, "collector must not be null");
        this.rangeSorter = Objects.requireNonNull(rangeSorter, "rangeSorter must not be null");
        this.ranges = new LinkedHashSet<>();
    }

    @Override
    public void accept(DroneDetection droneDetection) {
        if (rangeSorter != null) {
            for (StatRange range : rangeSorter.apply(droneDetection)) {
                // add returns false for a range that is already known by equals, so the counts it
                // already holds are not replaced.
                if (ranges.add(range)) {
                    values.put(range, new HashMap<>());
                }
            }
        }

        // Every known range is tested, not only those the sorter just returned. A detection can
        // therefore also update ranges found earlier.
        for (StatRange range : ranges) {
            if (!range.test(droneDetection)) {
                continue;
            }
            // On a cell's first update, compute passes null, which the collectors treat as empty.
            allValuesByRange.compute(range, (key, oldTotal) -> collector.apply(oldTotal, droneDetection));
            var map = values.get(range);
            map.compute(droneDetection.getSigType(), (type, oldTotal) -> collector.apply(oldTotal, droneDetection));
        }

        // This sits outside the range loop, so each detection is counted once per type.
        allValuesByType.compute(droneDetection.getSigType(),
                (type, oldValue) -> collector.apply(oldValue, droneDetection));
    }

    public @NotNull Set<StatRange> ranges() {
        return Collections.unmodifiableSet(ranges);
    }

    public @NotNull Set<SigType> types() {
        // Holds only the types seen so far, and the HashMap key view reflects later accepts.
        return allValuesByType.keySet();
    }

    public @Nullable T get(@NotNull StatRange range, @NotNull SigType sigType) {
        Map<SigType, T> byRange = values.get(range);
        if (byRange == null) {
            return null;
        }
        return byRange.get(sigType);
    }

    public @Nullable T totalFor(@NotNull StatRange range) {
        return allValuesByRange.get(range);
    }

    public @Nullable T totalFor(@NotNull SigType sigType) {
        return allValuesByType.get(sigType);
    }

    /**
     * Discovered ranges are kept and become empty rows. Only the aggregated values are cleared.
     */
    public void reset() {
        allValuesByRange.clear();
        allValuesByType.clear();
        values.clear();
        ranges.forEach(range -> values.put(range, new HashMap<>()));
    }
}
