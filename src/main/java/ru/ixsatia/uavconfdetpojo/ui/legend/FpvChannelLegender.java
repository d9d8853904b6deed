/*
 * Labels up to three of the strongest FPV scan results with the names of channels whose
 * frequencies lie near them.
 */
package ru.ixsatia.uavconfdetpojo.ui.legend;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;

public class FpvChannelLegender implements Legender {
    @Override
    public List<Map.Entry<FreqScanResult, String>> apply(Collection<FreqScanResult> fsrs) {
        // Sorting and limiting happen before lookup, so a strong result with no nearby channel is
        // dropped, not replaced by a weaker one; each label joins at most three names with
        // semicolons, e.g. 5733 MHz gives B1;C3;H3.
        return fsrs.stream()
                .filter(x -> x.getType() == SigType.FPV)
                .sorted((x, y) -> Float.compare(y.getRssi(), x.getRssi()))
                .limit(3L)
                .map(x -> Map.entry(
                        x,
                        FpvChannels.getChannelLabels(x.getFreqMHz())
                                .stream()
                                .limit(3L)
                                .collect(Collectors.joining(";"))
                ))
                .filter(x -> x.getValue() != null)
                .filter(x -> !x.getValue().isEmpty())
                .collect(Collectors.toList());
    }
}
