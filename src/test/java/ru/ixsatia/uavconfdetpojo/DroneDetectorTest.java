/*
 * Feeds hand-built scans into a DroneDetector and checks the DroneDetection objects it hands to
 * its come and leave callbacks. scan() wraps runs from run() in weak NONE entries and sends them
 * as one ScanResultMsg with the given epoch. The detector keeps state between calls, so each
 * test's sequence of scan() calls is its scenario, with every scan counting as a hit or a miss.
 */
package ru.ixsatia.uavconfdetpojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.OkMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

/** A signal seen in three scans in a row comes; a confirmed one leaves after three scans without it. */
public class DroneDetectorTest {

    /**
     * Filled by the detector callbacks. JUnit creates a new instance for each test method, so
     * every test starts with both lists empty.
     */
    private final List<DroneDetection> come = new ArrayList<>();
    private final List<DroneDetection> leave = new ArrayList<>();
    private final DroneDetector detector = new DroneDetector(come::add, leave::add);

    /** a run of one type; rssi rises along the run, so its last entry is the strongest */
    private static List<FreqScanResult> run(SigType type, float... freqs) {
        List<FreqScanResult> l = new ArrayList<>();
        for (int i = 0; i < freqs.length; i++) {
            // Example: run(FPV, 2445, 2450, 2455) gives rssi -80, -79, -78.
            l.add(new FreqScanResult(freqs[i], -80 + i, true, type));
        }
        return l;
    }

    /** runs separated by NONE entries */
    @SafeVarargs
    private final void scan(long epoch, List<FreqScanResult>... runs) {
        List<FreqScanResult> freqs = new ArrayList<>();
        // A -100 dBm NONE entry goes first and after each run, so runs stay apart. scan(epoch)
        // with no runs holds only this entry and is a miss for everything tracked.
        freqs.add(new FreqScanResult(300, -100, true, SigType.NONE));
        for (List<FreqScanResult> r : runs) {
            freqs.addAll(r);
            // Example: after the 2445..2455 run the separator is at 2456.
            freqs.add(new FreqScanResult(r.get(r.size() - 1).getFreqMHz() + 1, -100, true, SigType.NONE));
        }
        detector.accept(new ScanResultMsg(freqs, false, List.of(), epoch));
    }

    @Test
    public void comesOnThirdScanAndLeavesAfterThreeMisses() {
        scan(10, run(SigType.FPV, 2445, 2450, 2455));
        scan(20, run(SigType.FPV, 2445, 2450, 2455));
        assertEquals(0, come.size());
        scan(30, run(SigType.FPV, 2445, 2450, 2455));
        assertEquals(1, come.size());
        DroneDetection d = come.get(0);
        assertEquals(SigType.FPV, d.getSigType());
        // Start is the first of the three hits and end is the third; nothing is reported before
        // confirmation.
        assertEquals(10, d.getStartEpoch());
        assertEquals(30, d.getEndEpoch());
        // The centre frequency is the run's middle entry, and the run's edges give the start and
        // end.
        assertEquals(2450f, d.getFreqMHz(), 0);
        assertEquals(2445f, d.getStartFreqMHz(), 0);
        assertEquals(2455f, d.getEndFreqMHz(), 0);
        assertEquals(3, d.getFreqs().size());
        d.getFreqs().forEach(f -> assertEquals(2455f, f.getFreqMHz(), 0)); // strongest of each scan

        scan(40, run(SigType.FPV, 2460)); // drift up to 10 MHz keeps it
        assertEquals(40, d.getEndEpoch());
        scan(50);
        detector.accept(new OkMsg(MsgType.SCAN)); // not a scan: neither hit nor miss
        scan(60);
        scan(70, run(SigType.FPV, 2450));          // a hit resets the misses
        // Misses at 80, 90 and 100. Only the third removes it, and the end epoch stays at the last
        // hit.
        scan(80);
        scan(90);
        assertEquals(0, leave.size());
        scan(100);
        assertEquals(1, come.size());
        assertEquals(1, leave.size());
        assertSame(d, leave.get(0));
        assertEquals(10, d.getStartEpoch());
        assertEquals(70, d.getEndEpoch());
    }

    @Test
    public void oneMissDropsACandidate() {
        scan(10, run(SigType.DIG, 5800));
        scan(20, run(SigType.DIG, 5800));
        // This miss discards the two-hit candidate, so counting restarts at 40.
        scan(30);
        scan(40, run(SigType.DIG, 5800));
        scan(50, run(SigType.DIG, 5800));
        assertEquals(0, come.size());
        scan(60, run(SigType.DIG, 5800));
        assertEquals(1, come.size());
        assertEquals(40, come.get(0).getStartEpoch());
    }

    @Test
    public void tracksEachTypeApartAndEndOfMessagesClosesConfirmedOnly() {
        // Each type is tracked on its own. BLOCK is never reported, and the two-entry FPV run is
        // reported at its lower entry, 2440.
        for (long t = 10; t <= 30; t += 10) {
            scan(t, run(SigType.FPV, 2440, 2445), run(SigType.DIG, 2450, 2455), run(SigType.BLOCK, 3000),
                    run(SigType.FPV, 5800));
        }
        scan(40, run(SigType.WIFI, 3500)); // a candidate only; the other three miss once
        assertEquals(Set.of("FPV 2440.0", "DIG 2450.0", "FPV 5800.0"), names(come));
        assertEquals(0, leave.size());
        detector.endOfMessages();
        assertEquals(names(come), names(leave));
        // Had the WIFI candidate from 40 survived endOfMessages, the hit at 60 would be its third
        // and would confirm it.
        scan(50, run(SigType.FPV, 5800), run(SigType.WIFI, 3500));
        scan(60, run(SigType.FPV, 5800), run(SigType.WIFI, 3500));
        assertEquals(3, come.size()); // state was cleared: counting starts again
        // End epochs stay at 30, the last hit, even though the detections left at endOfMessages.
        assertTrue(leave.stream().allMatch(d -> d.getEndEpoch() == 30));
    }

    private static Set<String> names(List<DroneDetection> l) {
        return l.stream().map(d -> d.getSigType() + " " + d.getFreqMHz()).collect(Collectors.toSet());
    }
}
