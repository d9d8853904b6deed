/*
 * Shows a map of EwTarget entries to SigType lists as a table in a settings screen, with one row
 * per target, sorted by minimum frequency. The columns are a frequency-range column, one +/-
 * column per signal type given at construction, and three numeric columns. The column list is
 * fixed in the constructor. The views are built when the preference is bound to a view, and after
 * that each setValue posts a full rebuild onto that table's message queue. Before the first bind,
 * setValue only stores the map, which the bind then draws. Every cell's look comes from the
 * current CellDecorator, which gets the cell's text and background colour.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.EwTarget;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;

public class EwPrefTable extends Preference {

    /**
     * Text and background colour of one cell, fixed when the CellView is created; decorators read
     * the colour from here.
     */
    public interface CellView {
        public String getViewName();

        public int getBackgroundColor();

    }

    /**
     * Styles a freshly built cell TextView, usually by giving it a background; it runs after the
     * text and gravity are set.
     */
    public interface CellDecorator {
        public void decorate(TextView cell, CellView view);
    }

    /**
     * Leaves cells with the TextView's default background.
     */
    public final static CellDecorator NONE = (c, v) -> {};

    /**
     * Loads the drawable anew for each cell and mutates it, so tinting one cell with its own
     * colour does not change other drawables loaded from the same resource. If the resource yields
     * null, the cell keeps its default background.
     */
    public static CellDecorator tintedBorderDrawable(int resId, PorterDuff.Mode mode) {
        return (tv, cv) -> {
            Drawable drawable = AppCompatResources.getDrawable(tv.getContext(), resId);
            if(drawable!=null) {
                drawable = drawable.mutate();
                drawable.setTintMode(mode);
                drawable.setTint(cv.getBackgroundColor());
                tv.setBackground(drawable);
            }
        };
    }

    /**
     * Gives every cell the same fill, stroke and corner radius; the cell's own background colour
     * from CellView is ignored.
     */
    public static CellDecorator strokeAndFill(int strokeColor, int strokeWidth, int fillColor, float cornerRadius) {
        return (tv, cv) -> {
            GradientDrawable gradient = new GradientDrawable();
            gradient.setColor(fillColor);
            gradient.setStroke(strokeWidth, strokeColor);
            gradient.setCornerRadius(cornerRadius);
            tv.setBackground(gradient);
        };
    }

    /**
     * Fixed info columns; nameRes is the string resource shown in the column header.
     */
    static public enum Info {
        RANGE(R.string.diap_pnt), DET_TIME(R.string.time_det_pnt), LEVEL(R.string.level), EW_TIME(R.string.time_ew);

        Info(int nameRes) {
            this.nameRes = nameRes;
        }
        private final int nameRes;
    }

    static public final class ColumnSpec {
        /**
         * Width 0 lets the row split its width by weight alone. With the constructor's weights and
         * two signal types the total is 4+1+1+3+3+3 = 15, so the range column gets 4/15 of the
         * row.
         */
        public static ColumnSpec weighted(int height, float weight) {
            return new ColumnSpec(0, height, weight);
        }

        public static ColumnSpec wrap() {
            return new ColumnSpec(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0);
        }

        public static ColumnSpec matchParent() {
            return new ColumnSpec(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 0);
        }

        private ColumnSpec(int width, int height, float weight) {
            this.width = width;
            this.height = height;
            this.weight = weight;
        }

        public static ColumnSpec fixed(int width, int height) {
            return new ColumnSpec(width, height, 0);
        }

        private final int width;
        private final int height;
        private final float weight;

        /**
         * Returns a new params object on each call, so no two cells share one.
         */
        TableRow.LayoutParams toLayoutParams() {
            TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);
            params.weight = weight;
            return params;
        }

    }

    /**
     * Shared by all instances so each one gets a distinct key within the process: key0, key1 and
     * so on.
     */
    private static final AtomicLong keyGen = new AtomicLong(0L);

    private interface Column {
        CellView header();
        CellView cell(EwTarget target, List<SigType> sigTypes);
        ColumnSpec spec();
    }

    /**
     * The order of this list is the order of cells in the header and in every row.
     */
    private final List<Column> columns;

    /**
     * Builds the columns in display order: range, one per entry of stContainer in list order, then
     * detection time, level and EW time.
     */
    public EwPrefTable(Context context, List<SigType> stContainer) {
        super(context);
        setLayoutResource(R.layout.ew_table);
        setKey("key" + keyGen.getAndIncrement());
        columns = new ArrayList<>();
        columns.add(infoColumn(context, Info.RANGE, this::formatRange, ColumnSpec.weighted(TableRow.LayoutParams.MATCH_PARENT, 4f)));
        for (SigType st : stContainer) {
            columns.add(sigTypeColumn(context, st, ColumnSpec.weighted(TableRow.LayoutParams.MATCH_PARENT, 1f)));
        }
        columns.add(infoColumn(context, Info.DET_TIME, t -> Integer.toString(t.getTimeSecOfDetect()), ColumnSpec.weighted(TableRow.LayoutParams.MATCH_PARENT, 3f)));
        columns.add(infoColumn(context, Info.LEVEL, t -> Integer.toString(t.getLvlOver()), ColumnSpec.weighted(TableRow.LayoutParams.MATCH_PARENT, 3f)));
        columns.add(infoColumn(context, Info.EW_TIME, t -> Integer.toString(t.getTimeout().intValue()), ColumnSpec.weighted(TableRow.LayoutParams.MATCH_PARENT, 3f)));
    }

    /**
     * A null title leaves titleCellView null, so no title row is drawn.
     */
    public EwPrefTable(Context context, List<SigType> stContainer, String title) {
        this(context, stContainer);
        if (title != null) {
            this.titleCellView = staticCellView(title, context.getColor(R.color.ewTable_transp));
        }
    }

    /**
     * Last map passed to setValue; kept so a later bind can draw it.
     */
    private Map<EwTarget, List<SigType>> conf;

    /**
     * True shows the name of the matching frequency mode in the range column; false shows the
     * numeric range.
     */
    private boolean targetByRange = true;

    public void setValue(Map<EwTarget, List<SigType>> conf) {
        this.conf = conf;
        redrawTable(conf);
    }

    public void setValue(Map<EwTarget, List<SigType>> conf, boolean targetByRange) {
        this.conf = conf;
        this.targetByRange = targetByRange;
        redrawTable(conf);
    }

    /**
     * Used only for cells built after the call; the header and title are built when the preference
     * is bound to a new view and keep the decorator in effect at that time.
     */
    public void setCellDecorator(CellDecorator decorator) {
        this.decorator = decorator;
    }

    /**
     * The default decorator tints the cell_border drawable with each cell's colour in ADD mode.
     */
    private CellDecorator decorator = tintedBorderDrawable(R.drawable.cell_border, PorterDuff.Mode.ADD);

    private CellView titleCellView;

    /**
     * The title, header and table views are built at bind and reused by every redraw of that view.
     */
    private TableRow titleRow;

    private TableRow header;

    /**
     * Data rows of the current draw; clearTable empties this list before each rebuild.
     */
    private List<TableRow> rows;

    private TableLayout table;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Only a bind to a new view builds the views; later binds to the same view keep the table,
        // header and title row created here.
        TableLayout boundTable = (TableLayout)holder.findViewById(R.id.empty_table_layout);
        if (this.table == boundTable) return;
        this.table = boundTable;
        if (this.titleCellView != null) {
            this.titleRow = new TableRow(getContext());
            titleRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            TextView tableTitle = generateCell(this.titleCellView, ColumnSpec.weighted(TableRow.LayoutParams.WRAP_CONTENT, 1f));
            // These new params, with a span equal to the column count, replace the ones
            // generateCell set, so the title cell stretches over the whole row.
            TableRow.LayoutParams p = new TableRow.LayoutParams();
            p.span = columns.size();
            tableTitle.setLayoutParams(p);
            titleRow.addView(tableTitle);
        }

        this.header = new TableRow(getContext());
        // These params are also reused by every data row in addRow.
        header.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        columns.forEach(c -> header.addView(generateCell(c.header(), c.spec())));
        this.rows = new ArrayList<>();
        // Removes any child views the bound table already holds before the first draw.
        clearTable();
        redrawTable(this.conf);
    }

    private TextView generateCell(CellView cv, ColumnSpec spec) {
        TextView tv = makeCellView(cv);
        tv.setLayoutParams(spec.toLayoutParams());
        return tv;
    }

    private TextView makeCellView(CellView cv) {
        TextView tv = new TextView(getContext());
        tv.setText(cv.getViewName());
        tv.setGravity(Gravity.CENTER);
        decorator.decorate(tv, cv);
        return tv;
    }

    private void redrawTable(Map<EwTarget, List<SigType>> conf) {
        // Does nothing until bound; the bind draws the stored map itself.
        if (table == null) {
            return;
        }
        // The rebuild is posted to the table's queue, so it runs on the UI thread after the
        // current work, and each setValue call posts its own rebuild.
        table.post(() -> {
            // Removing all children first is required because the title and header rows are the
            // same objects every time, and Android refuses to add a view that still has a parent.
            clearTable();
            if (this.titleRow != null) {
                table.addView(titleRow);
            }
            table.addView(header);
            if (conf != null && !conf.isEmpty()) {
                // Rows are ordered by ascending getFreqMin; a null or empty map leaves only the
                // title and header.
                conf.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getFreqMin())).forEach(e -> addRow(e.getKey(), e.getValue()));
            }
            rows.forEach(table::addView);
        });
    }

    /**
     * Builds one data row with a cell from every column and keeps it in rows; redrawTable adds the
     * rows to the table once all are built.
     */
    private void addRow(EwTarget t, List<SigType> types) {
        TableRow tableRow = new TableRow(getContext());
        tableRow.setLayoutParams(header.getLayoutParams());
        columns.forEach(c -> tableRow.addView(generateCell(c.cell(t, types), c.spec())));
        rows.add(tableRow);
    }

    private void clearTable() {
        table.removeAllViews();
        if (rows != null) {
            rows.clear();
        }
    }

    /**
     * The header shows the info name, and each cell shows value applied to the row's target, all
     * on the transparent table colour.
     */
    private Column infoColumn(Context context, Info info, Function<EwTarget, String> value, ColumnSpec spec) {
        CellView head = staticCellView(context.getString(info.nameRes), context.getColor(R.color.ewTable_transp));
        return new Column() {
            @Override
            public CellView header() {
                return head;
            }

            @Override
            public CellView cell(EwTarget target, List<SigType> sigTypes) {
                return staticCellView(value.apply(target), context.getColor(R.color.ewTable_transp));
            }

            @Override
            public ColumnSpec spec() {
                return spec;
            }
        };
    }

    private Column sigTypeColumn(Context context, SigType st, ColumnSpec spec) {
        // The type's colour at alpha 200 of 255 is used for both the header and the + cells.
        int stColor =  ColorUtils.setAlphaComponent(st.getColor(), 200);
        CellView head = staticCellView(SigTypeLabels.getShortLocalized(st, context), stColor);
        return new Column() {
            @Override
            public CellView header() {
                return head;
            }

            @Override
            public CellView cell(EwTarget target, List<SigType> containedTypes) {
                Log.d("EW", "cell - target: "+target.getSigType()+", row types: "+containedTypes);
                // A cell shows + only when the row's list holds this type and the target's own
                // type is this type or ALL. For example, a target of type A with the list [A, B]
                // gets + under A and - under B. A null list gives -.
                boolean contains = containedTypes!=null && containedTypes.contains(st) && (target.getSigType() == SigType.ALL || target.getSigType() == st);
                return staticCellView(contains ? "+" : "-", contains ?
                        stColor : context.getColor(R.color.ewTable_transp));
            }

            @Override
            public ColumnSpec spec() {
                return spec;
            }
        };
    }

    private static CellView staticCellView(String viewName, int backColor) {
        return new CellView() {
            @Override
            public String getViewName() {
                return viewName;
            }

            @Override
            public int getBackgroundColor() {
                return backColor;
            }
        };
    }


    /**
     * Returns the first MasterFreqMode, in declaration order, whose range holds both the minimum
     * and maximum frequency of the target, or empty if none does.
     */
    private Optional<MasterFreqMode> getMMode(EwTarget f) {
        for (MasterFreqMode mMode : MasterFreqMode.values()) {
            if (mMode.freqInRange(f.getFreqMin()) && mMode.freqInRange(f.getFreqMax()))
                return Optional.of(mMode);
        }
        return Optional.empty();
    }

    /**
     * With targetByRange set, a target that fits no mode shows ---. Otherwise the range is printed
     * with Locale.ROOT, so the format does not depend on the device locale, and rounded to whole
     * numbers: 2400.0 and 2483.5 give 2400-2484.
     */
    private String formatRange(EwTarget f) {
        if (targetByRange) {
            return getMMode(f).map(MasterFreqModeData::getViewName).orElse("---");
        }
        return String.format(Locale.ROOT, "%.0f-%.0f", f.getFreqMin(), f.getFreqMax());
    }

}
