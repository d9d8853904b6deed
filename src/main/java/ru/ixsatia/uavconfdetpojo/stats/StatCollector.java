/*
 * Folds detections one at a time into a running value for each cell. Null stands for a cell that
 * has no detection yet. count() adds one per detection, and average() keeps a running mean.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

@FunctionalInterface
public interface StatCollector<T> extends BiFunction<T, DroneDetection, T> {

    static StatCollector<Long> count() {
        return (total, detection) -> total != null ? total + 1 : 1;
    }

    static StatCollector<Double> average(@NotNull Function<DroneDetection, Double> detMapper) {
        return new StatCollector<Double>() {
            // The count behind each cell's average, keyed by that very average object, so one
            // collector serves every cell of a table.
            private final Map<Double, Integer> counts = new IdentityHashMap<>();

            @Override
            public Double apply(Double data, DroneDetection detection) {
                // data must be a value returned by this same collector. Removing its entry leaves
                // only the current average for each cell in the map.
                int count = data != null ? counts.remove(data) : 0;
                double sum = (data != null ? data * count : 0.0) + detMapper.apply(detection);
                // Worked example: the first value 5 gives sum 5 and count 1, so the average is
                // 5.0. Then 7 gives 5.0 × 1 + 7 = 12 with count 2, so the average is 6.0.
                Double average = sum / ++count;
                counts.put(average, count);
                return average;
            }
        };
    }

}
