/*
 * Draws a grid of frequency against signal level from a History. accept stores the latest History
 * and invalidates the view; draw() then turns it into a MatrixDataImpl and hands it to a
 * JMatrixPlotter, which paints through a ViewMatrixPainter bound to the current canvas. Columns
 * are the history frequencies for the fixed masterMode, rows are 31 RSSI steps from -105 to -75,
 * and each history list marks one cell per frequency. The matrix body is rendered by a
 * MatrixBitmapBodyRenderer over a cache owned by this view.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import ru.ixsatia.uavconfdetector.History;
import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.plotter.MatrixBitmapBodyRenderer;
import ru.ixsatia.uavconfdetector.plotter.MatrixBitmapCache;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.ui.JMatrixPlotter;
import ru.ixsatia.uavconfdetpojo.ui.impl.swing.MatrixDataImpl;

public class HistView extends View implements Consumer<History> {
    private final static String TAG = "UAV24";

    /**
     * Fixed at construction; selects which frequencies and level lists updateData reads from the
     * History.
     */
    private final MasterFreqMode masterMode;

    private JMatrixPlotter jPlotter;

    private ViewMatrixPainter painter;

    private MatrixDataImpl data;

    /**
     * Null until accept is first called; while it is null, draw() keeps passing the previous data,
     * which starts out null.
     */
    private History history = null;

    private final MatrixBitmapCache bitmapCache = new MatrixBitmapCache();

    public HistView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, MasterFreqMode masterMode) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor repeats the same setup, setting the cache sizes before the renderer
        // that wraps the cache is attached.
        bitmapCache.setEmphasisMinHeightPx(5);
        bitmapCache.setEmphasisMinWidthPx(5);
        this.masterMode = masterMode;
        painter = new ViewMatrixPainter(getResources().getDisplayMetrics());
        jPlotter = new JMatrixPlotter(null);
        jPlotter.setBodyRenderer(new MatrixBitmapBodyRenderer(bitmapCache));
    }

    public HistView(Context context, AttributeSet attrs, int defStyleAttr, MasterFreqMode masterMode) {
        super(context, attrs, defStyleAttr);
        bitmapCache.setEmphasisMinHeightPx(5);
        bitmapCache.setEmphasisMinWidthPx(5);
        this.masterMode = masterMode;
        painter = new ViewMatrixPainter(getResources().getDisplayMetrics());
        jPlotter = new JMatrixPlotter(null);
        jPlotter.setBodyRenderer(new MatrixBitmapBodyRenderer(bitmapCache));
    }

    public HistView(Context context, AttributeSet attrs, MasterFreqMode masterMode) {
        super(context, attrs);
        bitmapCache.setEmphasisMinHeightPx(5);
        bitmapCache.setEmphasisMinWidthPx(5);
        this.masterMode = masterMode;
        painter = new ViewMatrixPainter(getResources().getDisplayMetrics());
        jPlotter = new JMatrixPlotter(null);
        jPlotter.setBodyRenderer(new MatrixBitmapBodyRenderer(bitmapCache));
    }

    public HistView(Context context, MasterFreqMode masterMode) {
        super(context);
        bitmapCache.setEmphasisMinHeightPx(5);
        bitmapCache.setEmphasisMinWidthPx(5);
        this.masterMode = masterMode;
        // Every constructor creates painter and plotter, and draw() uses both.
        painter = new ViewMatrixPainter(getResources().getDisplayMetrics());
        jPlotter = new JMatrixPlotter(null);
        jPlotter.setBodyRenderer(new MatrixBitmapBodyRenderer(bitmapCache));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The grid is rebuilt from the stored History on every draw pass, not only after accept.
        if (history != null) {
            updateData();
        }
        // The painter is re-bound to this pass's canvas before the plotter paints through it over
        // the whole view from 0,0.
        painter.setCanvas(canvas);
        jPlotter.setData(data);
        painter.setFontSizePt(MainActivity.TEXT_SIZE_PLOT_PT);
        jPlotter.paintContent(painter, 0, 0, getWidth(), getHeight());
    }

    private void updateData() {
        float[] freqs = history.getHistoryFreqs(masterMode);
        // The 31 rows cover RSSI -105..-75 inclusive; every cell first gets an empty unit so that
        // cells no list reaches are never null.
        MatrixDataImpl.MatrixDataUnit[][] dataUnits = new MatrixDataImpl.MatrixDataUnit[freqs.length][31];
        LinkedList<LinkedList<History.HistoryPoint>> linkedLists = history.getHistoryLevels(masterMode);
        for (int i = 0; i < freqs.length; i++) {
            for (int j = 0; j < 31; j++) {
                dataUnits[i][j] = new MatrixDataImpl.MatrixDataUnit(0,
                        0.0, 0);
            }
        }
        for (int i = 0; i < freqs.length; i++) {
            // Each inner list must hold at least freqs.length points, because point i is read for
            // every frequency index i.
            for (int iLL = 0; iLL < linkedLists.size(); iLL++) {
                History.HistoryPoint historyPoint = linkedLists.get(iLL).get(i);
                int rssI = (int) historyPoint.getRssi();
                // Clamping and then adding 105 gives the row: -90 lands in row 15, -60 clamps to
                // -75 and row 30, -120 clamps to -105 and row 0.
                if (rssI > -75) rssI = -75;
                if (rssI < -105) rssI = -105;
                // When several lists hit the same cell, the later one overwrites it; with 4 lists,
                // iLL 0 writes 0.25 and 4, while iLL 3 writes 1.0 and 1.
                dataUnits[i][rssI - -105] = new MatrixDataImpl.MatrixDataUnit(
                        historyPoint.getSigType().getColor(),
                        (iLL + 1.0) / linkedLists.size(), linkedLists.size() - iLL);
            }

        }
        // range(-105, -74) excludes its end, giving the 31 row values -105..-75 that match the row
        // index rssi + 105.
        data = new MatrixDataImpl(IntStream.range(0, freqs.length)
                .mapToDouble(idx -> freqs[idx]).toArray(),
                IntStream.range(-105, -74)
                        .mapToDouble(idx -> idx).toArray(), dataUnits);
    }

    /**
     * Replaces the top byte with alfa clamped to 0..255: for 0xFF00B050, alfa 128 gives
     * 0x8000B050, 300 gives 0xFF00B050 and -5 gives 0x0000B050.
     */
    protected static int colorWithAlfa(int color, int alfa) {
        int clearColor = color & 0xFFFFFF;
        alfa = Math.max(Math.min(alfa, 255), 0);
        return alfa << 24 | clearColor;
    }

    @Override
    public void accept(History history) {
        // Only the reference is stored; conversion into matrix data waits for the next draw.
        this.history = history;
        this.invalidate();
    }

    /**
     * Returns the same instance that draw() uses, so settings made on it apply from the next draw.
     */
    public JMatrixPlotter getJPlotter() {
        return jPlotter;
    }

    public ViewMatrixPainter getPainter() {
        return painter;
    }
}
