/*
 * Computes and draws the X and Y axes of a plot: baselines, tick marks and formatted labels.
 * initAxisPainter must run first; it stores the painter and the data and screen ranges, measures
 * label sizes for each axis, and, unless a fixed thickness was set, derives axis thickness from
 * those sizes. Plotters then read the margin sizes to shrink their drawing area and call drawAxisX
 * and drawAxisY. Both pick label values with getLabels and map them to pixels through the given
 * transform coefficients.
 */
package ru.ixsatia.uavconfdetpojo.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class JAxisPainter {
	/**
	 * Extra pixels added to measured label sizes; they are applied only to sizes above zero, so an
	 * empty label stays at zero.
	 */
	private static final int PADDING_HEIGHT_X = 1;
	private static final int PADDING_WIDTH_X = 6;
	private static final int PADDING_HEIGHT_Y = 2;
	private static final int PADDING_WIDTH_Y = 3;
	private MatrixPainter painter;
	Range rangeX, rangeY, rangeW, rangeH;
	private int xStrW;
	private int xStrH;
	private int yStrW;
	private int yStrH;
	private double[] lablesX, lablesY;
	/**
	 * While these flags are true, each initAxisPainter call recomputes the thickness from the
	 * label size; the fixed-thickness setters clear them.
	 */
	private boolean xTnss = true, yTnss = true;
	private int xAxisThickness;
	private int yAxisThickness;
	private int xLineColor = 0xFFFFFF;
	private int xTxtColor = 0xFFFFFF;
	private int yLineColor = 0xFFFFFF;
	private int yTxtColor = 0xFFFFFF;
	/**
	 * Smallest label spacing in data units; getLabels enlarges it with the scale multipliers until
	 * the labels fit.
	 */
	double stepX = 1, stepY = 1;

	/**
	 * The default label text has one decimal place and uses the default locale of String.format.
	 */
	private Function<Double, String> formaterX = d -> {
		return String.format("%.1f", d);
	};
	private Function<Double, String> formaterY = d -> {
		return String.format("%.1f", d);
	};
	/**
	 * getLabels multiplies the step by these in turn, cycling, so with {2, 5} the steps run 1, 2,
	 * 10, 20, 100.
	 */
	private double[] scaleMulX = { 2, 5 };
	private double[] scaleMulY = { 2, 5 };

	public void initAxisPainter(MatrixPainter painter, Range rangeX, Range rangeY, Range rangeW, Range rangeH,
			Range rangeLabelX, Range rangeLabelY) {
		this.painter = painter;
		this.rangeX = rangeX;
		this.rangeY = rangeY;
		this.rangeW = rangeW;
		this.rangeH = rangeH;
		// The painter must be stored before measuring, and auto thickness reads the freshly
		// measured sizes, so this order matters.
		updLabelSize(rangeLabelX, rangeLabelY);
		if (xTnss) {
			setAutoXAxisThickness();
		}
		if (yTnss) {
			setAutoYAxisThickness();
		}
	}

	public void updLabelSize(Range rangeLabelX, Range rangeLabelY) {
		SizeRect sx = getAxisLabelSize(painter, formaterX, rangeLabelX);
		SizeRect sy = getAxisLabelSize(painter, formaterY, rangeLabelY);
		this.xStrH = sx.getHeight();
		this.xStrW = sx.getWidth();
		this.yStrH = sy.getHeight();
		this.yStrW = sy.getWidth();
		if (xStrH > 0)
			xStrH += PADDING_HEIGHT_X;
		if (xStrW > 0)
			xStrW += PADDING_WIDTH_X;
		if (yStrH > 0)
			yStrH += PADDING_HEIGHT_Y;
		if (yStrW > 0)
			yStrW += PADDING_WIDTH_Y;
	}

	/**
	 * Only the formatted minimum and maximum are measured; the result merges the two sizes, and
	 * labels between them are not measured.
	 */
	protected SizeRect getAxisLabelSize(MatrixPainter painter, Function<Double, String> formater, Range range) {
		SizeRect s1 = painter.getStringSize(formater.apply(range.getMin()));
		SizeRect s2 = painter.getStringSize(formater.apply(range.getMax()));
		return s2.merge(s1);
	}

	public void drawAxisX(int x0, int y0, int width, int height, Range.TransformCoefs coefs, boolean direction) {
		if (painter == null) {
			throw new IllegalStateException("Painter is not defined");
		}
		// Labels are recomputed on every draw and kept for getLablesX.
		lablesX = getLabels(rangeX, rangeW, xStrW, coefs, stepX, scaleMulX);
		painter.setColor(xLineColor);
		// The baseline runs along the bottom pixel row; ticks rise from it by xAxisThickness
		// pixels.
		painter.drawLine(x0, y0 + height - 1, x0 + width, y0 + height - 1);
		for (int i = 0; i < lablesX.length; i++) {
			int x = (int) coefs.transformCoord(lablesX[i]);
			painter.setColor(xLineColor);
			int y = y0 + height - 1;
			int x1 = x;
			if (direction) {
				x1++;
			}

			// A label and its tick are drawn only if the padded label width fits before the right
			// edge.
			if (x + xStrW <= x0 + width) {
				painter.drawLine(x, y, x, y0 + height - xAxisThickness);
				painter.setColor(xTxtColor);
				painter.drawString(formaterX.apply(lablesX[direction ? i : lablesX.length - i - 1]), x1, y0 + height - 2);
			}
		}
	}

	public void drawAxisX(int width, int height, Range.TransformCoefs coefs, boolean direction) {
		drawAxisX(0, 0, width, height, coefs, direction);
	}
	
	public void drawAxisY(int x0, int y0, int width, int height, Range.TransformCoefs coefs, boolean direction) {
		if (painter == null) {
			throw new IllegalStateException("Painter is not defined");
		}
		// The padded label height serves as label size, so Y labels are spaced by text height.
		lablesY = getLabels(rangeY, rangeH, yStrH, coefs, stepY, scaleMulY);
		painter.setColor(yLineColor);
		painter.drawLine(x0, y0, x0, y0 + height - 1);

		for (int i = 0; i < lablesY.length; i++) {
			int y = (int) coefs.transformCoord(lablesY[i]);
			painter.setColor(yLineColor);
			// text baseline is shifted from the tick position
			int yTxt = y + xStrH - 2;
			if (direction) {
				yTxt--;
			}
			// Ticks start at the left axis line and extend right by yAxisThickness.
			painter.drawLine(x0, y, x0 + yAxisThickness, y);
			painter.setColor(yTxtColor);
			painter.drawString(formaterY.apply(lablesY[direction ? (lablesY.length - i - 1) : i]), x0 + 1, yTxt);
		}
	}

	public void drawAxisY(int width, int height, Range.TransformCoefs coefs, boolean direction) {
		drawAxisY(0, 0, width, height, coefs, direction);
	}

	// Enlarges the step until the labels fit on screen, then collects the visible label values.
	public static double[] getLabels(Range range, Range rangeOnScreen, double labelSize, Range.TransformCoefs coefs,
			double minAxisStep, double[] iterateStepMul) {
		double delta = range.getMin();
		double k = range.getMax() - delta;
		int i = 0;
		int nMul = iterateStepMul.length;
		// Example: range 0..100, step 1, label size 30, screen span 300; the product falls 3000,
		// 1500, 300 (still not below), then 150 at step 20, so the step becomes 20.
		while (k / minAxisStep * labelSize >= rangeOnScreen.getRange()) {
			minAxisStep *= iterateStepMul[i % nMul];
			i++;
		}
		// First multiple of the step at or above the minimum; the inner modulo keeps it correct
		// for negative minimums, e.g. min -7 with step 5 gives -5, and min 7 gives 10.
		double x0 = (range.getMin() % minAxisStep) != 0 ? range.getMin() + minAxisStep - (((range.getMin() % minAxisStep) + minAxisStep) % minAxisStep)
				: range.getMin();
		List<Double> res = new ArrayList<>();
		// Steps are counted across the data span, so range 0..100 with step 20 yields 0, 20, ...,
		// 100; values that map outside the screen range are dropped.
		for (i = 0; k - i * minAxisStep >= 0.0; i++) {
			double x = i * minAxisStep + x0;
			if (!rangeOnScreen.checkOutOfBounds(coefs.transformCoord(x))) {
				res.add(x);
			}
		}

		return res.stream().mapToDouble(x -> x).toArray();
	}

	public void setXTxtColor(int xTxtColor) {
		this.xTxtColor = xTxtColor;
	}

	public void setYTxtColor(int yTxtColor) {
		this.yTxtColor = yTxtColor;
	}

	public void setXLineColor(int xLineColor) {
		this.xLineColor = xLineColor;
	}

	public void setYLineColor(int yLineColor) {
		this.yLineColor = yLineColor;
	}

	public void setFormaterX(Function<Double, String> formaterX) {
		this.formaterX = formaterX;
	}

	public void setFormaterY(Function<Double, String> formaterY) {
		this.formaterY = formaterY;
	}

	/**
	 * Width is the padded label width and height is the X axis thickness; plotters subtract that
	 * height from the bottom of the area.
	 */
	public SizeRect getXMarginsSize() {
		return new SizeRect(xStrW, xAxisThickness);
	}

	/**
	 * Plotters subtract this width from the left of the area.
	 */
	public SizeRect getYMarginsSize() {
		return new SizeRect(yAxisThickness, yStrH);
	}

	public double[] getLablesX() {
		return lablesX;
	}

	public double[] getLablesY() {
		return lablesY;
	}

	public int getXAxisThickness() {
		return xAxisThickness;
	}

	public int getYAxisThickness() {
		return yAxisThickness;
	}

	/**
	 * Fixes the thickness and turns off recomputation in initAxisPainter.
	 */
	public void setXAxisThickness(int xAxisThickness) {
		this.xAxisThickness = xAxisThickness;
		xTnss = false;
	}

	public void setYAxisThickness(int yAxisThickness) {
		this.yAxisThickness = yAxisThickness;
		yTnss = false;
	}

	/**
	 * Restores automatic mode; the value is the label height measured last, zero before the first
	 * initAxisPainter.
	 */
	public void setAutoXAxisThickness() {
		xAxisThickness = xStrH;
		xTnss = true;
	}

	public void setAutoYAxisThickness() {
		yAxisThickness = yStrW;
		yTnss = true;
	}

	public Range getRangeX() {
		return rangeX;
	}

	public Range getRangeY() {
		return rangeY;
	}
	
	public void setMinAxisStepX(double minAxisStepX) {
		this.stepX = minAxisStepX;
	}
	public void setMinAxisStepY(double minAxisStepY) {
		this.stepY = minAxisStepY;
	}
	public double getMinAxisStepX(double widthPixels) {
		return stepX;
	}

	public double getMinAxisStepY(double widthPixels) {
		return stepY;
	}
	/**
	 * The array is kept by reference and must be non-empty whenever getLabels has to enlarge the
	 * step, since it is indexed modulo its length.
	 */
	public void setScaleMulX(double iterateStepMul[]) {
		scaleMulX = iterateStepMul;
	}

	public void setScaleMulY(double iterateStepMul []) {
		scaleMulY = iterateStepMul;
	}

	public double[] getScaleMulX() {
		return scaleMulX;
	}

	public double[] getScaleMulY() {
		return scaleMulY;
	}
}
