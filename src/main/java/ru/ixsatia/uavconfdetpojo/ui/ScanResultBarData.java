/*
 * Adapts one scan message to bar chart data, where each index is one frequency entry. Each bar
 * takes its frequency as X, its RSSI as the value, a fixed level of 1, and the colour and priority
 * of its signal type.
 */
package ru.ixsatia.uavconfdetpojo.ui;

import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

public class ScanResultBarData implements BarChartData {
    ScanResultMsg scan;
    boolean sigTypeColor = true;

    @Override
    public double getX(int index) {
        // Only getCountX copes with a null scan, so the per-index methods apply only for index <
        // getCountX().
        return scan.getFreqs().get(index).getFreqMHz();
    }

    @Override
    public double getValue(int index) {
        return scan.getFreqs().get(index).getRssi();
    }

    @Override
    public double getLevel(int index) {
        return 1;
    }

    @Override
    public int getColor(int index) {
        // With sigTypeColor off, every bar gets the SigType.NONE colour, while getPriority still
        // follows the real type.
        return sigTypeColor ? scan.getFreqs().get(index).getType().getColor() : SigType.NONE.getColor();
    }

    @Override
    public int getCountX() {
        // A null scan counts as zero bars.
        return scan == null ? 0 : scan.getFreqs().size();
    }

    public ScanResultMsg getScan() {
        return scan;
    }

    public void setScan(final ScanResultMsg scan) {
        this.scan = scan;
    }

    public boolean isSigTypeColor() {
        return sigTypeColor;
    }

    public void setSigTypeColor(boolean sigTypeColor) {
        this.sigTypeColor = sigTypeColor;
    }

    @Override
    public int getPriority(int index) {
        return scan.getFreqs().get(index).getType().getPriority();
    }
}
