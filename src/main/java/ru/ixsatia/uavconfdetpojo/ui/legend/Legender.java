/*
 * A function from scan results to labeled entries, with an overload that keeps only the strongest
 * ones.
 */
package ru.ixsatia.uavconfdetpojo.ui.legend;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;

public interface Legender extends Function<Collection<FreqScanResult>, List<Map.Entry<FreqScanResult, String>>> {

    /**
     * Sorts by RSSI, strongest first, and keeps at most maxCount entries; a negative maxCount
     * makes Stream.limit throw.
     */
    default List<Map.Entry<FreqScanResult, String>> apply(Collection<FreqScanResult> fsrs, int maxCount) {
        return apply(fsrs)
                .stream()
                .sorted((a, b) -> Float.compare(
                        b.getKey().getRssi(),
                        a.getKey().getRssi()
                ))
                .limit(maxCount)
                .collect(Collectors.toList());
    }
}
