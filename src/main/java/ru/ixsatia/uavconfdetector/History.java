/*
 * Keeps a rolling per-mode record of scan results. accept takes each SCAN_RESULT message and
 * groups its frequency results by MasterFreqMode range. It then resets a mode's frequency axis and
 * history when that mode's result count changes, and appends one row of points per scan. Rows are
 * trimmed from the oldest end to historyLen, and then registered listeners are called with this
 * object. The axes in historyFreqs and the rows in historyLevels must stay aligned index for
 * index, so updates to both are made while holding the historyLevels lock.
 */
package ru.ixsatia.uavconfdetector;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetector.utils.Uptime;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

public class History implements Consumer<Msg> {
    private static final String TAG = "UAV24";
    protected static final int DEFAULT_HISTORY_LEN = 10;

    /**
     * One measurement at one frequency of one scan; every point of a scan shares the same timeMs.
     */
    public static class HistoryPoint {
        long timeMs;
        float rssi;
        SigType sigType;

        public HistoryPoint(long timeMs, float rssi, SigType sigType) {
            this.timeMs = timeMs;
            this.rssi = rssi;
            this.sigType = sigType;
        }

        public long getTimeMs() {
            return timeMs;
        }

        public float getRssi() {
            return rssi;
        }

        public SigType getSigType() {
            return sigType;
        }
    }

    int historyLen;
    /**
     * For each mode, rows are ordered oldest first, and each row has one point per entry of that
     * mode's historyFreqs, in the same index order. Every mode gets an empty list up front, so
     * get(master) is not null for any constant.
     */
    final HashMap<MasterFreqMode, LinkedList<LinkedList<HistoryPoint>>> historyLevels = new HashMap<>() {{
        for (MasterFreqMode master : MasterFreqMode.values()) {
            put(master, new LinkedList<>());
        }
    }};
    /**
     * For each mode, the frequencies of the current scan layout. The array starts empty and is
     * replaced whole when the result count changes.
     */
    HashMap<MasterFreqMode, float[]> historyFreqs = new HashMap<>(){{
        for (MasterFreqMode master : MasterFreqMode.values()) {
            put(master, new float[0]);
        }
    }};
    /**
     * Guarded by its own monitor, separate from the historyLevels lock.
     */
    List<Consumer<History>> listeners = new ArrayList<>();

    public History(int len) {
        this.historyLen = len;
    }

    public History() {
        this(DEFAULT_HISTORY_LEN);
    }

    public int getHistoryLen() {
        return historyLen;
    }

    /**
     * Shrinking drops the oldest rows at once. Growing keeps the remaining rows and lets later
     * scans fill the room.
     */
    public void setHistoryLen(int historyLen) {
        this.historyLen = historyLen;
        trimToHistoryLen();
    }

    public int getSize(final MasterFreqMode master) {
        final var lvl = historyLevels.get(master);
        if (lvl == null) return 0;
        return lvl.size();
    }

    /**
     * Smallest row count across all modes, so one mode with no rows makes the result 0. For
     * example, sizes 7 and 3 give 3.
     */
    public int getSize() {
        int min = Integer.MAX_VALUE;
        for (MasterFreqMode master : MasterFreqMode.values()) {
            final var lvl = historyLevels.get(master);
            if (lvl == null) continue;
            if (lvl.size() < min) {
                min = lvl.size();
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /**
     * Returns the live list, not a copy. accept and clear change it while holding the
     * historyLevels lock.
     */
    public LinkedList<LinkedList<HistoryPoint>> getHistoryLevels(final MasterFreqMode master) {
        return historyLevels.get(master);
    }

    public float[] getHistoryFreqs(final MasterFreqMode master) {
        return historyFreqs.get(master);
    }

    public void addListeners(final Consumer<History> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListeners(final Consumer<History> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Drops the rows but keeps historyFreqs, so the next scan with the same counts appends to an
     * empty history.
     */
    public void clear() {
        synchronized (historyLevels) {
            for (MasterFreqMode master : MasterFreqMode.values()) {
                historyLevels.get(master).clear();
            }
        }
    }

    @Override
    public void accept(Msg msg) {
        // Other message types are ignored, and listeners are not called for them.
        if (msg.getType() != MsgType.SCAN_RESULT) return;
        final var srMsg = (ScanResultMsg) msg;
        final var mmResult = sortByMasterMode(srMsg.getFreqs());
        correctionHistoryFreqs(mmResult);
        addToHistoryLevels(mmResult);
        synchronized (listeners) {
            // Listeners are called on a snapshot, so a listener that adds or removes a listener
            // from its callback does not break the iteration. The listeners lock stays held during
            // the calls.
            new ArrayList<>(listeners).forEach(l -> l.accept(this));
        }
    }

    protected Map<MasterFreqMode, List<FreqScanResult>> sortByMasterMode(final List<FreqScanResult> list) {
        final var result = new HashMap<MasterFreqMode, List<FreqScanResult>>() {{
            for (MasterFreqMode master : MasterFreqMode.values()) {
                // The previous count of each mode is used only as a capacity hint.
                put(master, new ArrayList<>(historyFreqs.get(master).length));
            }
        }};
        for (FreqScanResult scanResult : list) {
            for (MasterFreqMode master : MasterFreqMode.values()) {
                // A result whose frequency falls in several mode ranges is added to each of those
                // modes.
                if (master.freqInRange(scanResult.getFreqMHz())) {
                    result.get(master).add(scanResult);
                }
            }
        }
        return result;
    }

    /**
     * Only the count is compared. If a mode now has a different number of results, its axis is
     * rebuilt from the new frequencies and its rows are cleared, because old rows would no longer
     * line up. A mode that had results and now has none ends with an empty axis and no rows. The
     * same count with shifted frequencies keeps the old axis.
     */
    protected void correctionHistoryFreqs(final Map<MasterFreqMode, List<FreqScanResult>> mmResult) {
        for (MasterFreqMode master : MasterFreqMode.values()) {
            final var resList = mmResult.get(master);
            final var hFreqs = historyFreqs.get(master);
            if (resList.size() != hFreqs.length) {
                synchronized (historyLevels) {
                    final var count = resList.size();
                    final var newHFreqs = new float[count];
                    for (int i = 0; i < count; i++) {
                        newHFreqs[i] = resList.get(i).getFreqMHz();
                    }
                    historyFreqs.put(master, newHFreqs);
                    historyLevels.get(master).clear();
                }
            }
        }
    }

    protected void addToHistoryLevels(final Map<MasterFreqMode, List<FreqScanResult>> mmResult) {
        // One timestamp is shared by all modes and points of this scan.
        final long time = Uptime.getMs();
        for (MasterFreqMode mode : MasterFreqMode.values()) {
            final var mmResultFreqs = mmResult.get(mode);
            // Modes with no results add no row.
            if (mmResultFreqs == null || mmResultFreqs.isEmpty()) continue;
            final var freqCount = historyFreqs.get(mode).length;
            // A row is added only when it has exactly one point per stored frequency; otherwise
            // the scan is logged and skipped for this mode.
            if (mmResultFreqs.size() != freqCount) {
                Log.w(TAG, "Skip add to history! mmResult.size(): "
                        + mmResultFreqs.size() + " historyFreqs.length: " + freqCount);
                continue;
            }
            synchronized (historyLevels) {
                final var newHL = new LinkedList<HistoryPoint>();
                for (int i = 0; i < freqCount; i++) {
                    newHL.add(new HistoryPoint(time,
                            mmResult.get(mode).get(i).getRssi(),
                            mmResult.get(mode).get(i).getType()));
                }
                historyLevels.get(mode).add(newHL);
            }
            trimToHistoryLen(mode);
        }
    }

    protected void trimToHistoryLen() {
        for (MasterFreqMode master : MasterFreqMode.values()) {
            trimToHistoryLen(master);
        }
    }

    protected void trimToHistoryLen(final MasterFreqMode master) {
        synchronized (historyLevels) {
            final var lvl = historyLevels.get(master);
            if (lvl == null) return;
            // Removes from the front, where the oldest row is. For example, historyLen 10 with 11
            // rows removes one row. The isEmpty check ends the loop when historyLen is negative.
            while (lvl.size() > historyLen && !lvl.isEmpty()) {
                lvl.remove(0);
            }
        }
    }
}
