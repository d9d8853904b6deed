/*
 * Collects scan messages into a time-by-frequency grid for matrix plots: each accepted scan
 * appends one row, and each frequency seen so far is one column, kept in sorted order. A frequency
 * within MAX_FREQ_ERR of a known column shares that column. A new frequency is inserted in order,
 * and existing rows get a placeholder at minLvl with type NONE, as do columns that a scan lacks.
 * Epochs must not decrease, and addScan, clear and get are synchronized on the instance.
 */
package ru.ixsatia.uavconfdetpojo.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

public class ScanResultMatrixData implements MatrixData, Consumer<Msg> {

    List<Double> freqValues = new ArrayList<>();
    List<Double> timeValues = new ArrayList<>();
    List<List<FreqScanResult>> data = new ArrayList<>(); //[timeIndex][freqIndex]

    /**
     * Smallest epoch added since the last clear; getY subtracts it when absotuleEpoch is false.
     */
    private double minEpoch = Double.MAX_VALUE;
    private boolean absotuleEpoch = true;
    private boolean sigTypeColor = true;

    /**
     * Matching tolerance in the units of getFreqMHz, inclusive at both ends.
     */
    private static final double MAX_FREQ_ERR = 0.1;

    private double minLvl;
    private double deltaLvl;

    public ScanResultMatrixData(double minLvl, double maxLvl) {
        this.minLvl = minLvl;
        this.deltaLvl = maxLvl - minLvl;
    }

    @Override
    public int getCountX() {
        return freqValues.size();
    }

    @Override
    public int getCountY() {
        return timeValues.size();
    }

    @Override
    public double getX(int index) {
        return freqValues.get(index);
    }

    @Override
    public double getY(int index) {
        return timeValues.get(index) - (absotuleEpoch ? 0 : minEpoch);
    }

    @Override
    public double getLevel(int indexX, int indexY) {
        // With minLvl -100 and maxLvl -40, an RSSI of -70 gives (-70 + 100) / 60 = 0.5. Values
        // outside the bounds fall below 0 or above 1, and placeholder cells give 0.
        return (get(indexX, indexY).getRssi() - minLvl) / deltaLvl;
    }

    @Override
    public int getColor(int indexX, int indexY) {
        return sigTypeColor ? get(indexX, indexY).getType().getColor() : SigType.NONE.getColor();
    }

    @Override
    public int getPriority(int indexX, int indexY) {
        return get(indexX, indexY).getType().getPriority();
    }


    public synchronized FreqScanResult get(int indexX, int indexY) {
        // Rows are indexed by time first, so indexY selects the scan and indexX selects the
        // frequency column.
        return data.get(indexY).get(indexX);
    }


    public synchronized void addScan(final ScanResultMsg scan) {
        final long epoch = scan.getEpoch();
        // Equal epochs are accepted; only an older epoch throws, and it does so before any state
        // changes.
        if (!timeValues.isEmpty()) {
            final Double lastEpoch = timeValues.get(timeValues.size() - 1);
            if (epoch < lastEpoch) {
                throw new IllegalArgumentException("bad epoch: new data epoch: " + epoch + " last epoch: " + lastEpoch.longValue());
            }
        }

        final List<FreqScanResult> newRow = new ArrayList<>();

        // Registers new frequencies first, so the row built next already has every column,
        // including those this scan adds.
        for(final FreqScanResult fsr : scan.getFreqs()){
            final double freq = fsr.getFreqMHz();
            final int freqIdxNew = getFreqIndex(freq);
            if (freqIdxNew == -1) {
                addFreq(freq);
            }
        }

        final int indexX_Count = freqValues.size();
        // For each column, takes the first entry of the scan within tolerance, or a placeholder
        // when none matches.
        for(int indexX = 0; indexX < indexX_Count; indexX++){
            final Double freq = freqValues.get(indexX);
            newRow.add(
                    findByFreq(scan, freq)
                    .orElseGet(() -> defaultFsr(freq))
            );
        }

        final double newEpoch = scan.getEpoch();

        if (newEpoch < minEpoch) {
            minEpoch = newEpoch;
        }

        timeValues.add(newEpoch);
        data.add(newRow);
    }

    public synchronized void clear() {
        minEpoch = Double.MAX_VALUE;
        timeValues.clear();
        freqValues.clear();
        data.clear();
    }

    /**
     * Adds the scans in list order, so the list must have non-decreasing epochs. If addScan
     * throws, the scans before the failing one stay loaded.
     */
    public void setListScanResultMsg(List<ScanResultMsg> data) {
        clear();
        for(ScanResultMsg scan : data)
            addScan(scan);
    }

    public boolean isAbsotuleEpoch() {
        return absotuleEpoch;
    }

    public void setAbsotuleEpoch(boolean absotuleEpoch) {
        this.absotuleEpoch = absotuleEpoch;
    }

    // inserts the frequency keeping freqValues sorted and pads every existing row
    private void addFreq(double freq) {
        // Finds the first position whose value is not below freq. With [100, 200] and 150, the
        // loop stops at i = 1, so 150 is inserted at index 1; an empty list gives index 0.
        int beforeIdx = -1;
        for (int i = 0; i<freqValues.size() && freqValues.get(i) < freq;  i++){
            beforeIdx = i;
        }
        beforeIdx++;
        freqValues.add(beforeIdx, freq);
        for(List<FreqScanResult> row: data) {
            row.add(beforeIdx, defaultFsr(freq));
        }
    }

    private Optional<FreqScanResult> findByFreq(final ScanResultMsg msg, final double freq) {
        for(final FreqScanResult fsr : msg.getFreqs()){
            final double error = freq - fsr.getFreqMHz();
            if ((error <= MAX_FREQ_ERR) && (error >= -MAX_FREQ_ERR)) {
                return Optional.of(fsr);
            }
        }
        return Optional.empty();
    }

    /**
     * Linear search that returns the first column within tolerance, or -1.
     */
    private int getFreqIndex(double freq) {
        final int freqValuesCount = freqValues.size();
        for(int idx = 0; idx < freqValuesCount; idx++){
            final double error = freq - freqValues.get(idx);
            if ((error <= MAX_FREQ_ERR) && (error >= -MAX_FREQ_ERR)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Placeholder whose RSSI is minLvl, so getLevel gives 0, and whose type is NONE.
     */
    private FreqScanResult defaultFsr(double freq){
        return new FreqScanResult((float) freq, (float)minLvl, true, SigType.NONE);
    }

    public boolean isSigTypeColor() {
        return sigTypeColor;
    }

    public void setSigTypeColor(boolean sigTypeColor) {
        this.sigTypeColor = sigTypeColor;
    }

    @Override
    public void accept(Msg msg) {
        if (msg.getType() == MsgType.SCAN_RESULT)
            addScan((ScanResultMsg) msg);
    }
}
