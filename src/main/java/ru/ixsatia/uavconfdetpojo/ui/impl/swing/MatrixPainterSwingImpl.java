package ru.ixsatia.uavconfdetpojo.ui.impl.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

import ru.ixsatia.uavconfdetpojo.ui.MatrixPainter;
import ru.ixsatia.uavconfdetpojo.ui.SizeRect;

/**
 * MatrixPainter over java.awt.Graphics2D, the desktop twin of the Android ViewMatrixPainter: colours
 * are forced opaque, string sizes get 5 px added, and translate replaces the offset, which applies
 * to rects and lines only.
 */
public class MatrixPainterSwingImpl implements MatrixPainter {
    private static final Stroke DASHED = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[]{10.0f, 5.0f}, 0f);
    /**
     * Must be set through setGraphics before any drawing call.
     */
    private Graphics2D graphics;
    private int dx = 0;
    private int dy = 0;

    /**
     * Accepts the Graphics of a BufferedImage or component, which is always a Graphics2D.
     */
    public void setGraphics(Graphics graphics) {
        this.graphics = (Graphics2D) graphics;
    }

    @Override
    public void initPaint() {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    @Override
    public void flush() {
    }

    @Override
    public void setColor(int color) {
        graphics.setColor(new Color(color & 0xFFFFFF));
    }

    @Override
    public SizeRect getStringSize(String str) {
        Rectangle bounds = graphics.getFont()
                .createGlyphVector(graphics.getFontRenderContext(), str)
                .getPixelBounds(graphics.getFontRenderContext(), 0, 0);
        return new SizeRect(bounds.width + 5, bounds.height + 5);
    }

    /**
     * In Java2D's default transform one unit is 1/72 inch, so the font size is already in points.
     */
    @Override
    public float getFontSizePt() {
        return graphics.getFont().getSize2D();
    }

    @Override
    public void setFontSizePt(float sizePt) {
        graphics.setFont(graphics.getFont().deriveFont(sizePt));
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x + dx, y + dy, width, height);
    }

    @Override
    public void drawString(String str, int x, int y) {
        graphics.drawString(str, x, y);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
    }

    @Override
    public void drawGappedLine(int x1, int y1, int x2, int y2) {
        Stroke stroke = graphics.getStroke();
        graphics.setStroke(DASHED);
        graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        graphics.setStroke(stroke);
    }

    @Override
    public void drawCircle(int xCentre, int yCentre, int radius) {
        graphics.drawOval(xCentre - radius, yCentre - radius, 2 * radius, 2 * radius);
    }

    @Override
    public void fillCircle(int xCentre, int yCentre, int radius) {
        graphics.fillOval(xCentre - radius, yCentre - radius, 2 * radius, 2 * radius);
    }

    @Override
    public void translate(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
