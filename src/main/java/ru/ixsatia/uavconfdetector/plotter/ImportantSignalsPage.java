/*
 * Builds a split page: a row of signal cards, a spectrum bar chart, and a waterfall matrix plot.
 * createView inflates the layout and calls initViews, which wires up border controllers and
 * LiveData observers. Scan results feed the waterfall data store, the spectrum and the cards, and
 * fine results refresh the cards. Choosing a signal zooms both plots to ±500 around its frequency.
 * The two border listeners copy X borders from each plot to the other, and setBorders'
 * notification suppression stops this from looping. removeObservers undoes every registration made
 * by initViews.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.utils.BasePage;
import ru.ixsatia.uavconfdetector.views.AndroidBarChartPlotter;
import ru.ixsatia.uavconfdetector.views.AndroidMatrixPlotter;
import ru.ixsatia.uavconfdetector.views.ImportantSignalViewModel;
import ru.ixsatia.uavconfdetector.views.ScanResultCard;
import ru.ixsatia.uavconfdetector.views.ScanResultViewModel;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.msg.FineResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.ui.MatrixData;
import ru.ixsatia.uavconfdetpojo.ui.Range;

public class ImportantSignalsPage implements BasePage {

    /**
     * This is both the number of cards created in initViews and the cap used by
     * getImportantSignals.
     */
    private static final int MAX_SCAN_CARD_VIEWS = 3;
    /**
     * MIN_LVL and MAX_LVL are the fixed Y borders of the spectrum and the level bounds given to
     * the waterfall data store.
     */
    private static final int MIN_LVL = -105;
    private static final int MAX_LVL = -75;
    private static final int AXIS_Y_TNSS = 100;
    private LinearLayout signalCardsLayout;
    private AndroidBarChartPlotter spectrePlot;
    private AndroidMatrixPlotter waterfallPlot;
    private PlotBordersController spectrePlotBordersController;
    private PlotBordersController waterfallPlotBordersController;

    private Animation blinkAnimation;

    private static final int RETENTION_MINUTES = 15;
    /**
     * Holds the waterfall scans, and its snapshots go through the tail follower set up in
     * initViews.
     */
    TimeBoundMatrixData matrixData = new TimeBoundMatrixData((double) MIN_LVL, (double) MAX_LVL, RETENTION_MINUTES);
    
    /**
     * This reads the current waterfall data on every call, from the first X column to the last, or
     * returns null while the data is empty. It serves as the X constraint for both plots. Because
     * it dereferences waterfallPlot, it must not run before initViews assigns that field.
     */
    private final Supplier<Map.Entry<Double, Double>> waterfallXRange = () -> {
        MatrixData data = waterfallPlot.getData();
        int count = data.getCountX();
        if (count <= 0) {
            return null;
        }
        return Map.entry(data.getX(0), data.getX(count - 1));
    };
    
    /**
     * The Y counterpart of waterfallXRange, running from the first data row to the last.
     */
    private final Supplier<Map.Entry<Double, Double>> waterfallYRange = () -> {
        MatrixData data = waterfallPlot.getData();
        int count = data.getCountY();
        if (count <= 0) {
            return null;
        }
        return Map.entry(data.getY(0), data.getY(count - 1));
    };
    
    /**
     * The spectrum takes the waterfall's new X range but keeps its own current Y borders, because
     * the two plots' Y ranges are unrelated.
     */
    private final OnBordersChangedListener waterfallOnBordersChangedListener = (minX, maxX, minY, maxY) -> 
            spectrePlotBordersController.setBorders(minX, maxX, spectrePlot.getJPlotter().getBordersY().getKey(), spectrePlot.getJPlotter().getBordersY().getValue());
    
    /**
     * The waterfall takes the spectrum's new X range and keeps its own current Y borders.
     */
    private final OnBordersChangedListener spectreOnBordersChangedListener = (minX, maxX, minY, maxY) ->
            waterfallPlotBordersController.setBorders(minX, maxX, waterfallPlot.getMatrixPlotter().getBordersY().getKey(), waterfallPlot.getMatrixPlotter().getBordersY().getValue());
    
    private final Observer<ScanResultMsg> scanResultMsgObserver;
    private final Observer<FineResultMsg> fineResultMsgObserver;

    {
        scanResultMsgObserver = this::updateSpectrSignalView;
        fineResultMsgObserver = fineResultMsg -> updateCardSignalsView(fineResultMsg.getFreqs());
    }
    
    /**
     * Filled in initViews. Index 0 gets the first signal from getImportantSignals, which is the
     * strongest one when the list has been sorted.
     */
    ScanResultCard[] scanResultCards = new ScanResultCard[MAX_SCAN_CARD_VIEWS];

    private final List<Runnable> observerRemovers = new ArrayList<>();

    private LifecycleOwner lifecycleOwner;
    private ScanResultViewModel scanResultViewModel;
    private ImportantSignalViewModel importantSignalViewModel;

    public ImportantSignalsPage(LifecycleOwner lifecycleOwner, ScanResultViewModel scanResultViewModel, ImportantSignalViewModel importantSignalViewModel) {
        this.lifecycleOwner = lifecycleOwner;
        this.scanResultViewModel = scanResultViewModel;
        this.importantSignalViewModel = importantSignalViewModel;
    }

    /**
     * Order matters here. signalCardsLayout must be found before cards are added to it. Both plots
     * must be found before the controllers are built, because both controllers read waterfallPlot
     * through waterfallXRange.
     */
    public void initViews(View view) {
        signalCardsLayout = view.findViewById(R.id.maxSignals);
        for (int i = 0; i < scanResultCards.length; i++) {
            scanResultCards[i] = addScanResultCardView(view.getContext());
        }

        waterfallPlot = view.findViewById(R.id.splitWaterfall);
        spectrePlot = view.findViewById(R.id.splitSpectre);
        spectrePlot.getJPlotter().setBordersY((double) MIN_LVL, (double) MAX_LVL);
        spectrePlot.getJPlotter().setFormaterX(it -> String.valueOf(Range.round(it)));
        spectrePlot.getJPlotter().setFormaterY(it -> String.valueOf(Range.round(it)));
        spectrePlot.getJPlotter().setGrid(true);
        spectrePlot.getJPlotter().getAxisPainter().setYAxisThickness(AXIS_Y_TNSS);
        spectrePlotBordersController = getSpectrePlotBordersController();
        spectrePlotBordersController.addOnBorderChangeListener(spectreOnBordersChangedListener);
        spectrePlot.setBorderController(spectrePlotBordersController);
        waterfallPlotBordersController = getWaterfallPlotBordersController();
        waterfallPlotBordersController.addOnBorderChangeListener(waterfallOnBordersChangedListener);
        waterfallPlot.setPlotBordersController(waterfallPlotBordersController);
        // The follower must exist before the snapshot callback is registered below, since that
        // callback uses it.
        waterfallTailFollower = new WaterfallTailFollower(waterfallPlot);
        waterfallTailFollower.setTailThresholdSec(2.0);
        waterfallPlot.getMatrixPlotter().getAxisPainter().setYAxisThickness(AXIS_Y_TNSS);
        blinkAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.blink_once);

        // The work is posted to the waterfall view so it runs on the UI thread. After the follower
        // applies the snapshot, the lower Y border is raised to the first data row when it sits
        // below it. Example: borders 100..200 with data starting at 130 become 130..200.
        matrixData.setOnSnapshotReady(() -> {
            waterfallPlot.post(() -> {
                waterfallTailFollower.onNewData(matrixData.currentSnapshot());
                if (waterfallPlot.getMatrixPlotter().getBordersY().getKey() < waterfallPlot.getData().getY(0)) {
                    waterfallPlot.getMatrixPlotter().setBordersY(waterfallPlot.getData().getY(0), waterfallPlot.getMatrixPlotter().getBordersY().getValue());
                }
            });
        });

        // This forever observer keeps collecting waterfall data even while the lifecycle owner is
        // inactive. The spectrum and card updates below run only while the owner is active.
        observe(scanResultViewModel.getScanResult(), matrixData::addScan, true);

        observe(scanResultViewModel.getScanResult(), scanResultMsg -> {
            updateSpectrSignalView(scanResultMsg);
            updateCardSignalsView(scanResultMsg.getFreqs());
        }, false);
        
        observe(scanResultViewModel.getFineResult(), fineResultMsg -> {
            updateCardSignalsView(fineResultMsg.getFreqs());
        }, true);

        // The first selection stores the waterfall's current borders as its bound constraint.
        // Example: frequency 5800 with data X 5000..6000 gives maxMinX = max(5300, 5000) = 5300
        // and minMaxX = min(6300, 6000) = 6000. Both plots get X 5300..6000, the waterfall gets
        // its full data Y range, and the spectrum gets MIN_LVL..MAX_LVL. Since setBorders
        // suppresses notifications, the cross listeners do not fire here.
        observe(importantSignalViewModel.getSignal(), freqScanResult -> {
            if (waterfallPlot.isEmptyBoundConstraint()) {
                waterfallPlot.setBoundConstraint(waterfallPlot.getMatrixPlotter().getBordersX(), waterfallPlot.getMatrixPlotter().getBordersY());
            }
            if (waterfallXRange.get() == null || waterfallYRange.get() == null) {
                return;
            }
            double maxMinX = Math.max(freqScanResult.getFreqMHz() - 500.0f, waterfallXRange.get().getKey());
            double minMaxX = Math.min(freqScanResult.getFreqMHz() + 500.0f, waterfallXRange.get().getValue());

            Double minMatrixY = waterfallYRange.get().getKey();
            Double maxMatrixY = waterfallYRange.get().getValue();

            waterfallPlotBordersController.setBorders(
                Math.max(freqScanResult.getFreqMHz() - 500.0f, maxMinX),
                Math.min(freqScanResult.getFreqMHz() + 500.0f, minMaxX),
                minMatrixY, maxMatrixY);

            spectrePlotBordersController.setBorders(
                Math.max(freqScanResult.getFreqMHz() - 500.0f, maxMinX),
                Math.min(freqScanResult.getFreqMHz() + 500.0f, minMaxX),
                (double) MIN_LVL, (double) MAX_LVL);
        }, false);
    }

    /**
     * A forever observer outlives the lifecycle owner; either kind is removed by removeObservers.
     */
    private <T> void observe(LiveData<T> liveData, Observer<T> observer, boolean forever) {
        if (forever) {
            liveData.observeForever(observer);
        } else {
            liveData.observe(lifecycleOwner, observer);
        }
        // Each registration records its own remover, so removeObservers can undo lifecycle-bound
        // and forever observers alike.
        observerRemovers.add(() -> liveData.removeObserver(observer));
    }

    /**
     * Called when the page is replaced, so its plots stop receiving scan results.
     */
    public void removeObservers() {
        observerRemovers.forEach(Runnable::run);
        // Clearing the list makes a second call do nothing.
        observerRemovers.clear();
    }
    
    /**
     * Scale scrolling is allowed on an axis only when the builder's axis permits it, data exists
     * for that axis, and the plotter's double-to-pixel coefficient for that axis is non-zero. The
     * direction argument is ignored, so a check either allows both ways or neither. Scroll uses
     * the builder defaults.
     */
    private PlotBordersController getWaterfallPlotBordersController() {
        return new PlotBorderControllerBuilder(
            waterfallPlot,
            waterfallPlot.getMatrixPlotter(),
            waterfallXRange,
            waterfallYRange)
            .scale(it -> it
                .canScrollHorizontally(dir -> {
                    if (it.getAxis() == AbstractPlotBordersHelper.Axis.Y) {
                        return false;
                    }
                    if (waterfallXRange.get() == null) {
                        return false;
                    }
                    return waterfallPlot.getMatrixPlotter().getCoefXDoubleToPix() != 0;
                }).canScrollVertically(dir -> {
                    if (it.getAxis() == AbstractPlotBordersHelper.Axis.X) {
                        return false;
                    }
                    if (waterfallYRange.get() == null) {
                        return false;
                    }
                    return waterfallPlot.getMatrixPlotter().getCoefYDoubleToPix() != 0;
                })
            ).scroll()
            .build();
    }
    
    /**
     * The spectrum's X is constrained by the waterfall's data range and its Y by the fixed level
     * range. Scaling is limited to X. A double tap resets the spectrum X to the full waterfall
     * range, or leaves it unchanged when there is no data, and switches the waterfall to automatic
     * borders.
     */
    private PlotBordersController getSpectrePlotBordersController() {
        return new PlotBorderControllerBuilder(
            spectrePlot,
            spectrePlot.getJPlotter(),
            waterfallXRange,
            () -> Map.entry((double) MIN_LVL, (double) MAX_LVL))
            .scale(it -> it.axis(AbstractPlotBordersHelper.Axis.X))
            .scroll(it -> it.invertY(true).onDoubleTap(event -> {
                Map.Entry<Double, Double> xRange = waterfallXRange.get();
                if (xRange != null) {
                    spectrePlot.getJPlotter().setBordersX(xRange.getKey(), xRange.getValue());
                }
                spectrePlot.invalidate();
                waterfallPlot.getMatrixPlotter().setAutoBorders();
                waterfallPlot.invalidate();
            }))
            .build();
    }

    private boolean isDetect(FreqScanResult freqScanResult) {
        return freqScanResult.getType().isDetect();
    }

    /**
     * A list that fits is returned unchanged, without filtering or sorting. A longer list keeps
     * only detect-type signals, sorted by descending RSSI and cut to maxViews. Example: five
     * signals with two detections return just those two.
     */
    private List<FreqScanResult> getImportantSignals(List<FreqScanResult> importantSignals, int maxViews) {
        if (importantSignals.size() <= maxViews) {
            return importantSignals;
        }
        return importantSignals.stream()
                .filter(this::isDetect)
                .sorted((o1, o2) -> Float.compare(o2.getRssi(), o1.getRssi()))
                .limit(maxViews)
                .collect(Collectors.toList());
    }

    private void clearMaxSignalView() {
        for (ScanResultCard scanResultCard : scanResultCards) {
            scanResultCard.clear();
        }
    }

    public void updateWaterfallSignalsView(ScanResultMsg scanResultMsg) {
        matrixData.addScan(scanResultMsg);
        waterfallPlot.invalidate();
    }

    public void updateSpectrSignalView(ScanResultMsg scanResultMsg) {
        spectrePlot.getData().setScan(scanResultMsg);
        spectrePlot.invalidate();
    }

    /**
     * Trailing cards that get no signal are cleared, and the rest are filled from index 0.
     * Example: one signal gives emptyCardCount 2, so cards 2 and 1 are cleared and card 0 gets the
     * signal. The blink animation plays on every update.
     */
    public void updateCardSignalsView(List<FreqScanResult> freqScans) {
        List<FreqScanResult> importantSignals = getImportantSignals(freqScans, MAX_SCAN_CARD_VIEWS);
        int emptyCardCount = scanResultCards.length - importantSignals.size();
        for (int i = 0; i < emptyCardCount; i++) {
            scanResultCards[scanResultCards.length - i - 1].clear();
        }
        for (int i = 0; i < importantSignals.size(); i++) {
            scanResultCards[i].setSignal(importantSignals.get(i));
        }
        signalCardsLayout.startAnimation(blinkAnimation);
    }

    /**
     * Each card takes an equal weighted share of the row, with a 10-pixel right margin. Clicking a
     * card that holds a signal sends it to the view model, and the getSignal observer in initViews
     * turns that into a zoom. Empty cards ignore clicks.
     */
    private ScanResultCard addScanResultCardView(Context context) {
        ScanResultCard scanResultCard = new ScanResultCard(context);
        int cardLayout_height = LinearLayout.LayoutParams.MATCH_PARENT;
        int cardLayout_width = LinearLayout.LayoutParams.MATCH_PARENT;
        float cardLayout_weight = 1;
        int offset = 10;

        LinearLayout.LayoutParams scanResultCardLayoutParam = new LinearLayout.LayoutParams(cardLayout_width, cardLayout_height, cardLayout_weight);
        scanResultCardLayoutParam.setMargins(0, 0, offset, 0);
        scanResultCard.setLayoutParams(scanResultCardLayoutParam);

        signalCardsLayout.addView(scanResultCard);

        scanResultCard.setOnClickListener(v -> {
            if (scanResultCard.getSignal() == null) {
                return;
            }
            importantSignalViewModel.updateSignal(scanResultCard.getSignal());
        });

        return scanResultCard;
    }

    /**
     * Keeps the waterfall's Y borders pinned to the newest data while the view is at the tail.
     */
    private static final class WaterfallTailFollower {
        private final AndroidMatrixPlotter view;
        private MatrixData prevData;
        private boolean initialized;
        /**
         * The view counts as following the tail when its top Y border is within this distance of
         * the previous data's last row.
         */
        private double tailThresholdSec = 2.0;
        /**
         * The Y span shown, ending at the newest row, when the first non-empty data arrives.
         */
        private double initialYSpanSec = 30.0;

        public WaterfallTailFollower(AndroidMatrixPlotter view) { this.view = view; }

        /**
         * Negative values are clamped to 0.
         */
        public void setTailThresholdSec(double s) { tailThresholdSec = Math.max(0, s); }

        public void setInitialYSpanSec(double s) { initialYSpanSec = Math.max(0, s); }

        /**
         * After a reset, the next non-empty data applies the initial span again.
         */
        public void reset() {
            prevData = null;
            initialized = false;
        }

        /**
         * Null or empty data is displayed without touching the borders, and it does not mark the
         * follower initialized. The borders are read before setData, and wasAtTail checks
         * prevData, so the follow decision uses the state before the new data. If the view showed
         * everything from the old first row, its min is kept and only the max moves. Otherwise the
         * span is kept. Example: borders 970..1000 with the new last row at 1005 become 975..1005.
         */
        public void onNewData(MatrixData data) {
            if (data == null || data.getCountY() == 0) {
                view.setData(data);
                prevData = data;
                return;
            }
            if (!initialized) {
                double newYMax = data.getY(data.getCountY() - 1);
                view.setData(data);
                view.getMatrixPlotter().setBordersY(newYMax - initialYSpanSec, newYMax);
                prevData = data;
                initialized = true;
                return;
            }
            boolean wasAtTail = wasAtTail(prevData);
            var b = view.getMatrixPlotter().getBordersY();
            double viewMin = b != null ? b.getKey() : Double.NaN;
            double viewMax = b != null ? b.getValue() : Double.NaN;
            view.setData(data);
            if (wasAtTail && !Double.isNaN(viewMin)) {
                double newYMax = data.getY(data.getCountY() - 1);
                double oldStart = (prevData != null && prevData.getCountY() > 0) ? prevData.getY(0) : Double.NEGATIVE_INFINITY;
                if (viewMin <= oldStart) {
                    view.getMatrixPlotter().setBordersY(viewMin, newYMax);
                } else {
                    double viewSpan = viewMax - viewMin;
                    view.getMatrixPlotter().setBordersY(newYMax - viewSpan, newYMax);
                }
            }
            prevData = data;
        }

        /**
         * A missing previous data set or missing borders counts as being at the tail, so following
         * goes on.
         */
        private boolean wasAtTail(MatrixData prev) {
            if (prev == null || prev.getCountY() == 0) {
                return true;
            }
            var b = view.getMatrixPlotter().getBordersY();
            if (b == null) {
                return true;
            }
            double prevLastY = prev.getY(prev.getCountY() - 1);
            double viewMax = b.getValue();
            return Math.abs(prevLastY - viewMax) <= tailThresholdSec;
        }
    }

    /**
     * Assigned in initViews.
     */
    WaterfallTailFollower waterfallTailFollower;

    @Override
    public View createView(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.fragment_split, viewGroup, false);
        initViews(view);
        return view;
    }

    @Override
    public String getViewType() {
        // The canonical class name serves as this page's view-type key.
        return this.getClass().getCanonicalName();
    }

    @Override
    public void bindView(View v) {
    }
}
