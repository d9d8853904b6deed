/*
 * Builds consecutive frequency ranges in insertion order. For example, start 2400, step 50 and
 * quantity 3 give [2400,2450], [2450,2500] and [2500,2550]. Neighbours share a bound.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class StatRanges {

    private StatRanges() {}

    public static @NotNull Set<StatRange> frequencies(float start, float step, int quantity) {
        var result = new LinkedHashSet<StatRange>(quantity);
        for (int i = 0; i < quantity; i++) {
            var range = new FreqStatRange(start + i * step, start + (i + 1) * step);
            result.add(range);
        }
        return result;
    }

}
