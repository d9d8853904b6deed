package ru.ixsatia.uavconfdetector.plotter;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.RectD;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bar series whose bars stand each on its own X value (the values need not be evenly spaced),
 * all as wide as 80% of the narrowest gap between neighbours. The rectangle drawn for each data
 * point is kept until the next draw (getDataPoints), so overlays can be attached to bars.
 */
public class FreeBarGraphSeries<E extends DataPointInterface> extends BaseSeries<E> {

    private static final double BAR_PART = 0.8;

    private final Paint paint = new Paint();
    private final Map<E, RectD> dataPoints = new HashMap<>();
    private ValueDependentColor<E> valueDependentColor;

    public FreeBarGraphSeries() {
    }

    public FreeBarGraphSeries(E[] data) {
        super(data);
    }

    /**
     * Colour of each bar by its data point; without it bars take the series colour.
     */
    public void setValueDependentColor(ValueDependentColor<E> valueDependentColor) {
        this.valueDependentColor = valueDependentColor;
    }

    /**
     * Bar rectangles (view pixels) of the last draw, by data point.
     */
    public Map<E, RectD> getDataPoints() {
        return dataPoints;
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
        dataPoints.clear();
        Viewport vp = graphView.getViewport();
        double minX = vp.getMinX(false);
        double maxX = vp.getMaxX(false);
        double minY = isSecondScale ? graphView.getSecondScale().getMinY(false) : vp.getMinY(false);
        double maxY = isSecondScale ? graphView.getSecondScale().getMaxY(false) : vp.getMaxY(false);
        double left = graphView.getGraphContentLeft();
        double bottom = graphView.getGraphContentTop() + graphView.getGraphContentHeight();
        double scaleX = graphView.getGraphContentWidth() / (maxX - minX);
        double scaleY = graphView.getGraphContentHeight() / (maxY - minY);

        List<E> values = new ArrayList<>();
        getValues(minX, maxX).forEachRemaining(v -> {
            if (v.getX() >= minX && v.getX() <= maxX) values.add(v);
        });

        // A lone bar is a twentieth of the plot wide.
        double gap = values.size() > 1 ? Double.MAX_VALUE : (maxX - minX) / 20;
        for (int i = 1; i < values.size(); i++) {
            gap = Math.min(gap, values.get(i).getX() - values.get(i - 1).getX());
        }
        double halfWidth = gap * scaleX * BAR_PART / 2;

        // Bars grow from zero, or from the edge of the viewport when zero is outside it.
        double base = Math.max(minY, Math.min(maxY, 0));
        for (E value : values) {
            double x = left + (value.getX() - minX) * scaleX;
            double y = Math.max(minY, Math.min(maxY, value.getY()));
            RectD bar = new RectD();
            bar.left = x - halfWidth;
            bar.right = x + halfWidth;
            bar.top = bottom - (Math.max(y, base) - minY) * scaleY;
            bar.bottom = bottom - (Math.min(y, base) - minY) * scaleY;
            paint.setColor(valueDependentColor != null ? valueDependentColor.get(value) : getColor());
            canvas.drawRect(bar.toRectF(), paint);
            dataPoints.put(value, bar);
        }
    }

    /**
     * Cursor mode selection is not drawn for bars.
     */
    @Override
    public void drawSelection(GraphView graphView, Canvas canvas, boolean isSecondScale, DataPointInterface value) {
    }
}
