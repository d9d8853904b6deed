/*
 * Holds one label text for a plotted point together with the Paint used to draw it. getBounds
 * measures the text with that paint, and draw uses the result to stack labels and keep them inside
 * the view.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.graphics.Paint;
import android.graphics.Rect;

import com.jjoe64.graphview.series.DataPoint;

public class DataPointLegend {
    DataPoint dp;
    Paint paint;
    String value;

    public DataPointLegend(DataPoint dp, Paint paint, String value) {
        this.dp = dp;
        this.paint = paint;
        this.value = value;
    }

    public DataPoint getDp() {
        return dp;
    }

    public Paint getPaint() {
        return paint;
    }

    public String getValue() {
        return value;
    }

    public Rect getBounds() {
        Rect bounds = new Rect();
        paint.getTextBounds(value, 0, value.length(), bounds);

        return bounds;
    }
}
