/*
 * Shows a matrix plot of detections and, on a single tap, a bottom sheet with three swipeable
 * pages: a detection list and two count tables, one grouped by frequency and one by time.
 * onCreateView inflates the plot together with detached sheet and help views, and onViewCreated
 * then wires the pager, tabs, listeners and file sharing, so the pager adapter exists only after
 * that second step. New detections enter through updateDetections and fan out to each page that
 * consumes them. Tapping a detection row zooms the plot around it. The export button writes the
 * current page as CSV to the cache directory and hands it to a share chooser that deletes the file
 * afterwards.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ixsatia.uavconfdetector.DetectionConsumer;
import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.plotter.PlotBorderControllerBuilder;
import ru.ixsatia.uavconfdetector.utils.DetectionsFormatter;
import ru.ixsatia.uavconfdetector.utils.SigTypeLabels;
import ru.ixsatia.uavconfdetector.views.AndroidMatrixPlotter;
import ru.ixsatia.uavconfdetector.views.LogDetectionAdapter;
import ru.ixsatia.uavconfdetector.views.LogStatAdapter;
import ru.ixsatia.uavconfdetector.views.TableViewAccessor;
import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.stats.CsvStatExporter;
import ru.ixsatia.uavconfdetpojo.stats.DefaultStatRange;
import ru.ixsatia.uavconfdetpojo.stats.EpochFormattedStatRange;
import ru.ixsatia.uavconfdetpojo.stats.EpochStatRangeSorter;
import ru.ixsatia.uavconfdetpojo.stats.FreqStatRangeSorter;
import ru.ixsatia.uavconfdetpojo.stats.StatCollector;
import ru.ixsatia.uavconfdetpojo.stats.StatRange;
import ru.ixsatia.uavconfdetpojo.stats.StatTable;
import ru.ixsatia.uavconfdetpojo.stats.StatTableFormatter;
import ru.ixsatia.uavconfdetpojo.stats.TableFormatter;
import ru.ixsatia.uavconfdetpojo.ui.MatrixData;

public class LogViewerFragment extends Fragment {

    /**
     * Rebuilt by setupBottomSheet each time the sheet is shown; the detection row click handler
     * dismisses it.
     */
    BottomSheetDialog bottomDialog;
    MaterialButton helpButton;
    MaterialButton singleTapHelpButton;
    MaterialButton doubleTapHelpButton;
    MaterialButton zoomInHelpButton;
    MaterialButton zoomOutHelpButton;
    MaterialButton csvExportButton;
    /**
     * Inflated once without a parent and moved into each new BottomSheetDialog; it holds the
     * pager, the tabs and the CSV button.
     */
    View bottomDialogView;
    View helperDialogView;
    /**
     * Null whenever no help dialog is open; dismissHelpDialog clears it after dismissing.
     */
    AlertDialog helperDialog;
    TabLayout tabLayout;
    ViewPager2 pager;
    LogStatPagerAdapter pagerAdapter;
    AndroidMatrixPlotter matrixPlotter;
    private PlotBorderControllerBuilder borderControllerBuilder;
    /**
     * Created in onViewCreated; remembers the last shared files so they can be deleted after the
     * chooser closes.
     */
    private FileShareMediator shareMediator;

    public LogViewerFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_log_viewer, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Order matters: setupTabs needs pager assigned, and initListeners reads
        // pagerAdapter.detectionAdapter, which the adapter constructor creates.
        setupPager();
        setupTabs();
        initListeners();
        // registerForActivityResult must be called before the fragment reaches STARTED, and
        // onViewCreated runs before that.
        shareMediator = new FileShareMediator(this);
    }

    /**
     * Creates a fresh dialog on every call but reuses the same content view, so the view is first
     * detached from any earlier dialog, because Android refuses to add a view that already has a
     * parent.
     */
    public void setupBottomSheet() {
        bottomDialog = new BottomSheetDialog(requireContext());
        removeViewFromParent(bottomDialogView);
        bottomDialog.setContentView(bottomDialogView);
        BottomSheetBehavior<FrameLayout> bottomSheet = bottomDialog.getBehavior();
        // Opens fully expanded; with skipCollapsed and zero peek height, dragging down hides the
        // sheet instead of leaving a collapsed strip.
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.setPeekHeight(0);
        bottomSheet.setFitToContents(true);
        bottomSheet.setHalfExpandedRatio(0.5f);

        // Caps the sheet at 90 percent of the display height: for a display 2400 pixels tall, the
        // content view gets 2160 pixels, and the cast drops any fraction.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int maxHeight = (int) (height * 0.9);
        bottomDialogView.getLayoutParams().height = maxHeight;
    }

    private void setupPager() {
        pager = bottomDialogView.findViewById(R.id.logStatPagerView);
        pagerAdapter = new LogStatPagerAdapter(requireContext());
        pager.setAdapter(pagerAdapter);
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Keeps one page laid out on each side, so neighbours exist for the transform during a
        // swipe.
        pager.setOffscreenPageLimit(1);
        // position is the page's offset from centre in page widths. Pages a full width or more
        // away are invisible; closer ones fade, shrink and trail by half the offset. At position
        // 0.4, alpha is 0.6, scale is 0.85 + 0.15 * 0.6 = 0.94, and the page shifts back by 0.2 of
        // its width.
        pager.setPageTransformer((page, position) -> {
            float absPosition = Math.abs(position);
            if (absPosition >= 1f) {
                page.setAlpha(0f);
            } else {
                float alpha = 1f - absPosition;
                page.setAlpha(alpha);
                float scale = 0.85f + 0.15f * alpha;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setTranslationX(page.getWidth() * -position * 0.5f);
            }
            // Pages at or left of centre draw above the one arriving from the right, so the
            // outgoing page covers the incoming one.
            if (position <= 0f) {
                page.setTranslationZ(1f);
            } else {
                page.setTranslationZ(0f);
            }
        });
    }


    private void setupTabs() {
        tabLayout = bottomDialogView.findViewById(R.id.logTabLayout);
        // Tab labels come from each page's title resource in page order; the mediator keeps tab
        // selection and pager position in step.
        new TabLayoutMediator(tabLayout, pager, (tab, pos) -> {
            tab.setText(pagerAdapter.getTitle(pos));
        }).attach();
    }

    private void initViews(View view) {
        matrixPlotter = view.findViewById(R.id.matrixPlotter);
        // The two suppliers report the first and last X and Y values of the current data, which
        // the builder takes as axis extents; they yield null while an axis has no points.
        borderControllerBuilder = new PlotBorderControllerBuilder(matrixPlotter, matrixPlotter.getMatrixPlotter(), () -> {
            MatrixData data = matrixPlotter.getData();
            if (data.getCountX() <= 0) return null;
            return Map.entry(data.getX(0), data.getX(data.getCountX() - 1));
        }, () -> {
            MatrixData data = matrixPlotter.getData();
            if (data.getCountY() <= 0) return null;
            return Map.entry(data.getY(0), data.getY(data.getCountY() - 1));
        });
        // Inflated with a null parent so it can later be placed in whichever dialog shows it; its
        // child views are looked up here, before any dialog exists.
        bottomDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.log_stat_bottom_sheet_layout, null);
        helpButton = view.findViewById(R.id.logViewerHelpButton);
        helperDialogView = LayoutInflater.from(requireContext()).inflate(R.layout.log_viewer_helper_layout, null);
        singleTapHelpButton = helperDialogView.findViewById(R.id.btnSingleTapHelp);
        doubleTapHelpButton = helperDialogView.findViewById(R.id.btnDoubleTapHelp);
        zoomInHelpButton = helperDialogView.findViewById(R.id.btnZoomInHelp);
        zoomOutHelpButton = helperDialogView.findViewById(R.id.btnZoomOutHelp);
        csvExportButton = bottomDialogView.findViewById(R.id.btnLogTabCsvExport);
    }

    /**
     * Replaces the data on every detection-consuming page; requires onViewCreated to have run,
     * since pagerAdapter is created there.
     */
    public void updateDetections(List<DroneDetection> detections) {
        pagerAdapter.setDetections(detections);
    }

    private void initListeners() {
        // A single tap on the plot opens the statistics sheet, while scale and scroll gestures go
        // to the border controller.
        matrixPlotter.setPlotBordersController(borderControllerBuilder.scale()
                .scroll(plotterCfgBuilder -> plotterCfgBuilder.onSingleTap(e -> {
                    showLogStatBottomDialog();
                })).build());

        pagerAdapter.detectionAdapter.setOnItemClickListener(new LogDetectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Zooms to the tapped detection and closes the sheet so the plot is visible;
                // bottomDialog is set by then because the list lives in the sheet view, which is
                // shown only through setupBottomSheet.
                DroneDetection droneDetection = pagerAdapter.detectionAdapter.getDroneDetection(position);
                scaleMatrixPlotterTo(droneDetection);
                bottomDialog.dismiss();
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });

        // Shared by the OK button and the shortcut buttons so each action closes the help dialog;
        // repeated calls do nothing because the reference is cleared.
        Runnable dismissHelpDialog = () -> {
            if (helperDialog == null) return;
            helperDialog.dismiss();
            helperDialog = null;
        };
        helpButton.setOnClickListener(v -> {
            // The help content view is reused across dialogs, so it is detached from the previous
            // one before being set again.
            removeViewFromParent(helperDialogView);
            helperDialog = new MaterialAlertDialogBuilder(requireContext())
                    .setView(helperDialogView)
                    .setTitle(R.string.help)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dismissHelpDialog.run())
                    .create();
            MainActivity.get().runOnUiThread(helperDialog::show);
        });

        // Shortcut buttons in the help dialog perform the action they describe and then close the
        // dialog.
        singleTapHelpButton.setOnClickListener(v -> {
            showLogStatBottomDialog();
            dismissHelpDialog.run();
        });

        doubleTapHelpButton.setOnClickListener(v -> {
            // Resets the plot borders to automatic ones and redraws on the UI thread.
            matrixPlotter.getMatrixPlotter().setAutoBorders();
            MainActivity.get().runOnUiThread(matrixPlotter::invalidate);
            dismissHelpDialog.run();
        });

        csvExportButton.setOnClickListener(v -> {
            // Nothing is exported without detections, which also keeps exportFileBaseName from
            // reading a first detection that does not exist.
            if (!pagerAdapter.hasDetections()) {
                Log.i("UAV24", "CsvExporter - Unable to export. Detections is empty");
                return;
            }
            int currentPage = pager.getCurrentItem();
            // The file goes in the app cache directory and is named after the current page's title
            // and the first detection's start time.
            File csv = new File(requireContext().getCacheDir(), pagerAdapter.exportFileBaseName(requireContext(), currentPage) + ".csv");
            try (FileOutputStream out = new FileOutputStream(csv)) {
                // On success the share mediator takes the file and deletes it when the chooser
                // returns; on an IOException any partial file is removed.
                pagerAdapter.exportCsv(currentPage, out);
                shareMediator.share(csv);
            } catch (IOException e) {
                Log.e("UAV24", "CsvExporter - Error during export");
                if (csv.exists()) csv.delete();
            }
        });
    }

    public AndroidMatrixPlotter getMatrixPlotter() {
        return matrixPlotter;
    }

    /**
     * Zooms to a window of 200 MHz either side of the detection frequency, and 30 seconds before
     * its start and after its end, clamped to the data extents. With data spanning 2400 to 2500
     * MHz and a detection at 2450, the X window is 2400 to 2500, because 2250 and 2650 are
     * clamped.
     */
    private void scaleMatrixPlotterTo(DroneDetection detection) {
        Objects.requireNonNull(detection,"detection must be not null");

        AndroidMatrixPlotter plotter = this.getMatrixPlotter();
        // The first zoom records the borders shown before it as the bound constraint; later zooms
        // keep that recorded value.
        if (plotter.isEmptyBoundConstraint()){
            plotter.setBoundConstraint(plotter.getMatrixPlotter().getBordersX(),plotter.getMatrixPlotter().getBordersY());
        }

        // The first and last X and Y values are treated as the axis minimum and maximum.
        double minFreq = plotter.getData().getX(0);
        double maxFreq = plotter.getData().getX(plotter.getData().getCountX()-1);
        double minTime = plotter.getData().getY(0);
        double maxTime = plotter.getData().getY(plotter.getData().getCountY()-1);

        plotter.getMatrixPlotter().setBorders(
                Math.max(detection.getFreqMHz() -200, minFreq),
                Math.min(detection.getFreqMHz() +200, maxFreq),
                Math.max(detection.getStartEpoch()-30,minTime),
                Math.min(detection.getEndEpoch()+30,maxTime)
        );

        MainActivity.get().runOnUiThread(plotter::invalidate);
    }

    /**
     * Called before an inflated view is reused in a new dialog; does nothing for a view with no
     * parent.
     */
    public void removeViewFromParent(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void showLogStatBottomDialog() {
        // An empty detection list shows a toast instead of an empty sheet.
        if (pagerAdapter.detectionAdapter.getDetections().isEmpty()) {
            MainActivity.toast(getResources().getString(R.string.no_detections));
            return;
        }
        // Rebuilds the dialog each time, then shows it on the UI thread.
        setupBottomSheet();
        MainActivity.get().runOnUiThread(bottomDialog::show);
    }


    /**
     * Each pager position is one Page. Its layout resource doubles as the view type, and its
     * binder attaches that page's inner adapter to the inflated view. Pages that consume
     * detections are gathered into detectionConsumers at construction.
     */
    private static class LogStatPagerAdapter extends RecyclerView.Adapter<LogStatPagerAdapter.ViewHolder> {
        private final Context context;
        private final DroneDetectionLogViewHelper detectionViewHelper;
        private final StatTableLogViewHelper statTableLogViewHelper;
        /**
         * Assigned by detectionsPage during initPages; the fragment also reads it for row clicks
         * and emptiness checks.
         */
        private LogDetectionAdapter detectionAdapter;
        private List<Page> pages;
        private List<DetectionConsumer> detectionConsumers;


        public LogStatPagerAdapter(Context context) {
            this.context = Objects.requireNonNull(context, "context must not be null");
            this.detectionViewHelper = new DroneDetectionLogViewHelper(context);
            this.statTableLogViewHelper = new StatTableLogViewHelper(context);
            initPages();
        }

        private void initPages() {
            // Both tables count with StatCollector.count(), and their columns come from the signal
            // types present, so they differ only in how ranges are formed and labelled.
            StatTable<Long> freqTable = new StatTable<>(StatCollector.count(), new FreqStatRangeSorter(1000));
            StatTable<Long> epochTable = new StatTable<>(StatCollector.count(), new EpochStatRangeSorter("H"));

            // Ranges appear in natural sort order, and the columns are rebuilt from the table's
            // current types each time it is formatted.
            TableFormatter<StatTable<Long>> stubFreqFormatter = StatTableFormatter.<Long>builder()
                    .rangeOrder(sortedRanges())
                    .columnOrder(dynamicColumns())
                    .rangeFormatter(new DefaultStatRange.Formatter("%.0f - %.0f " + context.getString(R.string.mhz)))
                    .build();

            TableFormatter<StatTable<Long>> stubEpochFormatter = StatTableFormatter.<Long>builder()
                    .rangeOrder(sortedRanges())
                    .columnOrder(dynamicColumns())
                    .rangeFormatter(epochRangeFormatter())
                    .build();

            pages = List.of(
                    detectionsPage(),
                    statPage(R.string.freq_ranges_count, freqTable, stubFreqFormatter),
                    statPage(R.string.time_range_count, epochTable, stubEpochFormatter)
            );
            // Pages without a sink are skipped; every remaining sink receives the same list in
            // setDetections and addDetections.
            detectionConsumers = pages.stream().map(p -> p.sink).filter(Objects::nonNull).collect(Collectors.toList());
        }

        private static Function<StatTable<Long>, List<StatRange>> sortedRanges() {
            return t -> t.ranges().stream().sorted().collect(Collectors.toList());
        }

        private Function<StatTable<Long>, List<StatTableFormatter.StatColumn<Long>>> dynamicColumns() {
            return table -> {
                return statTableLogViewHelper.columns(statTableLogViewHelper.typesFor(table));
            };
        }

        private Function<StatRange, String> epochRangeFormatter() {
            // Accepts only epoch ranges, and the formatted epoch must parse as an integer; the
            // label runs to the next value, so "14" becomes "14 - 15" followed by the hour suffix.
            return range -> {
                if (!(range instanceof EpochFormattedStatRange))
                    throw new IllegalArgumentException("StatRange is: " + range.getClass().getName() + "but required is: " + EpochFormattedStatRange.class.getName());
                else {
                    EpochFormattedStatRange epochRange = (EpochFormattedStatRange) range;
                    String h = epochRange.getFormattedEpoch();
                    String nextH = String.valueOf(Integer.parseInt(h) + 1);
                    return h + " - " + nextH + " " + context.getString(R.string.h_pnt);
                }
            };
        }

        public boolean hasDetections() {
            // False before a detection adapter exists or while it holds no detections.
            return detectionAdapter != null && !detectionAdapter.getDetections().isEmpty();
        }

        private Page detectionsPage() {
            LogDetectionAdapter adapter = createDetectionAdapter();
            // The same adapter serves as this page's detection sink and as its exportable table.
            Page page = new Page(R.string.detection, R.layout.log_detection_layout, adapter, adapter, (holder, pos) -> {
                View v1 = holder.itemView;
                RecyclerView recycler = v1.findViewById(R.id.logDetectionRecycleView);
                recycler.setLayoutManager(new LinearLayoutManager(v1.getContext()));
                recycler.setAdapter(adapter);
                // The header and total count are refreshed on every bind and again whenever the
                // adapter reports a change.
                adapter.bindHeader(v1);
                setTotalDetections(v1, adapter.getDetections().size());
                adapter.setOnChangedListener(() -> setTotalDetections(v1, adapter.getDetections().size()));
            });
            detectionAdapter = adapter;
            return page;
        }

        private <X> Page statPage(int title, StatTable<X> table, TableFormatter<StatTable<X>> formatter) {
            LogStatAdapter<X> adapter = new LogStatAdapter<>(table, formatter);
            // Both stat pages share one layout and therefore one view type, so a holder inflated
            // for one may be rebound for the other; the binder resets the layout manager, adapter
            // and listener each time.
            return new Page(title, R.layout.log_stat_layout, adapter, adapter, (holder, pos) -> {
                View v1 = holder.itemView;
                RecyclerView recyclerView = v1.findViewById(R.id.logStatRecyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(v1.getContext()));
                recyclerView.setAdapter(adapter);
                adapter.bindHeader(v1);
                // Data changes re-render the header, since the columns depend on which types are
                // present.
                adapter.setOnChangedListener(() -> adapter.bindHeader(v1));
            });
        }

        private LogDetectionAdapter createDetectionAdapter() {
            // Four column specs, one per formatter column; only the first has a custom binder,
            // which tints the cell by the detection's signal type.
            List<LogDetectionAdapter.ColumnSpec<List<DroneDetection>>> columns = List.of(
                    LogDetectionAdapter.ColumnSpec.of(2.5f, (view, data, pos) -> {
                        DroneDetection det = data.get(pos);
                        Drawable originalBg = AppCompatResources.getDrawable(view.getContext(), R.drawable.drone_type_table_cell_background);
                        if (originalBg != null) {
                            // mutate gives this cell its own drawable state, so tinting it does
                            // not recolour other views that use the same resource.
                            Drawable wrapped = DrawableCompat.wrap(originalBg.mutate());
                            DrawableCompat.setTint(wrapped, SigType.getColor(det.getSigType()));
                            view.setBackground(wrapped);
                            view.setTextColor(view.getContext().getColor(R.color.white));
                            view.setTypeface(null, Typeface.BOLD);
                        }
                    }),
                    LogDetectionAdapter.ColumnSpec.of(2.5f),
                    LogDetectionAdapter.ColumnSpec.of(3f),
                    LogDetectionAdapter.ColumnSpec.of(3f)
            );
            return new LogDetectionAdapter(detectionViewHelper.getFormatter(), columns, 1.5f);
        }

        private void setTotalDetections(View view, int totalDetections) {
            TextView textView = view.findViewById(R.id.totalDetections);
            String totalDetText = view.getResources().getString(R.string.total_cln_ps);
            // The resource string has a format placeholder, which is filled with the count.
            totalDetText = String.format(totalDetText, totalDetections);
            textView.setText(totalDetText);
        }

        public String exportFileBaseName(Context context, int pagePos) {
            String location = context.getString(pages.get(pagePos).getTitle());
            @SuppressWarnings("DataFlowIssue") long timestamp = detectionAdapter.getDroneDetection(0).getStartEpoch();
            // The US locale keeps ASCII digits in the file name. The time uses the device time
            // zone, and the epoch is in seconds, hence the conversion to milliseconds.
            SimpleDateFormat nameFormat = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss", Locale.US);
            return location + "-" + nameFormat.format(new Date(TimeUnit.SECONDS.toMillis(timestamp)));
        }

        public void exportCsv(int pagePos, OutputStream out) throws IOException {
            // Only pages with an accessor can export; asking for any other page throws.
            TableViewAccessor viewAccessor = pages.get(pagePos).accessor;
            if (viewAccessor == null)
                throw new IllegalStateException("page " + pagePos + " has no exportable table");
            out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            // Fields are separated with semicolons.
            new CsvStatExporter(";").export(viewAccessor.getTableView(), out);
        }

        public void setDetections(List<DroneDetection> detections) {
            detectionConsumers.forEach(d -> d.setDetections(detections));
        }

        public void addDetections(List<DroneDetection> detections) {
            detectionConsumers.forEach(d -> d.addDetections(detections));
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is the page's layout resource id, so it is inflated directly.
            View v1 = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ViewHolder(v1);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Each page supplies its own binding logic.
            pages.get(position).binder.accept(holder, position);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        @Override
        public int getItemViewType(int position) {
            return pages.get(position).getLayout();
        }

        public int getTitle(int pos) {
            return pages.get(pos).getTitle();
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        /**
         * Immutable description of one pager page; sink and accessor may be null for a page that
         * neither consumes detections nor exports.
         */
        private static final class Page {
            private final int titleResId;
            private final int layoutResId;
            private final DetectionConsumer sink;
            private final TableViewAccessor accessor;
            private final BiConsumer<ViewHolder, Integer> binder;

            Page(int titleResId, int layoutResId, DetectionConsumer sink, TableViewAccessor accessor, BiConsumer<ViewHolder, Integer> binder) {
                this.titleResId = titleResId;
                this.layoutResId = layoutResId;
                this.sink = sink;
                this.accessor = accessor;
                this.binder = binder;
            }

            int getTitle() {
                return titleResId;
            }

            int getLayout() {
                return layoutResId;
            }
        }
    }

    /**
     * Each share call replaces the stored array, and the result callback deletes whichever files
     * are stored when the chooser returns.
     */
    private static class FileShareMediator {

        File[] files;
        Fragment fragment;
        /**
         * Chooser title for several files: a localized label followed by ": 3" for three files, or
         * empty when nothing is stored.
         */
        Supplier<String> multipleFileTitleSupplier = () -> {
            return files == null || files.length == 0 ? "" :
                    MainActivity.get().getString(R.string.feedback_attachments) + ": " + files.length;
        };
        Supplier<String> singleFileTitleSupplier = () -> {
            return files == null || files.length == 0 ? "" : files[0].getName();
        };
        ActivityResultLauncher<Intent> shareLauncher;

        public FileShareMediator(Fragment fragment) {
            this.fragment = fragment;
            // Shared files are removed once the chooser returns
            this.shareLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (files != null)
                    for (File file : files) {
                        if (file.exists())
                            Log.d("UAV24.FileShare", "File [" + file.getName() + "] deleted via launcher: " + file.delete());
                    }
            });
        }

        void share(File... files) {
            // An empty call does nothing and keeps the previously stored files.
            if (files.length == 0) return;
            this.files = files;
            // One file goes in a single stream extra; several go in a list extra, with null
            // entries skipped.
            Intent intent = files.length == 1 ? new Intent(Intent.ACTION_SEND) : new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            if (files.length == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, getFileUriWithFileProvider(files[0]));
            } else {
                ArrayList<Uri> uris = new ArrayList<>();
                for (File f : files) {
                    if (f == null) continue;
                    uris.add(getFileUriWithFileProvider(f));
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            // Grants the receiving app read access to the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareLauncher.launch(Intent.createChooser(intent, files.length == 1 ? singleFileTitleSupplier.get() : multipleFileTitleSupplier.get()));
        }

        private Uri getFileUriWithFileProvider(File file) {
            // The authority is the package name plus ".provider" and has to match the FileProvider
            // declared for the app.
            return FileProvider.getUriForFile(MainActivity.get(), MainActivity.get().getPackageName() + ".provider", file);
        }

    }

    /**
     * Builds the detection table formatter with four columns, each derived from a detection by one
     * of the label methods.
     */
    private static class DroneDetectionLogViewHelper {
        private final Context context;
        private final SimpleDateFormat durationSecFmt;
        private final SimpleDateFormat durationMinSecFmt;
        private final SimpleDateFormat startTimeFmt;
        private final TableFormatter<List<DroneDetection>> formatter;

        public DroneDetectionLogViewHelper(Context context) {
            this.context = context;
            final String secondPattern = "ss" + context.getString(R.string.s_pnt);
            final String minutePattern = "mm" + context.getString(R.string.m_pnt);
            final String hourPattern = "HH" + context.getString(R.string.h_pnt);
            // Duration formats use UTC so a millisecond count renders as elapsed time with no zone
            // offset; the start time format keeps the default zone to show local clock time.
            this.durationSecFmt = utc(new SimpleDateFormat(secondPattern, Locale.getDefault()));
            this.durationMinSecFmt = utc(new SimpleDateFormat(minutePattern + " " + secondPattern, Locale.getDefault()));
            this.startTimeFmt = new SimpleDateFormat(hourPattern + " " + minutePattern + " " + secondPattern, Locale.getDefault());

            List<DetectionsFormatter.Column> columns = List.of(
                    column(R.string.drone_type, this::sigTypeLabel),
                    column(R.string.frequency, this::freqLabel),
                    column(R.string.start_time, this::startTimeLabel),
                    column(R.string.time_detection, this::durationLabel)
            );

            formatter = new DetectionsFormatter(columns);
        }

        private static SimpleDateFormat utc(SimpleDateFormat format) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        public TableFormatter<List<DroneDetection>> getFormatter() {
            return formatter;
        }

        private String formattedDetDuration(long detDurationSec) {
            // Below a minute only seconds are shown. From an hour up, hours are prepended because
            // the minute field wraps at 60: for 3725 seconds the minute format yields 02 and 05,
            // and the result is 01 with the hour suffix, then that text.
            SimpleDateFormat fmt = detDurationSec < 60 ? durationSecFmt : durationMinSecFmt;
            String formatted = fmt.format(detDurationSec * 1000);
            if (detDurationSec < 3600) return formatted;
            return String.format(Locale.getDefault(), "%02d", detDurationSec / 3600) + context.getString(R.string.h_pnt) + " " + formatted;
        }

        private Long detectionDuration(DroneDetection det) {
            // Seconds between the start and end epochs.
            return det.getEndEpoch() - det.getStartEpoch();
        }

        private String formattedDetStartEpoch(long startEpochSec) {
            // Epoch seconds are converted to milliseconds for SimpleDateFormat.
            return startTimeFmt.format(startEpochSec * 1000);
        }

        public String sigTypeLabel(DroneDetection det) {
            return SigTypeLabels.getLocalized(det.getSigType(), context);
        }

        public String freqLabel(DroneDetection det) {
            // Frequency rounded to whole MHz.
            return String.format(Locale.getDefault(), "%.0f", det.getFreqMHz());
        }

        public String startTimeLabel(DroneDetection det) {
            return formattedDetStartEpoch(det.getStartEpoch());
        }

        public String durationLabel(DroneDetection det) {
            return formattedDetDuration(detectionDuration(det));
        }

        private DetectionsFormatter.Column column(int nameRes, Function<DroneDetection, String> valueExtr) {
            return DetectionsFormatter.Column.of(context.getString(nameRes), valueExtr);
        }

    }

    /**
     * Chooses the stat table columns from the signal types present in a table, and labels them.
     */
    private static class StatTableLogViewHelper {
        /**
         * When more columns than this are requested, counting the ALL column, short type labels
         * are used.
         */
        private static final int FULL_NAME_COUNT_THRESHOLD = 4;
        private final Context context;


        public StatTableLogViewHelper(Context context) {
            this.context = context;
        }

        public String labelFor(SigType type) {
            return SigTypeLabels.getLocalized(type, context);
        }

        public String shortLabelFor(SigType type) {
            return SigTypeLabels.getShortLocalized(type, context);
        }

        public <X> List<SigType> typesFor(StatTable<X> table) {
            Objects.requireNonNull(table);
            // No types gives no columns; one type gives that column alone, with no total; more
            // types are sorted by ascending priority and followed by an ALL total column.
            if (table.types() == null || table.types().isEmpty())
                return Collections.emptyList();

            if (table.types().size() == 1) {
                SigType singleType = table.types().iterator().next();
                return List.of(singleType);
            }

            return Stream.concat(
                    table.types().stream().sorted(Comparator.comparingInt(SigType::getPriority)),
                    Stream.of(SigType.ALL)
            ).collect(Collectors.toList());
        }

        public <X> List<StatTableFormatter.StatColumn<X>> columns(
                List<SigType> types,
                Function<SigType, String> label,
                Function<X, String> formatter
        ) {
            // The ALL entry becomes an aggregate column that holds table.totalFor(range); every
            // other type reads its own cell.
            return types.stream().map(type -> {
                String columnName = label.apply(type);
                return type == SigType.ALL
                        ? StatTableFormatter.StatColumn.<X>aggregate(columnName, (table, range) -> {
                    return formatter.apply(table.totalFor(range));
                })
                        : StatTableFormatter.StatColumn.ofSigType(type, columnName, formatter);
            }).collect(Collectors.toList());
        }

        public List<StatTableFormatter.StatColumn<Long>> columns(List<SigType> types) {
            return columns(types, type -> {
                // The threshold counts the whole list, ALL included: four types plus ALL make
                // five, which exceeds four, so short labels are used. Missing values render as 0.
                return types.size() > FULL_NAME_COUNT_THRESHOLD ? shortLabelFor(type) : labelFor(type);
            }, val -> val == null ? "0" : String.valueOf(val));
        }

    }
}
