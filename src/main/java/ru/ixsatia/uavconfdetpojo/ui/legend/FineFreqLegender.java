/*
 * Labels scan results that lie near the frequencies of the latest fine-result message. accept
 * stores the newest message and resets the scan counter; apply matches each scan result to a fine
 * frequency and keeps the closest one per fine frequency. Both lock on lastFineResult, so they may
 * run on different threads.
 */
package ru.ixsatia.uavconfdetpojo.ui.legend;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.msg.FineResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;

public class FineFreqLegender implements Legender, Consumer<Msg> {
    final AtomicReference<FineResultMsg> lastFineResult = new AtomicReference<>();
    /**
     * Counts apply calls since the last fine result; reset by accept and on expiry.
     */
    int scanResultsSeqCount = 0;

    @Override
    public List<Map.Entry<FreqScanResult, String>> apply(Collection<FreqScanResult> fsrs) {
        synchronized (lastFineResult) {
            // the last fine result is dropped after more than two scans without a new one
            if (++scanResultsSeqCount > 2) {
                // With accept followed by three apply calls, the first two can return labels and
                // the third clears the stored message and returns empty.
                scanResultsSeqCount = 0;
                lastFineResult.set(null);
                return Collections.EMPTY_LIST;
            }

            if (fsrs == null) {
                return Collections.EMPTY_LIST;
            }

            if (lastFineResult.get() == null) {
                return Collections.EMPTY_LIST;
            }

            if (lastFineResult.get().getFreqs().isEmpty()) {
                return Collections.EMPTY_LIST;
            }

            // Maps each matched fine frequency to the scan result closest to it, so each fine
            // frequency yields at most one label.
            HashMap<FreqScanResult, FreqScanResult> map = new HashMap<>();

            for (FreqScanResult fsr : fsrs) {
                FreqScanResult fineFsr = inFineResults(fsr);

                if (fineFsr != null) {
                    // Example: fine 2440 with scan results 2436 then 2442: 2436 is stored first at
                    // distance 4, then 2442 replaces it at distance 2.
                    if (!map.containsKey(fineFsr) || Math.abs(map.get(fineFsr).getFreqMHz() - fineFsr.getFreqMHz()) > Math.abs(fsr.getFreqMHz() - fineFsr.getFreqMHz())) {
                        map.put(fineFsr, fsr);
                    }
                }

            }

            // The entry's key is the scan result, which places the marker, while the label text is
            // the fine frequency.
            return map.entrySet().stream()
                    .map(x -> Map.entry(x.getValue(), fsrToLabel(x.getKey())))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Rounds to whole MHz, e.g. 2437.6 becomes 2438.
     */
    protected String fsrToLabel(FreqScanResult fsr) {
        return String.format(Locale.ROOT, "%.0f", fsr.getFreqMHz());
    }

    @Override
    public void accept(Msg msg) {
        if (msg instanceof FineResultMsg) {
            FineResultMsg fResultMsg = (FineResultMsg) msg;
            synchronized (lastFineResult) {
                scanResultsSeqCount = 0;
                lastFineResult.set(fResultMsg);
            }
        }
    }

    /**
     * Returns the first fine frequency within 10 MHz, not the nearest; callers must hold the lock
     * and have checked that a message is stored.
     */
    private FreqScanResult inFineResults(FreqScanResult fsr) {
        for (FreqScanResult curFsr : lastFineResult.get().getFreqs()) {
            float delta = Math.abs(curFsr.getFreqMHz() - fsr.getFreqMHz());
            if (delta < 10) {
                return curFsr;
            }
        }

        return null;
    }

}
