/*
 * Fills StatTable instances with four fixed DroneDetection values. It checks counts and averages
 * per frequency band and per local hour, and it checks the CSV export. A sorter or a fixed range
 * list chooses the rows, and the StatCollector chooses what each cell holds. Rows are compared
 * through their sorted toString forms.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;

import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.SigType;

/** Detection counts per frequency band and per hour, as the log viewer shows and exports them. */
public class StatsTest {

    private static final long DAY = 1_700_006_400L; // 2023-11-15 00:00:00 UTC

    private static DroneDetection det(SigType type, float freq, int startMin, int endMin) {
        // Times are minutes after DAY. One frequency fills all three frequency arguments, and the
        // freqs list is empty.
        return new DroneDetection(type, DAY + startMin * 60L, DAY + endMin * 60L, List.of(), freq, freq, freq);
    }

    private static final List<DroneDetection> DETECTIONS = List.of(
            det(SigType.FPV, 2450, 10 * 60 + 59, 11 * 60 + 5), // crosses 10 -> 11 h
            det(SigType.FPV, 2460, 11 * 60 + 10, 11 * 60 + 20),
            det(SigType.DIG, 5800, 11 * 60 + 30, 11 * 60 + 40),
            det(SigType.WIFI, 900, 23 * 60, 23 * 60 + 10));

    private static <T> StatTable<T> fill(StatTable<T> table) {
        // StatTable is a Consumer of DroneDetection, so forEach feeds it directly.
        DETECTIONS.forEach(table);
        return table;
    }

    private static List<String> sortedRows(StatTable<?> table) {
        return table.ranges().stream().sorted().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    public void countsPerBandAndPerHour() {
        StatTable<Long> band = fill(new StatTable<>(StatCollector.count(), new FreqStatRangeSorter(1000)));
        // Bands are 1000 MHz wide and only bands that were hit get a row: 900 goes to 0..1000,
        // 2450 and 2460 go to 2000..3000, and 5800 goes to 5000..6000.
        assertEquals(List.of("[0.0, 1000.0]", "[2000.0, 3000.0]", "[5000.0, 6000.0]"), sortedRows(band));
        FreqStatRange r2000 = new FreqStatRange(2000, 3000);
        assertEquals(Long.valueOf(2), band.get(r2000, SigType.FPV));
        // A cell that was never filled gives null, not zero.
        assertNull(band.get(r2000, SigType.DIG));
        assertEquals(Long.valueOf(2), band.totalFor(r2000));
        assertEquals(Long.valueOf(1), band.totalFor(SigType.WIFI));

        StatTable<Long> hour = fill(new StatTable<>(StatCollector.count(),
                new EpochStatRangeSorter("H", TimeZone.getTimeZone("GMT+3"))));
        assertEquals(List.of("[2]", "[13]", "[14]"), sortedRows(hour)); // local hours, in time order
        // h10 and h11 hold the local rows 13 and 14; they are named after the UTC hours.
        StatRange h10 = hour.ranges().stream().filter(r -> r.toString().equals("[13]")).findFirst().get();
        StatRange h11 = hour.ranges().stream().filter(r -> r.toString().equals("[14]")).findFirst().get();
        assertEquals(Long.valueOf(1), hour.get(h10, SigType.FPV));
        // The crossing detection counts in both hours. Hour 14 adds the 11:10 FPV detection and
        // the DIG one, so its total is 3.
        assertEquals(Long.valueOf(2), hour.get(h11, SigType.FPV));
        assertEquals(Long.valueOf(3), hour.totalFor(h11));
        assertEquals(Long.valueOf(2), hour.totalFor(SigType.FPV)); // once per detection, not per hour
    }

    @Test
    public void averagesAreKeptPerCell() {
        StatTable<Double> band = fill(new StatTable<>(StatCollector.average(d -> (double) d.getFreqMHz()),
                new FreqStatRangeSorter(1000)));
        // (2450 + 2460) / 2 = 2455, and single-detection cells keep their own value.
        assertEquals(Double.valueOf(2455), band.get(new FreqStatRange(2000, 3000), SigType.FPV));
        assertEquals(Double.valueOf(5800), band.totalFor(new FreqStatRange(5000, 6000)));
        assertEquals(Double.valueOf(900), band.totalFor(SigType.WIFI));
    }

    @Test
    public void fixedRangesShareEdgesAndTypeTotalsCountEverything() {
        // Three 20 MHz ranges from 2400: 2400..2420, 2420..2440 and 2440..2460.
        StatTable<Long> table = new StatTable<>(StatCollector.count(), StatRanges.frequencies(2400, 20, 3));
        List.of(det(SigType.FPV, 2420, 0, 1), det(SigType.FPV, 2450, 0, 1), det(SigType.FPV, 5800, 0, 1))
                .forEach(table);
        assertEquals(Long.valueOf(1), table.get(new FreqStatRange(2400, 2420), SigType.FPV));
        // 2420 sits on a shared edge yet counts once, in the upper range.
        assertEquals(Long.valueOf(1), table.get(new FreqStatRange(2420, 2440), SigType.FPV));
        assertEquals(Long.valueOf(1), table.get(new FreqStatRange(2440, 2460), SigType.FPV));
        // 5800 falls in no range but still counts toward the FPV total.
        assertEquals(Long.valueOf(3), table.totalFor(SigType.FPV));
        // reset clears the cells but keeps the fixed ranges.
        table.reset();
        assertNull(table.get(new FreqStatRange(2400, 2420), SigType.FPV));
        assertEquals(3, table.ranges().size());
    }

    @Test
    public void csvHasHeaderAndOneLinePerRange() throws Exception {
        StatTable<Long> band = fill(new StatTable<>(StatCollector.count(), new FreqStatRangeSorter(1000)));
        StatTableFormatter<Long> formatter = StatTableFormatter.<Long>builder()
                .rangeOrder(t -> t.ranges().stream().sorted().collect(Collectors.toList()))
                .columns(List.of(
                        StatTableFormatter.StatColumn.ofSigType(SigType.FPV, "FPV", v -> v == null ? "0" : v.toString()),
                        StatTableFormatter.StatColumn.ofSigType(SigType.DIG, "DIG", v -> v == null ? "0" : v.toString()),
                        StatTableFormatter.StatColumn.aggregate("ALL", (t, r) -> String.valueOf(t.totalFor(r)))))
                .rangeFormatter(new DefaultStatRange.Formatter(Locale.ROOT, "%.0f-%.0f"))
                .build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CsvStatExporter(";").export(formatter.bind(band), out);
        // The first header cell is empty for the range column. Fields are split by ';' and lines
        // by '\n', with none at the end. The WIFI detection shows only in ALL.
        assertEquals(";FPV;DIG;ALL\n0-1000;0;0;1\n2000-3000;2;0;2\n5000-6000;0;1;1",
                out.toString(StandardCharsets.UTF_8));
    }
}
