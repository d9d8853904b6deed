/*
 * Turns a stream of sparse scan messages into a time-by-frequency matrix for display. addScan
 * hands each message to a dedicated worker thread, which appends it to a time-ordered buffer,
 * drops scans older than the window, and widens a shared sorted frequency axis when a scan brings
 * a frequency not within MAX_FREQ_ERR of any axis point. A rebuild pass then projects each
 * buffered scan onto that axis, caching the rows per entry until the axis changes. It publishes a
 * Snapshot through an atomic reference that other threads read via currentSnapshot, and the
 * optional callback fires on the worker thread after each publish.
 */
package ru.ixsatia.uavconfdetector.utils;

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

public class TimeBoundMatrixDataCore {

  /**
   * Tolerance in MHz for treating two frequencies as one axis column, used both when merging the
   * axis and when locating a scan frequency on it.
   */
  private static final double MAX_FREQ_ERR = 0.1;

  /**
   * An rssi equal to minLvl maps to level 0 and one equal to maxLvl maps to 1, with deltaLvl as
   * the divisor.
   */
  private final double minLvl, deltaLvl;
  /**
   * Subtracted directly from entry epochs in evict, so epochs are treated as seconds.
   */
  private final long retentionSec;
  private final Deque<Entry> buffer = new ArrayDeque<>();

  private final HandlerThread workerThread;
  private final Handler workerHandler;

  /**
   * Kept sorted ascending and only read or replaced on the worker thread; axisVersion is bumped on
   * every change so rows cached for an older axis are recognised as stale.
   */
  private double[] freqAxis = new double[0];
  private int axisVersion = 0;

  /**
   * Coalesces rebuilds: while one is queued, further scans only add data and the queued rebuild
   * picks them all up.
   */
  private boolean rebuildScheduled = false;

  private final AtomicReference<Snapshot> snapshot =
      new AtomicReference<>(Snapshot.EMPTY);

  /**
   * Volatile because it may be set from any thread but is read on the worker thread.
   */
  private volatile Runnable onSnapshotReady;
  private final int defaultColor;
  private final byte defaultPriority;

  public TimeBoundMatrixDataCore(double minLvl, double maxLvl, int windowMinutes) {
    this.minLvl = minLvl;
    this.deltaLvl = maxLvl - minLvl;
    this.retentionSec = TimeUnit.MINUTES.toSeconds(windowMinutes);
    this.defaultColor = SigType.NONE.getColor();
    this.defaultPriority = (byte) SigType.NONE.getPriority();

    workerThread = new HandlerThread("MatrixDataWorker");
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
  }

  public void setOnSnapshotReady(Runnable r) {
    this.onSnapshotReady = r;
  }

  public MatrixData currentSnapshot() {
    return snapshot.get();
  }

  /**
   * Only posts the work; buffer, axis and cache are touched solely on the worker thread, so they
   * need no locking.
   */
  public void addScan(ScanResultMsg msg) {
    workerHandler.post(() -> processScan(msg));
  }

  public void shutdown() {
    workerThread.quitSafely();
  }

  /* ── worker ── */

  private void processScan(ScanResultMsg msg) {
    Entry entry = new Entry(msg);
    buffer.addLast(entry);
    // The new scan's own epoch serves as now, so the window follows the data timestamps rather
    // than the wall clock.
    evict(entry.epoch);

    // A grown axis shifts column indices, so every cached row is dropped; the fields are set to
    // null rather than mutated, so arrays already handed to a published snapshot stay unchanged.
    if (extendAxisIfNeeded(entry.freqs)) {
      axisVersion++;
      for (Entry e : buffer) {
        e.axisVersion = -1;
        e.levels = null;
        e.colors = null;
        e.priorities = null;
      }
    }

    // Example: scans A and B are posted back to back; A queues one rebuild behind B, B sees the
    // flag set, and that single rebuild covers both.
    if (!rebuildScheduled) {
      rebuildScheduled = true;
      workerHandler.post(this::rebuildSnapshot);
    }
  }

  private void evict(double now) {
    double cutoff = now - retentionSec;
    while (!buffer.isEmpty() && buffer.peekFirst().epoch < cutoff) {
      buffer.pollFirst();
    }
  }

  /* ── ось ── */

  private boolean extendAxisIfNeeded(FreqScanResult[] scanFreqs) {
    // Any single unmatched frequency triggers a merge of the whole axis with all of this scan's
    // frequencies, then a sort and dedupe; false means every frequency already had a close column.
    for (FreqScanResult f : scanFreqs) {
      if (binarySearchClose(freqAxis, 0, freqAxis.length, f.getFreqMHz()) < 0) {
        double[] merged = new double[freqAxis.length + scanFreqs.length];
        int k = 0;
        for (double v : freqAxis)
          merged[k++] = v;

        for (FreqScanResult fsr : scanFreqs)
          merged[k++] = fsr.getFreqMHz();

        merged = Arrays.copyOf(merged, k);
        Arrays.sort(merged);
        freqAxis = dedupeSorted(merged);
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps a value only if it is more than MAX_FREQ_ERR above the last kept one, rewriting arr in
   * place. Example: [100.0, 100.05, 100.2] keeps 100.0, skips 100.05 (gap 0.05), keeps 100.2 (gap
   * 0.2), giving [100.0, 100.2].
   */
  private static double[] dedupeSorted(double[] arr) {
    if (arr.length < 2)
      return arr;

    int w = 1;

    for (int r = 1; r < arr.length; r++) {
      if (arr[r] - arr[w - 1] > MAX_FREQ_ERR)
        arr[w++] = arr[r];
    }
    return w == arr.length ? arr : Arrays.copyOf(arr, w);
  }

  /**
   * Returns the index of an element within MAX_FREQ_ERR of val, or -1. Example: axis [2400.0,
   * 2400.5] and val 2400.05 give mid 0, diff 0.05, so index 0.
   */
  private static int binarySearchClose(double[] arr, int from, int to, double val) {
    int lo = from, hi = to - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      double diff = val - arr[mid];

      if (Math.abs(diff) <= MAX_FREQ_ERR)
        return mid;
      else if (diff > 0)
        lo = mid + 1;
      else
        hi = mid - 1;
    }
    return -1;
  }

  /* ── снапшот ── */

  private void rebuildSnapshot() {
    // Cleared first so a scan processed after this point schedules its own rebuild.
    rebuildScheduled = false;
    int n = buffer.size();
    double[] axis = freqAxis;
    int m = axis.length;
    // With no scans or no axis, the shared EMPTY snapshot is published and the callback still
    // fires.
    if (n == 0 || m == 0) {
      snapshot.set(Snapshot.EMPTY);
      notifyReady();
      return;
    }

    // The snapshot gets its own axis copy, while row arrays are shared with entries; entries only
    // ever replace their row arrays.
    double[] axisCopy = Arrays.copyOf(axis, m);
    double[] epochs = new double[n];
    float[][] levels = new float[n][];
    int[][] colors = new int[n][];
    byte[][] priorities = new byte[n][];

    int i = 0;
    for (Entry e : buffer) {
      epochs[i] = e.epoch;
      // Re-projects only entries whose cache is missing or was built for another axis; all others
      // reuse their rows from earlier rebuilds.
      if (e.axisVersion != axisVersion || e.levels == null || e.levels.length != m) {
        projectEntry(e, axisCopy, m);
        e.axisVersion = axisVersion;
      }
      levels[i] = e.levels;
      colors[i] = e.colors;
      priorities[i] = e.priorities;
      i++;
    }

    snapshot.set(new Snapshot(axisCopy, epochs, levels, colors, priorities, n, m));
    notifyReady();
  }

  /**
   * Проецирует одно сканирование на общую ось частот, приводя уровни сигнала и
   * атрибуты (цвет, приоритет) к единому формату строки снапшота.
   *
   * <p>Метод создаёт три массива длиной {@code m} (оси частот):
   * <ul>
   *   <li>{@code levels[]} — нормализованный уровень сигнала
   *       для каждой частоты из {@code e.freqs}; позиции без данных остаются 0f;</li>
   *   <li>{@code colors[]} — цвет из {@link SigType}, предзаполненный {@link #defaultColor};
   *       позиции без данных наследуют defaultColor;</li>
   *   <li>{@code priorities[]} — приоритет ячейки;
   *       предзаполнен {@link #defaultPriority}.</li>
   * </ul>
   *
   * <p>Нормализованный уровень вычисляется как {@code (rssi - minLvl) / deltaLvl},
   * где {@code minLvl} и {@code deltaLvl} заданы в конструкторе.
   * Поиск позиции частоты по оси выполняется с допуском {@link #MAX_FREQ_ERR}.
   *
   * @param e сохранённое сканирование (sparse — содержит не все частоты оси)
   * @param axis общая ось частот, длина {@code m}
   * @param m длина оси — количество колонок результирующей строки
   */
  private void projectEntry(Entry e, double[] axis, int m) {
    float[] row = new float[m];
    int[] color = new int[m];
    byte[] priority = new byte[m];

    // New int and byte arrays start at zero, so filling is skipped when the default is 0.
    if (defaultColor != 0)
      Arrays.fill(color, defaultColor);

    if (defaultPriority != 0)
      Arrays.fill(priority, defaultPriority);

    for (FreqScanResult fsr : e.freqs) {
      int idx = binarySearchClose(axis, 0, m, fsr.getFreqMHz());
      if (idx < 0) continue;

      // Example: minLvl -100 and maxLvl -20 give deltaLvl 80, so rssi -60 becomes (-60 + 100) / 80
      // = 0.5; the result is not clamped.
      row[idx] = (float) ((fsr.getRssi() - minLvl) / deltaLvl);
      color[idx] = fsr.getType().getColor();
      priority[idx] = (byte) fsr.getType().getPriority();
    }

    e.levels = row;
    e.colors = color;
    e.priorities = priority;
  }

  private void notifyReady() {
    // Read once into a local so a concurrent setter cannot change it between the null check and
    // the call.
    Runnable r = onSnapshotReady;

    if (r != null)
      r.run();
  }

  /* ── запись ── */

  private static final class Entry {

    final double epoch;
    final FreqScanResult[] freqs;
    /**
     * -1 marks no valid cached projection; rebuildSnapshot sets it to the axis version the cached
     * rows belong to.
     */
    int axisVersion = -1;
    float[] levels;
    int[] colors;
    byte[] priorities;

    Entry(ScanResultMsg msg) {
      this.epoch = msg.getEpoch();
      this.freqs = msg.getFreqs().stream().toArray(FreqScanResult[]::new);
    }
  }

  /* ── снапшот ── */

  public static final class Snapshot implements MatrixData {

    /**
     * Zero-by-zero instance published when there is nothing to show.
     */
    static final Snapshot EMPTY = new Snapshot(
        new double[0], new double[0], new float[0][], new int[0][], new byte[0][], 0, 0);

    private final double[] freqs;
    private final double[] epochs;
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

    @Override public int getCountX() { return colCount; }

    @Override public int getCountY() { return rowCount; }

    @Override public double getX(int xIndex) { return freqs[xIndex]; }

    @Override public double getY(int yIndex) { return epochs[yIndex]; }

    /**
     * Rows are indexed by time first, then by frequency; row order follows the buffer, oldest scan
     * first.
     */
    @Override public double getLevel(int xIndex, int yIndex) { return levelRows[yIndex][xIndex]; }

    @Override public int getColor(int xIndex, int yIndex) { return colorRows[yIndex][xIndex]; }

    @Override public int getPriority(int xIndex, int yIndex) { return priorityRows[yIndex][xIndex]; }
  }
}
