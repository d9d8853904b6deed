/*
 * Renders MatrixPainter drawing calls onto an Android Canvas. A single Paint carries colour,
 * style, stroke and text size between calls, and setCanvas must be called before any draw method.
 * translate stores an offset that is added only to rectangle and line coordinates, while circles
 * and text are drawn exactly where given. Font sizes are converted between points and pixels using
 * the supplied DisplayMetrics.
 */
package ru.ixsatia.uavconfdetector.views;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import ru.ixsatia.uavconfdetpojo.ui.MatrixPainter;
import ru.ixsatia.uavconfdetpojo.ui.SizeRect;

public class ViewMatrixPainter implements MatrixPainter {
    /**
     * Dashes of 10 px with gaps of 5 px, used only by drawGappedLine.
     */
    private static final float[] DASH_PATTERN = new float[]{10.0f, 5.0f};
    private final Paint paint = new Paint();
    /**
     * getStringSize reuses this Rect instead of allocating one per measurement.
     */
    private final Rect tmpBounds = new Rect();
    private final DashPathEffect dashEffect = new DashPathEffect(DASH_PATTERN, 0f);
    private final DisplayMetrics displayMetrics;
    private Canvas canvas;
    private int dx = 0;
    private int dy = 0;

    public ViewMatrixPainter(DisplayMetrics displayMetrics) {
        initPaint();
        this.displayMetrics = displayMetrics;
    }

    public void initPaint() {
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Text size in pixels until setFontSizePt replaces it.
        paint.setTextSize(48f);
    }

    public void setColor(int color) {
        // Forces the alpha byte to opaque, so any alpha the caller passes is ignored. Style is
        // also reset to FILL.
        paint.setColor(color | 0xFF000000);
        paint.setStyle(Paint.Style.FILL);
    }

    public void fillRect(int x, int y, int width, int height) {
        // Both corners are shifted by the offset. For example, x = 10, width = 20 and dx = 5 give
        // left 15 and right 35.
        canvas.drawRect(x + dx, y + dy, x + width + dx, y + height + dy, paint);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy, paint);
    }

    public void drawGappedLine(int x1, int y1, int x2, int y2) {
        // Width and path effect are saved and restored, so the 2 px dashed style applies only to
        // this line.
        float strokeWidth = paint.getStrokeWidth();
        PathEffect pathEffect = paint.getPathEffect();
        paint.setStrokeWidth(2f);
        paint.setPathEffect(dashEffect);
        canvas.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy, paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setPathEffect(pathEffect);
    }

    public void drawCircle(int x, int y, int r) {
        // Draws an outline only, then restores FILL, the style setColor leaves. Unlike rectangles
        // and lines, circles ignore the offset.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public void fillCircle(int x, int y, int r) {
        canvas.drawCircle(x, y, r, paint);
    }

    public void drawString(String substring, int xOff, int yOff) {
        // yOff is the text baseline, and the offset is not applied.
        canvas.drawText(substring, xOff, yOff, paint);
    }

    public SizeRect getStringSize(String s) {
        paint.getTextBounds(s, 0, s.length(), tmpBounds);
        // Adds 5 px of margin to each dimension, so bounds of 60 × 20 give 65 × 25.
        return new SizeRect(tmpBounds.width() + 5, tmpBounds.height() + 5);
    }

    @Override
    public void translate(int dxi, int dyi) {
        // Replaces the offset rather than adding to it, so translate(0, 0) clears it.
        dx = dxi;
        dy = dyi;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public void setFontSizePt(float sizePt) {
        // A point is 1/72 inch, so 18 pt at 320 dpi gives 18 × 320 / 72 = 80 px.
        float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, sizePt, displayMetrics);
        paint.setTextSize(sizePx);
    }

    @Override
    public float getFontSizePt() {
        // The inverse of setFontSizePt using the same xdpi, so 80 px at 320 dpi reads back as 18
        // pt.
        return paint.getTextSize() * 72f / displayMetrics.xdpi;
    }

    @Override
    public void flush() {
    }


}
