package ru.ixsatia.uavconfdetpojo.ui;

/**
 * Size in pixels, e.g. of a drawn string.
 */
public class SizeRect {
    private final int width;
    private final int height;

    public SizeRect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Smallest size that holds both: the larger width and the larger height.
     */
    public SizeRect merge(SizeRect other) {
        return new SizeRect(Math.max(width, other.width), Math.max(height, other.height));
    }
}
