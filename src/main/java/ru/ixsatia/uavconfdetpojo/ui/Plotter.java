/*
 * Holds the state that concrete plots share: the data ranges rangeX and rangeY, the pixel ranges
 * rangeW and rangeH, and the linear coefficients coefsX and coefsY that map data values to pixels.
 * Subclasses implement paintContent and can call the protected helpers to compute ranges from
 * indexed values, draw grid lines at the axis labels, draw overlay lines and centre status
 * messages. The axis direction flags mirror values inside their data range, both when lines are
 * drawn and when pixels are mapped back to data by getXByPix and getYByPix. Getters for ranges and
 * coefficients return copies, so callers cannot change the plot's own state through them.
 */
package ru.ixsatia.uavconfdetpojo.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class Plotter {
    /**
     * Default colours are a black background, white messages and a mid-grey grid, all packed as
     * 0xRRGGBB.
     */
    int backColor = MatrixPainter.getColor(0,   0,   0);
    int msgColor  = MatrixPainter.getColor(255, 255, 255);
    int gridColor = MatrixPainter.getColor(95,  95,  95);

    /**
     * Not assigned in this class. The formatter setters and paintGrid dereference it, so it must
     * be set before they are called.
     */
    JAxisPainter axisPainter;

    double sizeScaleW = 1;
    double sizeScaleH = 1;

    /**
     * Immutable snapshot returned by getPlotterData. The values it receives are copies made by the
     * Plotter getters, so later changes to the plotter do not reach it.
     */
    public static class PlotterData {
        private final Range rangeX;
        private final Range rangeY;
        private final Range rangeW;
        private final Range rangeH;
        private final Range.TransformCoefs coefsX;
        private final Range.TransformCoefs coefsY;

        PlotterData(
                final Range rangeX,
                final Range rangeY,
                final Range rangeW,
                final Range rangeH,
                final Range.TransformCoefs coefsX,
                final Range.TransformCoefs coefsY) {
            this.rangeX = rangeX;
            this.rangeY = rangeY;
            this.rangeW = rangeW;
            this.rangeH = rangeH;
            this.coefsX = coefsX;
            this.coefsY = coefsY;
        }

        public Range rangeX() {
            return rangeX;
        }

        public Range rangeY() {
            return rangeY;
        }

        public Range rangeW() {
            return rangeW;
        }

        public Range rangeH() {
            return rangeH;
        }

        public Range.TransformCoefs coefsX() {
            return coefsX;
        }

        public Range.TransformCoefs coefsY() {
            return coefsY;
        }

    }

    /**
     * The coefficients start as the identity mapping (scale 1, shift 0) and the ranges start as
     * 0..0 until they are filled in.
     */
    Range.TransformCoefs coefsX = Range.TransformCoefs.getEmpty();
    Range.TransformCoefs coefsY = Range.TransformCoefs.getEmpty();
    Range rangeX = Range.getEmpty();
    Range rangeY = Range.getEmpty();

    /**
     * Pixel extents of the plotting area. paintGrid uses them as the start and end of each grid
     * line, and setMinRectWidth and setMinRectHeight set their minimum interval.
     */
    Range rangeW  = Range.getEmpty();
    Range rangeH  = Range.getEmpty();

    int cX;
    int cY;

    /**
     * These flags only record whether borders were set by hand. The border setters clear them and
     * setAutoBorders sets them, but neither recomputes the ranges.
     */
    boolean autoBordersX = true;
    boolean autoBordersY = true;

    boolean grid = false;

    /**
     * Overlay lines in data coordinates, drawn by paintLines. setLines stores the given list
     * itself, not a copy.
     */
    List<Line> lines = new ArrayList<>();

    /**
     * Both default to false. X values are mirrored when directionX is false, while Y values are
     * mirrored only when directionY is true (see getXByPix and paintLines).
     */
    boolean directionX;
    boolean directionY;

    /**
     * Scales a colour by mul clamped to 0..1, truncating each channel; {200, 100, 50} with mul 0.5
     * becomes {100, 50, 25}. A channel above 255 makes getColor throw.
     */
    protected static void setColor(final MatrixPainter graphics, final int[] rgb, float mul) {
        if (mul < 0) {
            mul = 0;
        }
        if (mul > 1) {
            mul = 1;
        }
        graphics.setColor(MatrixPainter.getColor((int)(rgb[0]*mul), (int)(rgb[1]*mul), (int)(rgb[2]*mul)));
    }

    public Map.Entry<Double, Double> getBordersX() {
        return Map.entry(rangeX.getMin(), rangeX.getMax());
    }

    public Map.Entry<Double, Double> getBordersY() {
        return Map.entry(rangeY.getMin(), rangeY.getMax());
    }

    public double getMinIntervalX() {
        return rangeX.getMinInterv();
    }

    public double getMinIntervalY() {
        return rangeY.getMinInterv();
    }

    public void setFormaterX(final Function<Double, String> formatFun) {
        axisPainter.setFormaterX(formatFun);
    }


    public void setFormaterY(final Function<Double, String> formatFun) {
        axisPainter.setFormaterY(formatFun);
    }

    public void setSizeScaleW(final double sizeScaleW) {
        this.sizeScaleW = sizeScaleW;
    }

    public void setSizeScaleH(final double sizeScaleH) {
        this.sizeScaleH = sizeScaleH;
    }

    public double getSizeScaleW() {
        return sizeScaleW;
    }

    public double getSizeScaleH() {
        return sizeScaleH;
    }

    /**
     * These four return the raw scale or shift, falling back to the identity mapping when the
     * coefficients are null.
     */
    public double getCoefXDoubleToPix() {
        return coefsX != null ? coefsX.scale : 1.0;
    }

    public double getCoefYDoubleToPix() {
        return coefsY != null ? coefsY.scale : 1.0;
    }

    public double getShiftXDoubleToPix() {
        return coefsX != null ? coefsX.shift : 0.0;
    }

    public double getShiftYDoubleToPix() {
        return coefsY != null ? coefsY.shift : 0.0;
    }

    /**
     * Returns a copy, so changing it does not affect the plot; the same holds for the range
     * getters below.
     */
    public Range.TransformCoefs getCoefsX() {
        return new Range.TransformCoefs(coefsX);
    }

    public Range.TransformCoefs getCoefsY() {
        return new Range.TransformCoefs(coefsY);
    }

    public Range getRangeX() {
        return new Range(rangeX);
    }

    public Range getRangeY() {
        return new Range(rangeY);
    }

    public Range getRangeW() {
        return new Range(rangeW);
    }

    public Range getRangeH() {
        return new Range(rangeH);
    }

    /**
     * Unlike the getters, this writes to the plot's own pixel range object.
     */
    public void setMinRectWidth(int mrw) {
        rangeW.setMinInterv(mrw);
    }

    public void setMinRectHeight(int mrh) {
        rangeH.setMinInterv(mrh);
    }

    public void setBorders(double minX, double maxX, double minY, double maxY) {
        autoBordersX = false;
        autoBordersY = false;
        setBordersX(minX, maxX);
        setBordersY(minY, maxY);
    }

    /**
     * Each of these setters clears the matching auto flag before storing the range, and rangeX or
     * rangeY is changed in place.
     */
    public void setBordersX(double minX, double maxX) {
        autoBordersX = false;
        rangeX.setRange(minX, maxX);
    }

    public void setBordersY(double minY, double maxY) {
        autoBordersY = false;
        rangeY.setRange(minY, maxY);
    }


    public void setAutoBorders(){
        setAutoBordersX();
        setAutoBordersY();
    }

    /**
     * Sets only the flag; rangeX keeps its last value until something recomputes it.
     */
    public void setAutoBordersX() {
        autoBordersX = true;
    }

    public void setAutoBordersY() {
        autoBordersY = true;
    }

    /**
     * Draws the whole plot into the area (x0, y0, width, height).
     */
    public abstract void paintContent(MatrixPainter painter, int x0, int y0, int width, int height);

    public PlotterData getPlotterData(){
        return new PlotterData(getRangeX(), getRangeY(), getRangeW(), getRangeH(), getCoefsX(), getCoefsY());
    }

    /**
     * Texts for the empty and degenerate cases; the setters below replace them.
     */
    String nullDataMsg  = "Null data";
    String noDataMsg    = "No data";
    String zeroRangeMsg = "0 range";
    String smallAreaMsg = "Small area";

    public void setBackgroundColor(int color) {
        backColor = color;
    }

    public int getBackgroundColor() {
        return backColor;
    }

    public void setMsgColor(int color) {
        msgColor = color;
    }

    public int getMsgColor() {
        return msgColor;
    }

    public JAxisPainter getAxisPainter () {
        return axisPainter;
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
    }

    public void setGridColor(int color){
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setAxisXDirection(boolean dir){
        directionX = dir;
    }

    public boolean getAxisXDirection(){
        return directionX;
    }

    public void setAxisYDirection(boolean dir){
        directionY = dir;
    }

    public boolean getAxisYDirection(){
        return directionY;
    }

    /**
     * Inverts the pixel mapping as (pix - shift) / scale, then mirrors the result when directionX
     * is false, matching how paintLines places X values.
     */
    public double getXByPix(double xPix) {
        double x = coefsX.transformCoordBack(xPix);
        return directionX ? x : swapAxisDirection(x, rangeX);
    }

    /**
     * Works like getXByPix, but Y is mirrored when directionY is true.
     */
    public double getYByPix(double yPix) {
        double y = coefsY.transformCoordBack(yPix);
        return directionY ? swapAxisDirection(y, rangeY) : y;
    }

    // mirrors the value inside the range
    private static double swapAxisDirection(final double x, final Range range) {
        // min*2 + range - x equals min + max - x. In the range 10..30, the value 12 becomes 28 and
        // 30 becomes 10.
        return range.getMin()*2 + range.getRange() - x;
    }

    public String getNullDataMsg() {
        return nullDataMsg;
    }

    public void setNullDataMsg(String nullDataMsg) {
        this.nullDataMsg = nullDataMsg;
    }

    public String getNoDataMsg() {
        return noDataMsg;
    }

    public void setNoDataMsg(String noDataMsg) {
        this.noDataMsg = noDataMsg;
    }

    public String getZeroRangeMsg() {
        return zeroRangeMsg;
    }

    public void setZeroRangeMsg(String zeroRangeMsg) {
        this.zeroRangeMsg = zeroRangeMsg;
    }

    public String getSmallAreaMsg() {
        return smallAreaMsg;
    }

    public void setSmallAreaMsg(String smallAreaMsg) {
        this.smallAreaMsg = smallAreaMsg;
    }

    /**
     * When grid is on, gets the axis label values for each axis from JAxisPainter.getLabels and
     * converts each one to a pixel position with coefsX or coefsY. It then draws a line spanning
     * rangeH for each X label and spanning rangeW for each Y label.
     */
    protected void paintGrid(final MatrixPainter graphics, final int x, final int y) {
        if (grid) {
            // Only the X margin width and the Y margin height are passed on to getLabels.
            final int labelsMarginWidth  = axisPainter.getXMarginsSize().getWidth();
            final int labelsMarginHeight = axisPainter.getXMarginsSize().getHeight();
            final int labelsMarginWidthY = axisPainter.getYMarginsSize().getWidth();
            final int labelsMarginHeightY= axisPainter.getYMarginsSize().getHeight();

            final double[] labelsX = JAxisPainter.getLabels(rangeX, rangeW, labelsMarginWidth, coefsX, axisPainter.stepX, axisPainter.getScaleMulX());
            final double[] labelsY = JAxisPainter.getLabels(rangeY, rangeH, labelsMarginHeightY, coefsY, axisPainter.stepY, axisPainter.getScaleMulY());

            graphics.setColor(gridColor);

            // vertical grid lines
            for(final double xi : labelsX){
                graphics.drawLine(
                        (int)coefsX.transformCoord(xi), (int)rangeH.getMin(),
                        (int)coefsX.transformCoord(xi), (int)rangeH.getMax()
                );
            }

            // horizontal grid lines
            for(final double yi : labelsY){
                graphics.drawLine(
                        (int)rangeW.getMin(), (int)coefsY.transformCoord(yi),
                        (int)rangeW.getMax(), (int)coefsY.transformCoord(yi)
                );
            }
        }
    }

    /**
     * For each line, sets its colour, applies the same mirroring as getXByPix and getYByPix, maps
     * both ends to pixels and truncates them to int. It then draws the line with drawGappedLine or
     * drawLine according to the gapped flag.
     */
    protected void paintLines(final MatrixPainter graphics) {
        lines.forEach((line) -> {
            graphics.setColor(line.color);
            if(line.gapped()){
                graphics.drawGappedLine(
                        (int)coefsX.transformCoord(directionX ? line.x0 : swapAxisDirection(line.x0, rangeX)),
                        (int)coefsY.transformCoord(directionY ? swapAxisDirection(line.y0, rangeY) : line.y0),
                        (int)coefsX.transformCoord(directionX ? line.x1 : swapAxisDirection(line.x1, rangeX)),
                        (int)coefsY.transformCoord(directionY ? swapAxisDirection(line.y1, rangeY) : line.y1)
                );
            } else {
                graphics.drawLine(
                        (int) coefsX.transformCoord(directionX ? line.x0 : swapAxisDirection(line.x0, rangeX)),
                        (int) coefsY.transformCoord(directionY ? swapAxisDirection(line.y0, rangeY) : line.y0),
                        (int) coefsX.transformCoord(directionX ? line.x1 : swapAxisDirection(line.x1, rangeX)),
                        (int) coefsY.transformCoord(directionY ? swapAxisDirection(line.y1, rangeY) : line.y1)
                );
            }
        });
    }

    /**
     * Centres the message in the box x0..x1 by y0..y1 using its measured size. With x0 = 0, x1 =
     * 200 and a text width of 40, the text starts at x = 80.
     */
    protected static void drawMessage(final MatrixPainter graphics, final String msg, final int color, int x0, int y0, final int x1, final int y1){
        graphics.setColor(color);
        final SizeRect sizeRect = graphics.getStringSize(msg);
        graphics.drawString(msg, (int)(x0 + (x1-x0)/2.0 - sizeRect.getWidth()/2.0), (int)(y0 + (y1-y0)/2.0 - sizeRect.getHeight()/2.0));
    }

    /**
     * Returns the smallest next - prev over neighbouring indices, skipping equal pairs; the values
     * 1, 1, 3, 4 give 1. With fewer than two values, or with all values equal, the result stays
     * POSITIVE_INFINITY.
     */
    protected static double getMinInterval(final int count, final Function<Integer, Double> getVal) {
        double minInterval = Double.POSITIVE_INFINITY;

        for (int xi=0; xi < count-1; xi++) {
            final double  prev = getVal.apply(xi  );
            final double  next = getVal.apply(xi+1);
            final double delta = next - prev;

            if ((minInterval > delta) && (next != prev)){
                minInterval = delta;
            }
        }

        return minInterval;
    }

    /**
     * Takes the first and last values as min and max, so the range is right only for ascending
     * values. count must be at least 1, or getVal receives -1.
     */
    protected static void checkAutoBorders(final int count, final Range range, final Function<Integer, Double> getVal) {

        final double minVal = getVal.apply(0);
        final double maxVal = getVal.apply(count - 1);
        range.setRange(minVal, maxVal);
    }

    /**
     * Scans all the values. With count 0 the range becomes +infinity..-infinity, and NaN values
     * never pass either comparison.
     */
    protected static void findMinMaxVal(final int count, final Range range, final Function<Integer, Double> getVal) {
        double minVal = Double.POSITIVE_INFINITY;
        double maxVal = Double.NEGATIVE_INFINITY;

        for(int i = 0; i < count; i++){
            final double val = getVal.apply(i);
            if (val < minVal) {
                minVal = val;
            }
            if (val > maxVal) {
                maxVal = val;
            }
        }

        range.setRange(minVal, maxVal);
    }

    /**
     * Overlay segment with both ends in data units and a packed colour; gapped makes paintLines
     * use drawGappedLine instead of drawLine.
     */
    public static class Line {
        private final double x0;
        private final double y0;
        private final double x1;
        private final double y1;
        private final int color;
        private final boolean gapped;

        public Line(
                final double x0,
                final double y0,
                final double x1,
                final double y1,
                final int color,
                boolean gapped
        ) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.color = color;
            this.gapped = gapped;
        }

        public double x0() {
            return x0;
        }

        public double y0() {
            return y0;
        }

        public double x1() {
            return x1;
        }

        public double y1() {
            return y1;
        }

        public int color() {
            return color;
        }

        public boolean gapped() {
            return gapped;
        }
    }

}
