/*
 * Draws legend callouts over a plot: for each labeled scan result, a circle marker at its
 * frequency and RSSI and a line to a text label, with labels stacked down the plot and an optional
 * one-pixel shadow. Labels come from the configured Legender and are cached until a setter marks
 * them stale; init must supply the plot's ranges and transforms before paintContent draws
 * anything.
 */
package ru.ixsatia.uavconfdetpojo.ui.legend;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.ui.MatrixPainter;
import ru.ixsatia.uavconfdetpojo.ui.Plotter;
import ru.ixsatia.uavconfdetpojo.ui.Range;
import ru.ixsatia.uavconfdetpojo.ui.SizeRect;

public class JLegendRenderer {
    private Legender legender = null;
    private double markerSizeCoef = 0.33;
    private int markerBorderColor = 0xFFFFFF;
    private int markerBackColor = 0xFFFFFF;
    private int shadowColor = 0;

    private int markerRad = 1;
    private int maxCount = 5;
    private Collection<FreqScanResult> fsrs = null;
    private Plotter.PlotterData pData = null;
    /**
     * Set by the setters for legender, count, formatter and scan results; colors, marker size and
     * shadow are read on every paint and need no recompute.
     */
    private volatile boolean isUpd = true;
    private volatile boolean isShadow = true;
    List<Map.Entry<FreqScanResult, String>> strMap;


    private Function<String, String> formater = x -> x;

    public void init(Plotter.PlotterData pData) {
        this.pData = pData;
    }

    public void paintContent(MatrixPainter painter) {
        // Draws nothing until scan results, a legender and plot data are all set.
        if (fsrs == null || legender == null || pData == null) return;

        if (isUpd) {
            strMap = legender.apply(fsrs, maxCount);
            isUpd = false;
        }

        // Vertical anchor for the next label, starting at the minimum of the height range.
        int yOffset = Range.round(pData.rangeH().getMin());
        // Pixel width of one x step: the smallest x interval times the x scale, rounded up.
        int xSegmentSize = Range.ceil(pData.rangeX().getMinInterv() * pData.coefsX().scale);


        for (var entry : strMap) {
            FreqScanResult fsr = entry.getKey();
            String str = entry.getValue();
            int xBase = Range.round(pData.coefsX().transformCoord(fsr.getFreqMHz()));
            int yBase = Range.round(pData.coefsY().transformCoord(fsr.getRssi()));
            int x = xBase + xSegmentSize / 2;
            int yOutOfRange = Range.round(pData.rangeH().getMax()) - yBase;

            SizeRect labelRect = painter.getStringSize(str);
            // E.g. segment 12, yBase 100, coef 0.33 gives min(1.98, 16.5) = 1.98, rounded up to 2.
            markerRad = Range.ceil(Double.min(xSegmentSize * markerSizeCoef / 2.0, yBase * markerSizeCoef / 2.0));
            int y = yOutOfRange + markerRad;

            painter.setColor(markerBackColor);
            // keep the marker inside the plot height
            if (pData.rangeH().checkOutOfBounds(y)) {
                // Markers past the middle of the range are pinned one pixel inside its maximum,
                // the rest one pixel inside its minimum.
                if (y > pData.rangeH().getRange() / 2) {
                    y = Range.round(pData.rangeH().getMax()) - markerRad - 1;
                } else {
                    y = Range.round(pData.rangeH().getMin()) + markerRad + 1;
                }
            }

            painter.fillCircle(x, y, markerRad);

            painter.setColor(markerBorderColor);
            painter.drawCircle(x, y, markerRad);

            int lColor = SigType.getColor(fsr.getType());
            // Labels start three segment widths right of the marker; one that would run past the
            // right edge is shifted to end there, and skipped if even that starts out of bounds.
            int xl = x + xSegmentSize * 3;

            if (pData.rangeW().checkOutOfBounds(xl + labelRect.getWidth())) {
                xl = Range.round(pData.rangeW().getMax()) - labelRect.getWidth();
                if (pData.rangeW().checkOutOfBounds(xl)) {
                    continue;
                }
            }

            int yl = yOffset + labelRect.getHeight() / 2;

            // Shadows go first, one pixel down and right, so the colored line and text cover them.
            if (isShadow) {
                painter.setColor(shadowColor);
                painter.drawLine(x + 1, y + 1, xl + 1, yl + 1);
            }
            painter.setColor(lColor);
            painter.drawLine(x, y, xl, yl);

            yl += labelRect.getHeight() / 2;
            if (isShadow) {
                painter.setColor(shadowColor);
                painter.drawString(formater.apply(str), xl + 1, yl + 1);
            }
            painter.setColor(lColor);
            painter.drawString(formater.apply(str), xl, yl);

            // The next label goes below this one, wrapping back to the minimum once another label
            // would not fit.
            if (pData.rangeH().checkOutOfBounds(yl + labelRect.getHeight()))
                yOffset = Range.round(pData.rangeH().getMin());
            else
                yOffset = yl;

        }
    }

    public void setMarkerBorderColor(int markerBorderColor) {
        this.markerBorderColor = markerBorderColor;
    }

    public int getMarkerBorderColor() {
        return this.markerBorderColor;
    }

    public void setMarkerBackgroundColor(int markerBackColor) {
        this.markerBackColor = markerBackColor;
    }

    public int getMarkerBackgroundColor() {
        return this.markerBackColor;
    }

    public void setLegender(Legender legender) {
        this.legender = legender;
        isUpd = true;
    }

    public Legender getLegender() {
        return this.legender;
    }

    public void setMarkerSizeCoef(double markerSizeCoef) {
        this.markerSizeCoef = markerSizeCoef;
    }

    public double getMarkerSizeCoef() {
        return markerSizeCoef;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        isUpd = true;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setFormater(Function<String, String> formater) {
        this.formater = formater;
        isUpd = true;
    }

    public void setFsrs(Collection<FreqScanResult> fsrs) {
        this.fsrs = fsrs;
        isUpd = true;
    }

    public boolean isShadow() {
        return isShadow;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setShadow(boolean isShadow) {
        this.isShadow = isShadow;
    }

}
