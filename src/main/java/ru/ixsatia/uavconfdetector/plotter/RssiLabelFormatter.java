package ru.ixsatia.uavconfdetector.plotter;

import com.jjoe64.graphview.DefaultLabelFormatter;

/**
 * Y labels undo the plotting offset. X labels show the frequency unchanged.
 */
public class RssiLabelFormatter extends DefaultLabelFormatter {
    public RssiLabelFormatter() {
        super();
    }

    @Override
    public String formatLabel(double value, boolean isValueX) {
        // Y values are plotted shifted by MIN_DATA_LEVEL; shift back for display
        if(!isValueX) value += BarScanResultPlotSeries.MIN_DATA_LEVEL;
        return super.formatLabel(value, isValueX);
    }
}
