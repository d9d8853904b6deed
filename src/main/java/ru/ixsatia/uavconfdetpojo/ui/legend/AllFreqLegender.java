/*
 * Labels every detected frequency: fine-result labels from the parent come first, then each
 * detected scan result whose exact frequency was not already labeled, labeled by its own rounded
 * frequency.
 */
package ru.ixsatia.uavconfdetpojo.ui.legend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;

public class AllFreqLegender extends FineFreqLegender {

    @Override
    public List<Map.Entry<FreqScanResult, String>> apply(Collection<FreqScanResult> fsrs ) {
        ArrayList<Map.Entry<FreqScanResult, String>> list = new ArrayList<>();
        list.addAll(super.apply(fsrs));

        // Keys are the frequencies of the already-labeled scan results, so a detection at the same
        // float value is not labeled twice.
        HashMap<Float, String> map = new HashMap();

        list.forEach(x -> map.put(x.getKey().getFreqMHz(), x.getValue()));
        // The parent call above has already counted this scan, even when fsrs is null.
        if (fsrs == null) {
            return list;
        }

        list.addAll(
                fsrs.stream()
                        .filter(Objects::nonNull)
                        .filter(x -> x.getType().isDetect())
                        .filter(x -> !map.containsKey(x.getFreqMHz()))
                        .map(x -> Map.entry(x, fsrToLabel(x)))
                        .collect(Collectors.toList())
        );

        return list;
    }
}
