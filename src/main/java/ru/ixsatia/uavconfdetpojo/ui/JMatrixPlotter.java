/*
 * Draws a matrix of colored cells from MatrixData over a grid of X and Y coordinates. paintContent
 * clears the area, reports null, empty or zero-range data as a message, and sizes the axes from
 * the X and Y extremes. It then shrinks the plot area by the axis margins, records the smallest
 * coordinate gaps and builds the data-to-screen transforms. The body is drawn either by a supplied
 * MatrixBodyRenderer, which receives the ranges and transforms wrapped in small holders, or by
 * paintDefaultBody; axes, grid and lines follow on top.
 */
package ru.ixsatia.uavconfdetpojo.ui;

import java.util.function.IntToDoubleFunction;

public class JMatrixPlotter extends Plotter {
	MatrixData data;

	public JMatrixPlotter(MatrixData data) {
		this.data = data;
		axisPainter = new JAxisPainter();
		directionX = true;
		directionY = false;
	}

	/**
	 * When null, paintDefaultBody draws the cells.
	 */
	private MatrixBodyRenderer bodyRenderer;

	/**
	 * As members of an interface, the nested classes are implicitly public and static, so callers
	 * create them without an outer instance.
	 */
	public interface MatrixBodyRenderer {
		public void render(MatrixPainter painter, MatrixData data, Interval interval, Dimension device, Transform tr);

		public class Interval {
			private Range rangeX, rangeY;

			public Interval(Range rangeX, Range rangeY) {
				this.rangeX = rangeX;
				this.rangeY = rangeY;
			}

			public Range getRangeX() {
				return rangeX;
			}

			public Range getRangeY() {
				return rangeY;
			}

		}

		public class Dimension {
			private Range rangeW;
			private Range rangeH;

			public Dimension(Range rangeW, Range rangeH) {
				this.rangeW = rangeW;
				this.rangeH = rangeH;
			}

			public Range getRangeW() {
				return rangeW;
			}

			public Range getRangeH() {
				return rangeH;
			}

		}

		public class Transform {
			private Range.TransformCoefs coefsX;
			private Range.TransformCoefs coefsY;

			public Transform(Range.TransformCoefs coefsX, Range.TransformCoefs coefsY) {
				this.coefsX = coefsX;
				this.coefsY = coefsY;
			}

			public Range.TransformCoefs getCoefsX() {
				return coefsX;
			}

			public Range.TransformCoefs getCoefsY() {
				return coefsY;
			}

		}

	}

	public void setBodyRenderer(MatrixBodyRenderer bodyRenderer) {
		this.bodyRenderer = bodyRenderer;
	}

	@Override
	public void paintContent(MatrixPainter painter, int x0, int y0, int width, int height) {
		painter.setColor(backColor);
		painter.fillRect(x0, y0, width, height);
		rangeW.setRange(x0, x0 + width);
		rangeH.setRange(y0, y0 + height);
		if (data == null) {
			drawMessage(painter, nullDataMsg, msgColor, x0, y0, width, height);
			return;
		}

		cX = data.getCountX();
		cY = data.getCountY();
		if (cX <= 0 || cY <= 0) {
			drawMessage(painter, noDataMsg, msgColor, x0, y0, width, height);
			return;
		}
		checkAutoBorders();
		if (rangeX.getRange() <= 0 || rangeY.getRange() <= 0) {
			drawMessage(painter, zeroRangeMsg, msgColor, x0, y0, width, height);
			return;
		}
		Range minAxisStepX = new Range(0, 1);
		Range minAxisStepY = new Range(0, 1);
		Plotter.checkAutoBorders(data.getCountX(), minAxisStepX, data::getX);
		Plotter.checkAutoBorders(data.getCountY(), minAxisStepY, data::getY);
		this.axisPainter.initAxisPainter(painter, rangeX, rangeY, rangeW, rangeH, minAxisStepX, minAxisStepY);
		int w0 = axisPainter.getYMarginsSize().getWidth();
		int h0 = axisPainter.getXMarginsSize().getHeight();
		rangeW.setRange(x0 + w0, x0 + width);
		rangeH.setRange(y0, y0 + height - h0);

		if (rangeW.getRange() <= 0 || rangeH.getRange() <= 0) {
			drawMessage(painter, smallAreaMsg, msgColor, x0, y0, width, height);
			return;
		}
		// Minimal intervals are set after the margins are known and before the transforms are
		// built; paintDefaultBody reads them when merging cells.
		rangeX.setMinInterv(getMinInterval(cX, data::getX));
		rangeY.setMinInterv(getMinInterval(cY, data::getY));
		coefsX = Range.TransformCoefs.getCoefs(rangeX, rangeW);
		coefsY = Range.TransformCoefs.getCoefs(rangeY, rangeH);

		if (bodyRenderer != null) {
			MatrixBodyRenderer.Interval interval = new MatrixBodyRenderer.Interval(rangeX, rangeY);
			MatrixBodyRenderer.Transform transform = new MatrixBodyRenderer.Transform(coefsX, coefsY);
			MatrixBodyRenderer.Dimension dimension = new MatrixBodyRenderer.Dimension(rangeW, rangeH);
			bodyRenderer.render(painter, data, interval, dimension, transform);
		} else {
			paintDefaultBody(painter);
		}
		axisPainter.drawAxisX(x0, y0, width, height, coefsX, directionX);
		axisPainter.drawAxisY(x0, y0, width, height, coefsY, directionY);
		paintGrid(painter, width, height);
		paintLines(painter);
	}

	// Draws the matrix row by row; cells closer than the minimal screen interval are merged,
	// the cell with the highest priority gives the color.
	private void paintDefaultBody(MatrixPainter painter) {
		// Screen minimal intervals divided by each axis scale; columns or rows closer than these
		// share one drawn cell.
		double deltaX = rangeW.getMinInterv() / coefsX.scale;
		double deltaY = rangeH.getMinInterv() / coefsY.scale;
		double x1 = rangeX.getMin();
		double y1 = rangeY.getMin();
		int y0 = Range.round(rangeH.getMin());
		int[] maxIJ = new int[] { 0, 0 };
		// First column and row at or above the visible minimums; the binary search needs ascending
		// coordinates.
		int k = binarySearchIndex(cX, data::getX, x1);
		int p = binarySearchIndex(cY, data::getY, y1);
		// With no column inside the range the body stays empty.
		if (k >= cX) {
			return;
		}
		double maxW = rangeX.getMinInterv() * coefsX.scale;
		double maxH = rangeY.getMinInterv() * coefsY.scale;
		int i = k;
		int len_j = 0;
		// Walks the column blocks across one row block, then moves down to the next row block and
		// restarts at column k.
		while (true) {
			double x = data.getX(i);
			int _x0 = (int) coefsX.transformCoord(x);
			double y2 = y1 + deltaY;
			double x2 = x + deltaX;
			int len_i = 0;
			// maxIJ holds the offsets of the highest-priority cell in the block; the strict
			// comparison keeps the first of equal priorities.
			while ((i + len_i < cX) && (data.getX(i + len_i) < x2)) {
				len_j = 0;
				while ((p + len_j < cY) && (data.getY(p + len_j) < y2)) {
					if (data.getPriority(i + len_i, p + len_j) > data
							.getPriority(i + maxIJ[0], p + maxIJ[1])) {
						maxIJ[0] = len_i;
						maxIJ[1] = len_j;
					}
					len_j++;
				}
				len_i++;
			}

			// len_j counts the rows in the block; when none falls below y2 nothing is drawn.
			if (len_j != 0) {
				// Block size is the minimal data gap in pixels times the merged count, scaled,
				// rounded up, plus one pixel; e.g. maxW 3.2, two columns and sizeScaleW 1 give
				// ceil(6.4) + 1 = 8.
				int _w = Range.ceil(maxW * len_i * sizeScaleW) + 1;
				int _h = Range.ceil(maxH * len_j * sizeScaleH) + 1;
				if (_w < rangeW.getMinInterv()) {
					_w = Range.round(rangeW.getMinInterv());
				}
				if (_h < rangeH.getMinInterv()) {
					_h = Range.round(rangeH.getMinInterv());
				}
				// Clip the block to the right and bottom edges of the plot area.
				if (_x0 + _w > rangeW.getMax()) {
					_w = Range.round(rangeW.getMax()) - _x0;
				}
				if (y0 + _h > rangeH.getMax()) {
					_h = Range.round(rangeH.getMax()) - y0;
				}
				setColor(painter, MatrixPainter.getColor(data.getColor(i + maxIJ[0], p + maxIJ[1])),
						(float) data.getLevel(i + maxIJ[0], p + maxIJ[1]));
				painter.fillRect(_x0, y0, _w, _h);
				// Reset so the next block searches from its own first cell.
				maxIJ[0] = 0;
				maxIJ[1] = 0;
			}
			// Move to the next column block while columns remain inside the X range; otherwise
			// advance past the rows just drawn.
			if ((i + len_i < cX) && !rangeX.checkOutOfBounds(data.getX(i + len_i))) {
				i += len_i;
			} else {
				p += len_j;
				if ((p >= cY) || rangeY.checkOutOfBounds(data.getY(p)))
					break;

				// Later row blocks start at the actual row coordinate; only the first one starts
				// at the range minimum.
				y1 = data.getY(p);
				y0 = (int) coefsY.transformCoord(y1);
				len_j = 0;
				i = k;
			}
		}
	}

	/**
	 * Lower bound: the index of the first value not below key, or n when there is none; e.g.
	 * values 1, 3, 5 and key 4 give 2. The unsigned shift keeps the midpoint correct even if lo +
	 * hi overflows int.
	 */
	private static int binarySearchIndex(int n, IntToDoubleFunction f, double key) {
		int lo = 0;
		int hi = n;

		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (f.applyAsDouble(mid) < key) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;

	}

	/**
	 * Auto mode fits both ranges to the coordinates, not to cell values.
	 */
	private void checkAutoBorders() {
		if (autoBordersX) {
			checkAutoBorders(cX, rangeX, data::getX);
		}
		if (autoBordersY) {
			checkAutoBorders(cY, rangeY, data::getY);
		}
	}

	public void setData(MatrixData data) {
		this.data = data;
	}

	public MatrixData getData() {
		return data;
	}

}
