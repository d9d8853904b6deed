/*
 * Android View that hosts a JBarChartPlotter and a JLegendRenderer and draws both onto its canvas
 * through one shared ViewMatrixPainter. The constructor creates a ScanResultBarData, hands it to
 * the plotter and keeps it here. accept then changes what the plotter draws by mutating that
 * shared object, and it also passes the scan frequencies to the legend. XML attributes configure
 * messages, auto borders, colours and font sizes. Font sizes are kept in points and applied to the
 * painter on every onDraw, and scroll queries go to an optional PlotBordersController.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.plotter.PlotBordersController;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.ui.JBarChartPlotter;
import ru.ixsatia.uavconfdetpojo.ui.ScanResultBarData;
import ru.ixsatia.uavconfdetpojo.ui.legend.JLegendRenderer;

public class AndroidBarChartPlotter extends View {

    private JBarChartPlotter plotter;
    private JLegendRenderer lRenderer;
    private ScanResultBarData data;
    /**
     * Both sizes are in points; when the view is built without attributes they stay 0 until the
     * setters are called.
     */
    private float legendSizePt;
    private float textSizePt;

    /**
     * Shared by the chart and the legend; onDraw switches its font size between the two.
     */
    private ViewMatrixPainter painter;

    private PlotBordersController plotBordersController;

    public AndroidBarChartPlotter(Context context) {
        this(context, null);
    }

    public AndroidBarChartPlotter(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.data = new ScanResultBarData();
        // The plotter keeps this same data object, which is how accept reaches the chart without
        // touching the plotter itself.
        this.plotter = new JBarChartPlotter(data);
        this.lRenderer = new JLegendRenderer();

        painter = new ViewMatrixPainter(getResources().getDisplayMetrics());
        // applyAttrs writes into the plotter, so the plotter must exist before this call.
        applyAttrs(attrs);

        plotter.getAxisPainter().setMinAxisStepX(10d);
        // Step multipliers for the Y axis painter; the X axis gets a minimum step of 10 axis units
        // just above.
        double[] scaleMulY = {5, 2};
        plotter.getAxisPainter().setScaleMulY(scaleMulY);
    }

    public AndroidBarChartPlotter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.data = new ScanResultBarData();
        this.plotter = new JBarChartPlotter(data);
        this.lRenderer = new JLegendRenderer();
        painter = new ViewMatrixPainter(getResources().getDisplayMetrics());
        applyAttrs(attrs);
    }

    /**
     * Optional; without a controller both scroll queries return false.
     */
    public void setBorderController(PlotBordersController plotBordersController) {
        this.plotBordersController = plotBordersController;
    }

    private void applyAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AndroidBarChartPlotter);
            try {
                String emptyDataMsg = a.getString(R.styleable.AndroidBarChartPlotter_bcEmptyData);
                if (emptyDataMsg != null) {
                    plotter.setNoDataMsg(emptyDataMsg);
                }
                boolean autoBordersX = a.getBoolean(R.styleable.AndroidBarChartPlotter_bcAutoBordersX, false);
                if (autoBordersX) {
                    plotter.setAutoBordersX();
                }
                boolean autoBordersY = a.getBoolean(R.styleable.AndroidBarChartPlotter_bcAutoBordersY, false);
                if (autoBordersY) {
                    plotter.setAutoBordersY();
                }
                // пикселей на пункт (1 pt = 1/72 дюйма)
                float realScale = getResources().getDisplayMetrics().xdpi / 72.0F;
                // getDimension returns pixels, so the default is built in pixels from the point
                // constant and divided back below; e.g. xdpi 432 gives realScale 6, and an
                // attribute of 30 px becomes textSizePt 5.
                float textSize = a.getDimension(R.styleable.AndroidBarChartPlotter_bcTextSize, realScale * MainActivity.TEXT_SIZE_PLOT_PT);
                float legendSize = a.getDimension(R.styleable.AndroidBarChartPlotter_bcLegendSize, realScale * MainActivity.TEXT_SIZE_LEG_PT);

                this.textSizePt = textSize / realScale;
                this.legendSizePt = legendSize / realScale;

                // Each colour attribute falls back to the app's white colour resource when it is
                // absent.
                int textColor = a.getColor(R.styleable.AndroidBarChartPlotter_bcTextColor,
                        getResources().getColor(R.color.white, null));
                plotter.setMsgColor(textColor);

                int gridColor = a.getColor(R.styleable.AndroidBarChartPlotter_bcGridColor,
                        getResources().getColor(R.color.white, null));
                plotter.setGridColor(gridColor);

                int axisXColor = a.getColor(R.styleable.AndroidBarChartPlotter_bcAxisXLineColor,
                        getResources().getColor(R.color.white, null));
                plotter.getAxisPainter().setXLineColor(axisXColor);

                int axisYColor = a.getColor(R.styleable.AndroidBarChartPlotter_bcAxisYLineColor,
                        getResources().getColor(R.color.white, null));
                plotter.getAxisPainter().setYLineColor(axisYColor);

                int axisXTextColor = a.getColor(R.styleable.AndroidBarChartPlotter_bcAxisXTextColor,
                        getResources().getColor(R.color.white, null));
                plotter.getAxisPainter().setXTxtColor(axisXTextColor);

                int axisYTextColor = a.getColor(R.styleable.AndroidBarChartPlotter_bcAxisYTextColor,
                        getResources().getColor(R.color.white, null));
                plotter.getAxisPainter().setYTxtColor(axisYTextColor);
            } finally {
                // The TypedArray is recycled even if a lookup throws, which is why this sits in
                // finally.
                a.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: plot size for the chart, legend size for the legend, then back to plot
        // size so the painter is left at the plot size for anyone using it through getPainter.
        painter.setCanvas(canvas);
        painter.setFontSizePt(textSizePt);
        plotter.paintContent(painter, 0, 0, getWidth(), getHeight());
        // The legend is re-initialised from the plotter's current data on every frame so it
        // follows the latest scan.
        lRenderer.init(plotter.getPlotterData());
        painter.setFontSizePt(legendSizePt);
        lRenderer.paintContent(painter);
        painter.setFontSizePt(textSizePt);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (plotBordersController != null) {
            return plotBordersController.canScrollHorizontally(direction);
        }
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (plotBordersController != null) {
            return plotBordersController.canScrollVertically(direction);
        }
        return false;
    }

    /**
     * Updates only the shared data and the legend frequencies; nothing here calls invalidate, so
     * the caller must request a redraw for the change to appear.
     */
    public void accept(ScanResultMsg scanResultMsg) {
        this.data.setScan(scanResultMsg);
        this.lRenderer.setFsrs(scanResultMsg.getFreqs());
    }

    public ScanResultBarData getData() {
        return data;
    }

    public JBarChartPlotter getJPlotter() {
        return plotter;
    }

    public JLegendRenderer getJLegendRenderer() {
        return lRenderer;
    }

    public ViewMatrixPainter getPainter() {
        return painter;
    }

    /**
     * Размер в пунктах
     */
    public void setTextSizePt(float textSizePt) {
        this.textSizePt = textSizePt;
    }

    /**
     * Размер в пунктах
     */
    public void setLegendSizePt(float legendSizePt) {
        this.legendSizePt = legendSizePt;
    }

    public float getLegendSizePt() {
        return legendSizePt;
    }

    public float getTextSizePt() {
        return textSizePt;
    }
}
