/*
 * Draws the matrix plot body. On each render it syncs a MatrixBitmapCache to the data, the visible
 * X and Y ranges, the view size and the transform coefficients, then draws the cache onto the
 * painter's canvas. The no-argument constructor gives the renderer its own cache, while the other
 * constructor accepts a cache passed in by the caller.
 */
package ru.ixsatia.uavconfdetector.plotter;

import ru.ixsatia.uavconfdetector.views.ViewMatrixPainter;
import ru.ixsatia.uavconfdetpojo.ui.JMatrixPlotter;
import ru.ixsatia.uavconfdetpojo.ui.MatrixData;
import ru.ixsatia.uavconfdetpojo.ui.MatrixPainter;

public class MatrixBitmapBodyRenderer implements JMatrixPlotter.MatrixBodyRenderer {

    private final MatrixBitmapCache bitmapCache;

    public MatrixBitmapBodyRenderer() {
        this.bitmapCache = new MatrixBitmapCache();
    }

    public MatrixBitmapBodyRenderer(MatrixBitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    @Override
    public void render(
            MatrixPainter painter,
            MatrixData data,
            Interval viewInterval,
            Dimension viewDimension,
            Transform transform
    ) {
        bitmapCache.sync(data,
                viewInterval.getRangeX(),
                viewInterval.getRangeY(),
                viewDimension.getRangeW(),
                viewDimension.getRangeH(),
                transform.getCoefsX(),
                transform.getCoefsY());

        // The cast requires the painter to be a ViewMatrixPainter, and any other painter throws
        // ClassCastException.
        bitmapCache.draw(((ViewMatrixPainter) painter).getCanvas());
    }
}
