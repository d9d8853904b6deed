/*
 * Keeps a sliding time window of scan results and turns it into an immutable frequency-by-time
 * grid for drawing. Scans arrive from any thread through addScan and are handed to one background
 * HandlerThread, which appends them to a deque, drops rows that are too old by epoch, and widens
 * the shared frequency axis whenever a scan brings a frequency with no matching column. A rebuild
 * is then posted once per burst of scans: it reprojects stale rows onto the axis, packs them into
 * a Snapshot, publishes it through an AtomicReference and calls the ready callback. The buffer,
 * axis and rebuild flag are read and written only on that worker thread.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.ui.MatrixData;

public class TimeBoundMatrixData {

    /**
     * Two frequencies within 0.1 of each other, in the units returned by getFreqMHz, count as one
     * axis column, both when the axis is merged and when a reading looks up its column.
     */
    private static final double MAX_FREQ_ERR = 0.1;

    /**
     * Span used to normalise RSSI: a reading at minLvl maps to 0 and one at maxLvl maps to 1;
     * nothing clamps, so readings outside the range fall outside [0, 1], and equal bounds give
     * infinite or NaN levels rather than an exception.
     */
    private final double deltaLvl;
    private final double minLvl;
    /**
     * Compared against differences of scan epochs, so epochs are treated as seconds; for example,
     * retentionMin 5 gives 300.
     */
    private final long retentionSec;
    /**
     * The NONE color and priority prefill every cell that no reading of the scan lands on.
     */
    private final int defaultColor = SigType.NONE.getColor();
    private final byte defaultPriority = (byte) SigType.NONE.getPriority();

    private final HandlerThread workerThread;
    /**
     * Work posted to this handler runs one message at a time on the worker looper, which is why
     * the buffer and axis fields need no locking.
     */
    private final Handler workerHandler;

    private final Deque<Entry> buffer = new ArrayDeque<>();
    private double[] freqAxis = new double[0];
    /**
     * Bumped on every axis change; each Entry records the version it was projected at, so a
     * mismatch marks the row as stale.
     */
    private int axisVersion = 0;

    /**
     * Lets many scans share a single posted rebuild instead of rebuilding once per scan.
     */
    private boolean rebuildScheduled = false;
    /**
     * The UI thread reads the latest grid from here while the worker swaps in new ones.
     */
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(Snapshot.EMPTY);

    /**
     * Volatile because it can be set from any thread but is read on the worker thread.
     */
    private volatile Runnable onSnapshotReady;

    public TimeBoundMatrixData(double minLvl, double maxLvl, int retentionMin) {
        this.minLvl = minLvl;
        deltaLvl = maxLvl - minLvl;
        retentionSec = TimeUnit.MINUTES.toSeconds(retentionMin);

        workerThread = new HandlerThread("MatrixDataWorker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public void setOnSnapshotReady(Runnable onSnapshotReady) {
        this.onSnapshotReady = onSnapshotReady;
    }

    /** Возвращает текущий snapshot. */
    public MatrixData currentSnapshot() {
        // Returns EMPTY until the first rebuild has published a grid.
        return snapshot.get();
    }

    /** Добавляет новое сканирование. Можно вызывать с любого потока. */
    public void addScan(ScanResultMsg result) {
        // Only the posting happens on the caller's thread; the message is read later on the worker
        // thread.
        workerHandler.post(() -> processScan(result));
    }

    /** Освобождает ресурсы. */
    public void shutdown() {
        // Messages already due still run; posts made afterwards are not delivered.
        workerThread.quitSafely();
    }

    private void processScan(ScanResultMsg result) {
        Entry entry = new Entry(result);
        buffer.addLast(entry);
        // The newest scan's epoch serves as "now"; only the head of the deque is checked, so an
        // older entry queued behind a newer one stays until the entries ahead of it leave.
        evict(entry.epoch);

        // Расширяем ось частот, если нашли новую
        if (extendAxisIfNeeded(entry.freqs)) {
            axisVersion++;
            // Инвалидируем все строки — их придётся пересчитать
            for (Entry e : buffer) {
                e.levels = null;
                e.colors = null;
                e.priorities = null;
                e.axisVersion = -1;
            }
        }

        // Scans processed before the posted rebuild runs are folded into it without posting again.
        if (!rebuildScheduled) {
            rebuildScheduled = true;
            workerHandler.post(this::rebuildSnapshot);
        }
    }

    private void evict(double lastEpoch) {
        // Example: retention 300 and newest epoch 1000 drop entries with epoch below 700, while an
        // entry at exactly 700 is kept.
        double clearBefore = lastEpoch - retentionSec;
        while (!buffer.isEmpty() && buffer.peekFirst().epoch < clearBefore) {
            buffer.pollFirst();
        }
    }

    /** Расширяет freqAxis если нашлись новые уникальные частоты. Возвращает true если ось изменилась. */
    private boolean extendAxisIfNeeded(FreqScanResult[] freqs) {
        boolean extended = false;
        for (FreqScanResult r : freqs) {
            // On the first miss the whole scan is merged and the loop stops, because after
            // dedupeSorted every value of this scan lies within MAX_FREQ_ERR of some kept column.
            if (binarySearchClose(freqAxis, 0, freqAxis.length, r.getFreqMHz()) < 0) {
                // Новая частота — нужно расширить ось
                double[] tmp = java.util.Arrays.copyOf(freqAxis, freqAxis.length + freqs.length);
                int i = freqAxis.length;
                for (FreqScanResult r1 : freqs) {
                    tmp[i++] = r1.getFreqMHz();
                }
                java.util.Arrays.sort(tmp);
                freqAxis = dedupeSorted(tmp);
                extended = true;
                break;
            }
        }
        return extended;
    }

    /**
     * Keeps a value only when it lies more than MAX_FREQ_ERR above the last value kept, measured
     * from the last kept value and not from its direct neighbour, and works in place. Example:
     * {100.0, 100.05, 100.12, 100.3} becomes {100.0, 100.12, 100.3}.
     */
    private static double[] dedupeSorted(double[] arr) {
        if (arr.length < 2) return arr;
        int write = 1;
        for (int read = 1; read < arr.length; read++) {
            if (arr[read] - arr[write - 1] > MAX_FREQ_ERR) {
                arr[write++] = arr[read];
            }
        }
        return write == arr.length ? arr : java.util.Arrays.copyOf(arr, write);
    }

    /**
     * Ищет индекс в отсортированном массиве arr в диапазоне [from, to), чьё значение находится
     * в пределах MAX_FREQ_ERR от target. Возвращает индекс или -1.
     */
    private static int binarySearchClose(double[] arr, int from, int to, double target) {
        // A hit is any element within tolerance, which finds the right column only while
        // neighbours are more than MAX_FREQ_ERR apart; dedupeSorted keeps freqAxis that way.
        int lo = from, hi = to - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi exceeds
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            double diff = target - arr[mid];
            if (Math.abs(diff) <= MAX_FREQ_ERR) return mid;
            if (diff > 0) lo = mid + 1;
            else hi = mid - 1;
        }
        return -1;
    }

    private void rebuildSnapshot() {
        // Cleared first, so a scan processed after this rebuild posts a new one.
        rebuildScheduled = false;

        int rows = buffer.size();
        double[] freq = freqAxis;
        int cols = freq.length;

        // An empty buffer or axis still publishes EMPTY and notifies, so listeners also learn when
        // the grid is cleared.
        if (rows == 0 || cols == 0) {
            snapshot.set(Snapshot.EMPTY);
            notifyReady();
            return;
        }

        // Копируем ось частот для иммутабельности
        double[] freqCopy = Arrays.copyOf(freq, cols);
        double[] epoch = new double[rows];

        float[][] allLevels = new float[rows][];
        int[][] allColors = new int[rows][];
        byte[][] allPriorities = new byte[rows][];

        int i = 0;
        for (Entry e : buffer) {
            epoch[i] = e.epoch;
            // Пересчитываем строку только если она устарела
            if (e.axisVersion != axisVersion || e.levels == null || e.levels.length != cols) {
                projectEntry(e, freqCopy, cols);
                e.axisVersion = axisVersion;
            }
            // Row arrays are shared with the entries, not copied; projectEntry always installs new
            // arrays instead of writing into old ones, so a grid already published keeps the
            // values it was built with.
            allLevels[i] = e.levels;
            allColors[i] = e.colors;
            allPriorities[i] = e.priorities;
            i++;
        }

        snapshot.set(new Snapshot(freqCopy, epoch, allLevels, allColors, allPriorities, rows, cols));
        // The callback runs on the worker thread, not on the UI thread.
        notifyReady();
    }

    /** Проецирует один Entry на freqAxis, заполняя его уровни, цвета и приоритеты. */
    private void projectEntry(Entry e, double[] freq, int cols) {
        float[] levels = new float[cols];
        int[] colors = new int[cols];
        byte[] priorities = new byte[cols];

        // New Java arrays start zeroed, so the fill is skipped when the defaults are zero.
        if (defaultColor != 0) {
            Arrays.fill(colors, defaultColor);
        }
        if (defaultPriority != 0) {
            Arrays.fill(priorities, defaultPriority);
        }

        // Readings with no column within tolerance are skipped; if two readings fall into one
        // column, the later one in the scan overwrites the earlier.
        for (FreqScanResult r : e.freqs) {
            int col = binarySearchClose(freq, 0, cols, r.getFreqMHz());
            if (col >= 0) {
                // Example: minLvl -100 and maxLvl -20 give deltaLvl 80, so RSSI -60 maps to 40 /
                // 80 = 0.5.
                levels[col] = (float) ((r.getRssi() - minLvl) / deltaLvl);
                colors[col] = r.getType().getColor();
                priorities[col] = (byte) r.getType().getPriority();
            }
        }

        e.levels = levels;
        e.colors = colors;
        e.priorities = priorities;
    }

    private void notifyReady() {
        // Read once into a local so the null check and the call see the same callback.
        Runnable r = onSnapshotReady;
        if (r != null)
            r.run();
    }

    // ── Хранит нормализованные значения для одного скана ──────────────────────
    private static final class Entry {
        final double epoch;
        final FreqScanResult[] freqs;
        float[] levels;
        int[] colors;
        byte[] priorities;
        int axisVersion = -1; // версия оси, при которой посчитан levels

        Entry(ScanResultMsg msg) {
            epoch = msg.getEpoch();
            freqs = msg.getFreqs().stream().toArray(FreqScanResult[]::new);
        }
    }

    // ── Иммутабельный снимок для UI ────────────────────────────────────────────
    public static final class Snapshot implements MatrixData {
        /**
         * Zero counts let callers that loop up to getCountX and getCountY touch no arrays.
         */
        static final Snapshot EMPTY = new Snapshot(
                new double[0], new double[0], new float[0][], new int[0][], new byte[0][], 0, 0);

        private final double[] freqs, epochs;
        private final float[][] levelRows;
        private final int[][] colorRows;
        private final byte[][] priorityRows;
        private final int rowCount, colCount;

        Snapshot(double[] freqs, double[] epochs, float[][] levelRows,
                 int[][] colorRows, byte[][] priorityRows, int rowCount, int colCount) {
            this.freqs = freqs;
            this.epochs = epochs;
            this.levelRows = levelRows;
            this.colorRows = colorRows;
            this.priorityRows = priorityRows;
            this.rowCount = rowCount;
            this.colCount = colCount;
        }

        @Override
        public int getCountX() {
            return colCount;
        }

        @Override
        public int getCountY() {
            return rowCount;
        }

        @Override
        public double getX(int col) {
            return freqs[col];
        }

        @Override
        public double getY(int row) {
            return epochs[row];
        }

        @Override
        public double getLevel(int col, int row) {
            return levelRows[row][col];
        }

        @Override
        public int getColor(int col, int row) {
            return colorRows[row][col];
        }

        @Override
        public int getPriority(int col, int row) {
            return priorityRows[row][col];
        }
    }
}
