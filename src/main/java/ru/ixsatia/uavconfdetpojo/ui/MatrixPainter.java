/*
 * Abstract drawing surface that the plotters paint through. Colours are packed 0xRRGGBB ints
 * passed to setColor, and the static helpers convert between such an int and its three channels.
 */
package ru.ixsatia.uavconfdetpojo.ui;

public interface MatrixPainter {

    void initPaint();

    void flush();

    void setColor(int color);

    /**
     * Rejects any channel outside 0..255, then packs red, green and blue into the low 24 bits. For
     * example, (255, 128, 0) gives 0xFF8000, which is 16744448.
     */
    static int getColor(int colorR, int colorG, int colorB) {
        if ( (colorR > 255) || (colorG > 255) || (colorB > 255) || (colorR < 0) || (colorG < 0) || (colorB < 0) ) {
            throw new IllegalArgumentException("Color parameter outside of expected range!");
        }
        return ((colorR & 0xFF) << 16) | ((colorG & 0xFF) << 8) | (colorB & 0xFF);
    }

    /**
     * Unpacks a colour int into {red, green, blue} and ignores the top byte; 0xFF8000 gives {255,
     * 128, 0}.
     */
    static int[] getColor(int color) {
        int[] rgb = new int[3];
        long colorLong = Integer.toUnsignedLong(color);
        rgb[0] = (int) ( (colorLong >> 16) & 0xFF );
        rgb[1] = (int) ( (colorLong >> 8) & 0xFF );
        rgb[2] = (int) ( (colorLong) & 0xFF );
        return rgb;
    }

    default void setColor(int colorR, int colorG, int colorB) {
        setColor(getColor(colorR, colorG, colorB));
    }

    SizeRect getStringSize(String str);

    float getFontSizePt();

    void setFontSizePt(float sizePt);

    void fillRect(int x, int y, int width, int height);

    void drawString(String str, int x, int y);

    void drawLine(int x1, int y1, int x2, int y2);

    void drawGappedLine(int x1, int y1, int x2, int y2);

    void drawCircle(int xCentre, int yCentre, int radius);

    void fillCircle(int xCentre, int yCentre, int radius);

    void translate(int dx, int dy);

}
