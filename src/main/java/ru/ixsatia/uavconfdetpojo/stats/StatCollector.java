package ru.ixsatia.uavconfdetpojo.stats;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import ru.ixsatia.uavconfdetpojo.DroneDetection;

@FunctionalInterface
public interface StatCollector<T> extends BiFunction<T, DroneDetection, T> {

    static StatCollector<Long> count() {
        // A null running total means this is the first hit, so counting starts at 1.
        return (total, detection) -> total != null ? total + 1 : 1;
    }

    static StatCollector<Double> average(@NotNull Function<DroneDetection, Double> detMapper) {
        return new StatCollector<Double>() {
            private double sum = 0.0;
            private int count = 0;

            // The returned collector keeps one sum and count across all calls and ignores the
            // value passed in. Inputs 2 then 4 return 2.0 then 3.0, whatever key they belong to.
            @Override
            public Double apply(Double data, DroneDetection detection) {
                sum += detMapper.apply(detection);
                return sum / ++count;
            }
        };
    }

}
