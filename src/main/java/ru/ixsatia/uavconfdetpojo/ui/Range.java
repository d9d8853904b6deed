/*
 * A closed interval of doubles with a minimum cell width minInterv. TransformCoefs holds the
 * linear scale and shift that getCoefs derives from a data range and a pixel range.
 */
package ru.ixsatia.uavconfdetpojo.ui;

public class Range {

    /**
     * The default cell width is 1. The copy constructor keeps this value, but the min/max
     * constructor does not take it as a parameter.
     */
    private double minInterv = 1;
    private double min;
    private double max;

    public Range(final double min, final double max) {
        this.min = min;
        this.max = max;
    }

    public Range(final Range range) {
        this.min = range.min;
        this.max = range.max;
        this.minInterv = range.minInterv;
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getMinInterv() {
        return minInterv;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMinInterv(double minInterv) {
        this.minInterv = minInterv;
    }


    public double getRange() {
        return getMax() - getMin();
    }

    public static int ceil(double val) {
        return (int)Math.ceil(val);
    }

    public static int round(double val) {
        return (int)Math.round(val);
    }

    /**
     * Number of cells of width minInterv needed to cover the range, rounded up; 0..10 with
     * minInterv 3 gives ceil(3.33) = 4.
     */
    public int getRectsCount() {
        return ceil(getRange() / minInterv);
    }

    /**
     * Both ends count as inside.
     */
    public boolean checkOutOfBounds(final double x) {
        return (x > getMax() || x < getMin());
    }

    public static Range getEmpty(){
        return new Range(0, 0);
    }

    public static class TransformCoefs {

        public double scale;
        public double shift;

        public  TransformCoefs(double alpha, double beta) {
            this.scale = alpha;
            this.shift = beta;
        }

        public TransformCoefs(final TransformCoefs tc) {
            this.scale = tc.scale;
            this.shift = tc.shift;
        }

        public double transformCoord(double x) {
            return scale * x + shift;
        }

        /**
         * Inverse of transformCoord; a zero scale gives an infinite or NaN result.
         */
        public double transformCoordBack(double x) {
            return (x - shift) / scale;
        }

        /**
         * Adds one cell width to the input span so that the last value still has a full cell
         * before the output end. Mapping 0..9 with minInterv 1 onto 0..100 gives scale 10 and
         * shift 0, so 9 maps to 90.
         */
        public static TransformCoefs getCoefs(final Range in, final Range out) {
            final double scale = out.getRange() / (in.getRange() + in.minInterv);
            final double shift = out.getMin() - scale * in.getMin();

            return new TransformCoefs(scale, shift);
        }

        public static TransformCoefs getEmpty() {
            return new TransformCoefs(1, 0);
        }
    }

}
