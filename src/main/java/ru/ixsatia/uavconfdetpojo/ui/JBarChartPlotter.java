/*
 * Draws a bar chart from BarChartData inside a rectangle. It clears the background and shows a
 * message for missing, empty or zero-range data. Otherwise it sizes the axes from the data,
 * shrinks the plot area by the axis margins and fills one rectangle per group of bars that fall
 * within one minimal screen interval. Axes, grid and lines are painted over the bars.
 */
package ru.ixsatia.uavconfdetpojo.ui;

public class JBarChartPlotter extends Plotter {
	BarChartData data;

	public JBarChartPlotter(BarChartData data) {
		this.data = data;
		axisPainter = new JAxisPainter();
		directionX = true;
		directionY = true;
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
		if (cX <= 0) {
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
		// Label ranges span the extremes of the data X positions and values, so axis label sizes
		// are measured from them.
		Plotter.checkAutoBorders(this.cX, minAxisStepX, data::getX);
		Plotter.findMinMaxVal(this.cX, minAxisStepY, data::getValue);
		this.axisPainter.initAxisPainter(painter, rangeX, rangeY, rangeW, rangeH, minAxisStepX, minAxisStepY);
		rangeX.setMinInterv(getMinInterval(cX, data::getX));
		rangeY.setMinInterv(0);
		int w0 = axisPainter.getYMarginsSize().getWidth();
		int h0 = axisPainter.getXMarginsSize().getHeight();
		rangeW.setRange(x0 + w0, x0 + width);
		rangeH.setRange(y0, y0 + height - h0);

		if (rangeW.getRange() <= 0 || rangeH.getRange() <= 0) {
			drawMessage(painter, smallAreaMsg, msgColor, x0, y0, width, height);
			return;
		}

		coefsX = Range.TransformCoefs.getCoefs(rangeX, rangeW);
		coefsY = Range.TransformCoefs.getCoefs(rangeY, rangeH);
		double deltaX = rangeW.getMinInterv() / coefsX.scale;
		double x1 = rangeX.getMin();
		int i = 0;
		// Skip bars left of the visible range; this and the grouping below rely on ascending X
		// values.
		while (i < cX && data.getX(i) < x1)
			i++;
		double maxW = rangeX.getMinInterv() * coefsX.scale;
		while (i < cX) {
			a: {
				double x = data.getX(i);
				int _x0 = (int) coefsX.transformCoord(x) + 1;
				int len = 0;
				double x2 = x + deltaX;
				int k = 0;
				// bars closer than the minimal screen interval are merged, the highest priority one is drawn
				while ((i + len < cX) && (data.getX(i + len) < x2)) {
					// The strict comparison keeps the first of equal priorities, e.g. priorities
					// 1, 4, 4 pick offset 1.
					if (data.getPriority(i + len) > data.getPriority(i + k)) {
						k = len;
					}
					len++;
				}
				double w = maxW * len;
				int _w = Range.ceil(w * sizeScaleW);

				// Height is the value's screen position above rangeH's minimum; the top is placed
				// that far above rangeH's maximum, so bars stand on the bottom edge.
				int _h = Range.round(coefsY.transformCoord(data.getValue(i + k)) - rangeH.getMin());
				int _y0 = Range.round(rangeH.getMax() - _h);
				if (_w < rangeW.getMinInterv()) {
					_w = Range.round(rangeW.getMinInterv());
				}
				// Clip the last bar to the right edge of the plot area.
				if (_x0 + _w > rangeW.getMax()) {
					_w = Range.round(rangeW.getMax()) - _x0;
				}
				setColor(painter, MatrixPainter.getColor(data.getColor(i + k)), (float) data.getLevel(i + k));
				painter.fillRect(_x0, _y0, _w, _h);
				// Stop after the last bar or when the next group starts outside the X range;
				// leaving the labeled block reaches the outer break.
				if ((i + len >= cX) || rangeX.checkOutOfBounds(data.getX(i + len))) {
					break a;
				}
				i += len;
				continue;
			}
			break;
		}
		axisPainter.drawAxisX(x0, y0, width, height, coefsX, directionX);
		axisPainter.drawAxisY(x0, y0, width, height, coefsY, directionY);
		paintGrid(painter, width, height);
		paintLines(painter);
	}

	private void checkAutoBorders() {
		if (autoBordersX) {
			checkAutoBorders(cX, rangeX, data::getX);
		}
		if (autoBordersY) {
			findMinMaxVal(cX, rangeY, data::getValue);
		}
	}

	public void setData(BarChartData data) {
		this.data = data;
	}

	public BarChartData getData() {
		return data;
	}
}
