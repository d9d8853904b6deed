/*
 * Takes up to three FPV results with the highest RSSI and labels each with up to three channel
 * names from FpvChannels joined by ';'. The cut to three happens before entries with empty labels
 * are dropped, so fewer than three may be returned.
 */
package ru.ixsatia.uavconfdetector.plotter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetector.FpvChannels;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;

public class FpvChannelLegender implements Legender {
    @Override
    public List<Map.Entry<FreqScanResult, String>> apply(Collection<FreqScanResult> results) {
        return results.stream()
                .filter(r -> r.getType() == SigType.FPV)
                .sorted((r1, r2) -> Float.compare(r2.getRssi(), r1.getRssi()))
                .limit(3)
                .map(r -> Map.entry(r, FpvChannels.getChannelLabels(r.getFreqMHz()).stream().limit(3).collect(Collectors.joining(";"))))
                .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
                .collect(Collectors.toList());
    }
}
