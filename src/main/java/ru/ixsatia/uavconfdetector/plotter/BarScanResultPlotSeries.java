/*
 * Plots one scan message as bars over a FreqMode's frequency range, with each bar's height set to
 * RSSI minus MIN_DATA_LEVEL. setScanResultMsg fills scanResultMap and reverseScanResultMap and
 * stores lastData. It then rebuilds the legends from the registered Legenders and passes the
 * points to resetData. The colour callback reads scanResultMap and the enable flag. draw first
 * paints the bars through the superclass, then adds, for each legend, a dot on its bar linked by a
 * line to a text label stacked down from the top.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.RectD;
import com.jjoe64.graphview.series.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.val;
import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

public class BarScanResultPlotSeries extends FreeBarGraphSeries<DataPoint> {

    /**
     * Bars are drawn at rssi minus this value, so an RSSI of -60 is plotted at 45 and -105 at 0;
     * RssiLabelFormatter adds it back for the axis labels.
     */
    public static final float MIN_DATA_LEVEL = -105;

    private static final String TAG = "UAV24";

    private boolean enable = true;

    private static final int defaultColor = -7090723;
    private static final int disableColor = -12496810;

    /**
     * Keyed by the plotted point; it is replaced on every setScanResultMsg and stays null until
     * the first call.
     */
    Map<DataPoint, FreqScanResult> scanResultMap;

    /**
     * Kept so that setEnable can re-submit the same bars and updateLegends can walk them in
     * plotted order.
     */
    DataPoint[] lastData = new DataPoint[0];

    List<DataPointLegend> legends = new CopyOnWriteArrayList<>();
    List<Legender> freqScanLegenders = new ArrayList<>();
    /**
     * Leads from a result chosen by a Legender back to the bar drawn for it.
     */
    Map<FreqScanResult, DataPoint> reverseScanResultMap = new HashMap<>();

    private static final int legendColor = Color.RED;
    private static final int legendLineColor = -9603453;
    private static final int legendShadowColor = Color.BLACK;
    private static final Paint legendLinePaint = new Paint() {{setColor(BarScanResultPlotSeries.legendLineColor);}};

    FreqMode freqMode;

    public FreqMode getFreqMode() {
        return freqMode;
    }

    public BarScanResultPlotSeries(FreqMode freqMode) {
        super();

        this.freqMode = freqMode;

        // Every bar is drawn in disableColor while disabled, in defaultColor if the point has no
        // result, and otherwise in the colour of its signal type.
        setValueDependentColor(dp -> {
            if(!enable) return disableColor;
            FreqScanResult result = scanResultMap.get(dp);
            if(result == null) return defaultColor;
            return SigType.getColor(result.getType());
        });
    }

    public void setScanResultMsg(ScanResultMsg msg, Context ctx) {
        // The range comes from freqMode's frequency list, which must not be empty.
        double minFreq = getMinFreq();
        double maxFreq = getMaxFreq();

        val data = new ArrayList<DataPoint>();

        reverseScanResultMap.clear();
        // Bars are shifted up by MIN_DATA_LEVEL so the weakest level sits at zero
        scanResultMap = msg.getFreqs().stream()
                .filter(r -> r != null)
                .filter(r -> r.getFreqMHz() >= minFreq)
                .filter(r -> r.getFreqMHz() <= maxFreq)
                .map(r -> Map.entry(new DataPoint(r.getFreqMHz(), r.getRssi() - MIN_DATA_LEVEL), r))
                .peek(e -> data.add(e.getKey()))
                .peek(e -> reverseScanResultMap.put(e.getValue(), e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Fewer than three points in range clears the plot; two results, for example, give an
        // empty series with no legends.
        if(data.size() < 3) {
            data.clear();
        }

        lastData = data.toArray(new DataPoint[0]);

        // Must come after lastData and scanResultMap are set, because it reads both.
        updateLegends();

        // Points keep the message's order; if resetData rejects their x order, the loop finds the
        // first descending pair and toasts it, for example 5800.0 then 5760.0.
        try {
            resetData(lastData);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "X-Value bad order! " + e.getMessage(), e);

            double prev = 0;
            for(DataPoint dp : lastData) {
                if(prev > dp.getX()) {
                    String err = ctx.getString(R.string.corrupted_reports_ps_arrow_ps,
                            Double.toString(prev),
                            Double.toString(dp.getX()));

                    MainActivity.toast(err);

                    break;
                }
                prev = dp.getX();
            }
        }
    }

    /**
     * All legends share one Paint, and resultList follows lastData order, so Legenders see an
     * empty list when the plot was cleared.
     */
    private void updateLegends() {
        legends.clear();

        val p = new Paint();
        p.setColor(legendColor);
        p.setTextSize(50);
        p.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        p.setAntiAlias(true);
        p.setShadowLayer(3, 1, 1, legendShadowColor);

        var resultList = Arrays.stream(lastData).map(scanResultMap::get).collect(Collectors.toList());

        freqScanLegenders.forEach(l -> {
            l.apply(resultList).forEach(e -> {
                val r = e.getKey();
                val v = e.getValue();
                // dp is null when a Legender returns a result that was not plotted; draw logs and
                // skips such legends.
                val dp = reverseScanResultMap.get(r);

                legends.add(new DataPointLegend(dp, p, v));
            });
        });
    }

    private double getMinFreq() {
        return getMinFreq(freqMode);
    }

    private double getMaxFreq() {
        return getMaxFreq(freqMode);
    }

    /**
     * Pads the first listed frequency by 5 MHz, taking it as the lowest; a list from 5650 to 5950
     * gives 5645..5955.
     */
    public static double getMinFreq(FreqMode mode) {
        return  mode.getFreqList().getFreqs().get(0) - 5d;
    }

    public static double getMaxFreq(FreqMode mode) {
        return  mode.getFreqList().getFreqs().get(mode.getFreqList().getFreqs().size() - 1) + 5d;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean b) {
        // A call with the current value does nothing; otherwise lastData is re-submitted so the
        // bars are redrawn with the new colouring.
        if(enable == b) return;
        enable = b;
        Log.d(TAG, "lastData size: " + lastData.length);
        try {
            resetData(lastData);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "X-Value bad order! " + e.getMessage(), e);
        }
    }

    public void addLegender(Legender l) {
        this.freqScanLegenders.add(l);
    }

    public void removeLegender(Legender l) {
        this.freqScanLegenders.remove(l);
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean b) {
        super.draw(graphView, canvas, b);

        int width = graphView.getWidth();

        // Labels stack downward from y=5, and each row advances by its text height plus 5 px.
        int lastY = 5;
        for(int i = 0; i < legends.size(); ++i) {
            val legend = legends.get(i);

            var bounds = legend.getBounds();
            lastY += bounds.height() + 5;

            val bar = (RectD) getDataPoints().get(legend.dp);
            if(bar == null) {
                Log.w(TAG, "bar is null. legend.getDp: " + legend.dp);
                continue;
            }
            // Once a bar's bottom lies above the next label row, this legend and every later one
            // are dropped.
            if(bar.bottom < lastY)
                break;

            // The label sits 3.5 bar widths right of the bar's left edge: left 100 and width 10
            // give 135. It is pulled back so the text ends at the view's right edge.
            double linkEndX = bar.left + bar.width() / 2 + bar.width() * 3;

            if((linkEndX + bounds.width()) > width)
                linkEndX = width - bounds.width();

            // space is a quarter of the bar width, so the disc spans left+space to left+3·space,
            // centred across the bar at its top, and the line starts at the disc's centre.
            val space = bar.width() / 2 / 2;
            canvas.drawArc((float)(bar.left + space), (float)(bar.top + space), (float)(bar.left + space + space * 2), (float)(bar.top + space + space * 2), 0, 360, true, legendLinePaint);
            canvas.drawLine((float)(bar.left + space + space), (float)(bar.top + space + space), (float)linkEndX, lastY, legend.getPaint());
            canvas.drawText(legend.getValue(), (float)linkEndX, lastY, legend.getPaint());
        }
    }
}
