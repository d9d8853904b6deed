/*
 * Shows drone detections as a table of rows, with a range cell first, then one weighted cell per
 * column spec. Detections arrive through setDetections or addDetections; replaceWith keeps the
 * list sorted by start epoch and rebinds the formatter, so the table view and the list stay in the
 * same row order. onCreateViewHolder builds a row from the same weights that bindHeader uses for
 * the header, so header and body columns line up. Clicks are reported by adapter position to an
 * optional listener that can be replaced at any time.
 */
package ru.ixsatia.uavconfdetector.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetector.DetectionConsumer;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.stats.TableFormatter;

public class LogDetectionAdapter extends TableViewAdapter<LogDetectionAdapter.ViewHolder>
        implements DetectionConsumer {

    /**
     * Keeps header cells in step with this adapter's weights and formatter headers.
     */
    private final HeaderBinder headerBinder = new HeaderBinder();
    /**
     * Copied at construction and never changed, so onCreateViewHolder, onBindViewHolder and the
     * header always agree on the column count.
     */
    private final List<ColumnSpec<List<DroneDetection>>> columnSpecs;
    /**
     * The layout weight of the range column, shared by the row cell and the header cell; the
     * constructor rejects zero or negative values.
     */
    private final float rangeWeight;
    private final TableFormatter<List<DroneDetection>> formatter;
    /**
     * Replaced, never edited in place, by replaceWith; getItemCount and the decorators read it, so
     * it must match the rows of the current table view.
     */
    private List<DroneDetection> detections;
    private OnItemClickListener listener;

    public LogDetectionAdapter(List<DroneDetection> detections,
                               TableFormatter<List<DroneDetection>> formatter,
                               List<ColumnSpec<List<DroneDetection>>> columnSpecs,
                               float rangeWeight,
                               OnItemClickListener listener) {
        // The initial list is bound as given, without the start-epoch sort that replaceWith
        // applies.
        super(formatter.bind(detections));
        if (rangeWeight <= 0) throw new IllegalArgumentException("rangeWeight must be > 0");
        this.detections = Objects.requireNonNull(detections, "detections must be not null");
        this.formatter = Objects.requireNonNull(formatter, "formatter must be not null");
        this.columnSpecs = List.copyOf(Objects.requireNonNull(columnSpecs, "columnSpecs must be not null"));
        this.rangeWeight = rangeWeight;
        this.listener = listener;
    }

    public LogDetectionAdapter(TableFormatter<List<DroneDetection>> formatter,
                               List<ColumnSpec<List<DroneDetection>>> columnSpecs,
                               float rangeWeight) {
        this(new ArrayList<>(), formatter, columnSpecs, rangeWeight, null);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public List<DroneDetection> getDetections() {
        return detections;
    }

    /**
     * Checks the bounds itself so a bad index fails with a message naming both the index and the
     * current size.
     */
    public DroneDetection getDroneDetection(int index) {
        if (index < 0 || index >= detections.size()) {
            throw new IndexOutOfBoundsException(
                    "Index " + index + " out of bounds for size " + detections.size());
        }
        return detections.get(index);
    }

    /**
     * Rebuilds the header row from scratch, so it can be called again after the data changes
     * without adding duplicate header cells.
     */
    public void bindHeader(View root) {
        headerBinder.bind(root);
    }

    @Override
    public void setDetections(List<DroneDetection> detections) {
        replaceWith(detections);
    }

    @Override
    public void addDetections(List<DroneDetection> delta) {
        Objects.requireNonNull(delta, "delta must not be null");
        List<DroneDetection> merged = new ArrayList<>(detections.size() + delta.size());
        merged.addAll(detections);
        merged.addAll(delta);
        replaceWith(merged);
    }

    /**
     * The stream sort is stable, so entries with equal start epochs keep their earlier order, with
     * existing entries ahead of delta entries. The result is a new list, so later changes to the
     * caller's list do not reach the adapter.
     */
    private void replaceWith(List<DroneDetection> newDetections) {
        Objects.requireNonNull(newDetections, "detections must not be null");
        this.detections = newDetections.stream()
                .sorted(Comparator.comparingLong(DroneDetection::getStartEpoch))
                .collect(Collectors.toList());
        setTableView(formatter.bind(this.detections));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.log_detection_item, parent, false);
        LinearLayout row = root.findViewById(R.id.logDetectionRow);
        TextView range = (TextView) inflater.inflate(R.layout.log_detection_range_cell, row, false);
        applyWeight(range, rangeWeight);
        row.addView(range);
        TextView[] cells = new TextView[columnSpecs.size()];
        for (int i = 0; i < columnSpecs.size(); i++) {
            TextView c = (TextView) inflater.inflate(R.layout.log_detection_cell, row, false);
            applyWeight(c, columnSpecs.get(i).weight());
            row.addView(c);
            cells[i] = c;
        }
        return new ViewHolder(root, range, cells);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The row label comes from the table view's rows() for this position.
        holder.range.setText(getTableView().rows()[position]);
        for (int i = 0; i < columnSpecs.size(); i++) {
            TextView cell = holder.cells[i];
            cell.setText(getTableView().cell(position, i));
            CellDecorator<List<DroneDetection>> d = columnSpecs.get(i).decorator();
            // A decorator gets the whole detection list plus the row index, so it can style a cell
            // from any field of that row's detection.
            if (d != null) d.decorate(cell, detections, position);
        }
        // The position is read when the click happens, not captured at bind time, because sorting
        // or merging can move a row after it was bound.
        holder.itemView.setOnClickListener(v -> fireClick(holder.getBindingAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> fireLongClick(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return detections.size();
    }

    /**
     * Only the header binder calls this, so a formatter whose headers do not match the column
     * specs is reported when the header is bound.
     */
    private void ensureColumnCount(int formatterColumns) {
        if (formatterColumns != columnSpecs.size()) {
            throw new IllegalStateException("Formatter declares " + formatterColumns
                    + " columns, but " + columnSpecs.size() + " column specs were provided");
        }
    }

    /**
     * Width 0 with a weight makes LinearLayout split the row width by weight. For example, a range
     * weight of 2 and two columns of weight 1 give the range cell half the row. Views without
     * LinearLayout params get new ones with WRAP_CONTENT height.
     */
    private static void applyWeight(@NonNull View v, float weight) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.weight = weight;
            llp.width = 0;
            v.setLayoutParams(llp);
        } else {
            v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        }
    }

    private void fireClick(int pos) {
        // The field is read once, so the null check and the call use the same listener even if it
        // is replaced in between.
        OnItemClickListener l = listener;
        if (l != null && pos != RecyclerView.NO_POSITION) l.onItemClick(pos);
    }

    /**
     * Returns true only when a listener took the long press, which marks the event as consumed;
     * otherwise it returns false.
     */
    private boolean fireLongClick(int pos) {
        OnItemClickListener l = listener;
        if (l != null && pos != RecyclerView.NO_POSITION) {
            l.onItemLongClick(pos);
            return true;
        }
        return false;
    }

    /**
     * Lets a column style its cell after the text is set, for example with colours derived from
     * the row's value.
     */
    public interface CellDecorator<V> {
        void decorate(@NonNull TextView cell, @NonNull V value, int rowIndex);
    }

    public interface OnItemClickListener {
        void onItemClick(int index);

        void onItemLongClick(int index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView range;
        final TextView[] cells;

        public ViewHolder(@NonNull View itemView, TextView range, TextView[] cells) {
            super(itemView);
            this.range = range;
            this.cells = cells;
        }
    }

    /**
     * Describes one data column: its layout weight, which must be above 0, and an optional
     * decorator. The factory that takes a decorator rejects null, so the only way to get no
     * decorator is of(weight).
     */
    public static final class ColumnSpec<V> {
        private final float weight;
        private final CellDecorator<V> decorator;

        private ColumnSpec(float weight, CellDecorator<V> decorator) {
            if (weight <= 0) throw new IllegalArgumentException("weight must be > 0");
            this.weight = weight;
            this.decorator = decorator;
        }

        public static <V> ColumnSpec<V> of(float weight) {
            return new ColumnSpec<>(weight, null);
        }

        public static <V> ColumnSpec<V> of(float weight, CellDecorator<V> decorator) {
            return new ColumnSpec<>(weight, Objects.requireNonNull(decorator));
        }

        float weight() {
            return weight;
        }

        CellDecorator<V> decorator() {
            return decorator;
        }
    }

    private class HeaderBinder {
        void bind(View root) {
            // The range header view is taken out of the row by removeAllViews and then put back
            // first, so it stays at the left and all older header cells are dropped.
            LinearLayout row = root.findViewById(R.id.logDetectionHeaderRow);
            TextView range = row.findViewById(R.id.logDetectionRangeHeader);
            row.removeAllViews();

            applyWeight(range, rangeWeight);
            row.addView(range);

            LayoutInflater inflater = LayoutInflater.from(root.getContext());

            String[] headers = getTableView().headers();
            ensureColumnCount(headers.length);
            for (int i = 0; i < headers.length; i++) {
                TextView h = (TextView) inflater.inflate(R.layout.log_detection_header_cell, row, false);
                h.setText(headers[i]);
                applyWeight(h, columnSpecs.get(i).weight());
                row.addView(h);
            }
        }
    }
}
