/*
 * Android View that draws a matrix with JMatrixPlotter, renders the matrix body through a
 * bitmap-backed renderer and adds a date title above it. Y values are handled as epoch seconds:
 * the Y axis formatter turns them into HH:mm labels, and onDraw formats the lower Y border as the
 * title time. The plotter and this view share one MatrixData object, and setData replaces it in
 * both places before redrawing. XML attributes set messages, grid, colours, auto borders and the
 * painter font size. Scroll queries go to a PlotBordersController that has to be set first.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.plotter.MatrixBitmapBodyRenderer;
import ru.ixsatia.uavconfdetector.plotter.MatrixBitmapCache;
import ru.ixsatia.uavconfdetector.plotter.PlotBordersController;
import ru.ixsatia.uavconfdetpojo.ui.JMatrixPlotter;
import ru.ixsatia.uavconfdetpojo.ui.MatrixData;
import ru.ixsatia.uavconfdetpojo.ui.Range;
import ru.ixsatia.uavconfdetpojo.ui.ScanResultMatrixData;
import ru.ixsatia.uavconfdetpojo.ui.SizeRect;

public class AndroidMatrixPlotter extends View {

    /**
     * The instance initialiser enables setAbsotuleEpoch before the plotter below is built from
     * this object; field initialisers run in textual order, so data must come before
     * matrixPlotter.
     */
    MatrixData data = new ScanResultMatrixData(-105d, -75d) {{
        setAbsotuleEpoch(true);
    }};

    final JMatrixPlotter matrixPlotter = new JMatrixPlotter(data);

    /**
     * Field initialisers run after super() returns, so getResources() is already usable here.
     */
    final ViewMatrixPainter painter = new ViewMatrixPainter(getResources().getDisplayMetrics());

    /** Кэш bitmap для отрисовки тела матрицы. */
    private final MatrixBitmapCache bitmapCache = new MatrixBitmapCache();

    // остальные переменные
    private boolean titleVisible;
    private PlotBordersController plotBordersController;
    Double minValX = null;
    Double maxValX = null;
    Double minValY = null;
    Double maxValY = null;

    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat titleFmt = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault());
    /**
     * Scratch Date reused by the Y formatter and the title so no Date is allocated per label; each
     * use sets its time before formatting.
     */
    private final Date tmpDate = new Date();
    /**
     * Holds up to 128 labels keyed by minute number, so repeated ticks within the same minute skip
     * formatting.
     */
    private final LruCache<Long, String> yLabelCache = new LruCache<>(128);

    public AndroidMatrixPlotter(Context context) {
        this(context, null);
    }

    public AndroidMatrixPlotter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bitmap cache is configured before the renderer that wraps it is attached to the
        // plotter.
        bitmapCache.setEmphasisMinWidthPx(10);
        bitmapCache.setEmphasisMinHeightPx(6);
        bitmapCache.setEmphasisLevelFloor(0.6d);
        matrixPlotter.setBodyRenderer(new MatrixBitmapBodyRenderer(bitmapCache));
        applyAttrs(attrs);
        // X labels are the rounded value followed by a trailing space.
        matrixPlotter.setFormaterX((d)-> {
            return Range.round(d) + " ";
        });
        matrixPlotter.setFormaterY((d) -> {
            // Seconds are truncated to whole minutes, e.g. d = 3725 gives minutes 62 and a time of
            // 3,720,000 ms, formatted in the default time zone; any d from 3720 to 3779 hits the
            // same cache entry.
            long minutes = d.longValue() / 60L;
            String cached = yLabelCache.get(minutes);
            if (cached != null) return cached;
            tmpDate.setTime(minutes * 60_000L);
            String label = timeFmt.format(tmpDate);
            yLabelCache.put(minutes, label);
            return label;
        });
        matrixPlotter.setGrid(true);
        matrixPlotter.getAxisPainter().setMinAxisStepX(10);
        // With Y in seconds, a minimum step of 60 is one minute.
        matrixPlotter.getAxisPainter().setMinAxisStepY(60);
        double[] scaleMulY = {5d, 3d, 2d, 2d};
        matrixPlotter.getAxisPainter().setScaleMulY(scaleMulY);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // The controller is used directly, so setPlotBordersController must be called before the
        // framework asks about scrolling.
        return plotBordersController.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return plotBordersController.canScrollVertically(direction);
    }

    public void setPlotBordersController(PlotBordersController plotBordersController) {
        this.plotBordersController = plotBordersController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        painter.setCanvas(canvas);
        matrixPlotter.paintContent(painter, 0, 0, getWidth(), getHeight());
        // The title is skipped while there are no Y borders or when it is turned off; without
        // attributes titleVisible keeps its default of false.
        if (matrixPlotter.getBordersY() != null && titleVisible) {
            // The lower Y border, in epoch seconds, is converted to milliseconds for the Date.
            long epochSec = (long) matrixPlotter.getBordersY().getKey().doubleValue();
            tmpDate.setTime(epochSec * 1000L);
            String text = titleFmt.format(tmpDate);
            SizeRect szRect = painter.getStringSize(text);
            // Centres the text horizontally, e.g. width 1080 and text width 200 give x = 440; y is
            // one text height plus 5 px from the top.
            painter.drawString(text, getWidth() / 2 - szRect.getWidth() / 2, szRect.getHeight() + 5);
        }
    }

    private void applyAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AndroidMatrixPlotter);
            try {
                // When attributes are present the title defaults to visible.
                titleVisible = a.getBoolean(R.styleable.AndroidMatrixPlotter_mxTitleVisible, true);
                boolean grid = a.getBoolean(R.styleable.AndroidMatrixPlotter_mxGridVisible, false);
                matrixPlotter.setGrid(grid);
                boolean autoBordersX = a.getBoolean(R.styleable.AndroidMatrixPlotter_mxAutoBordersX, false);
                if (autoBordersX) {
                    matrixPlotter.setAutoBordersX();
                }

                boolean autoBordersY = a.getBoolean(R.styleable.AndroidMatrixPlotter_mxAutoBordersY, false);
                if (autoBordersY) {
                    matrixPlotter.setAutoBordersY();
                }
                String emptyDataMsg = a.getString(R.styleable.AndroidMatrixPlotter_mxTextEmptyData);
                if (emptyDataMsg != null) {
                    matrixPlotter.setNoDataMsg(emptyDataMsg);
                }
                String zeroRangeMsg = a.getString(R.styleable.AndroidMatrixPlotter_mxTextZeroRange);
                if (zeroRangeMsg != null) {
                    matrixPlotter.setZeroRangeMsg(zeroRangeMsg);
                }
                String smallAreaMsg = a.getString(R.styleable.AndroidMatrixPlotter_mxTextSmallArea);
                if (smallAreaMsg != null) {
                    matrixPlotter.setSmallAreaMsg(smallAreaMsg);
                }
                int textColor = a.getColor(R.styleable.AndroidMatrixPlotter_mxTextColor,
                        getResources().getColor(R.color.white, null));
                matrixPlotter.setMsgColor(textColor);
                int gridColor = a.getColor(R.styleable.AndroidMatrixPlotter_mxGridColor,
                        getResources().getColor(R.color.white, null));
                matrixPlotter.setGridColor(gridColor);
                // пикселей на пункт (1 pt = 1/72 дюйма)
                float realScale = getResources().getDisplayMetrics().xdpi / 72.0F;
                float textSize = a.getDimension(R.styleable.AndroidMatrixPlotter_mxTextSize, realScale * MainActivity.TEXT_SIZE_PLOT_PT);
                // Only a point size is stored: the pixel dimension is divided by pixels per point,
                // so 30 px at xdpi 432 becomes 5 pt.
                this.painter.setFontSizePt(textSize / realScale);
            } finally {
                a.recycle();
            }
        }
    }

    public MatrixData getData() {
        return data;
    }

    /**
     * Replaces the data in both this view and the plotter, then schedules a redraw.
     */
    public void setData(MatrixData data) {
        this.data = data;
        this.matrixPlotter.setData(data);
        invalidate();
    }

    /**
     * True when any of the four bounds is unset; setBoundConstraint is the only method here that
     * sets them, and it sets all four together.
     */
    public boolean isEmptyBoundConstraint() {
        return minValX == null || maxValX == null || minValY == null || maxValY == null;
    }

    public JMatrixPlotter getMatrixPlotter() {
        return matrixPlotter;
    }

    /**
     * Указание границ
     * @param bordersX - границы по X
     * @param bordersY - границы по Y
     */
    public void setBoundConstraint(Map.Entry<Double, Double> bordersX, Map.Entry<Double, Double> bordersY) {
        // Keys are taken as minima and values as maxima; both entries must be non-null.
        this.minValX = bordersX.getKey();
        this.maxValX = bordersX.getValue();
        this.minValY = bordersY.getKey();
        this.maxValY = bordersY.getValue();
    }
}
