/*
 * Shows a statistics table built from drone detections. Each incoming detection is fed to the
 * StatTable, and the formatter then turns the table into the table view that rows, cells and
 * headers are read from. setDetections rebuilds the table from an empty state, while addDetections
 * adds to what it already holds. The number of columns comes from the formatter's headers, so each
 * row grows or shrinks its cells at bind time.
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
import java.util.List;
import java.util.Objects;

import ru.ixsatia.uavconfdetector.DetectionConsumer;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.stats.StatTable;
import ru.ixsatia.uavconfdetpojo.stats.TableFormatter;

public class LogStatAdapter<T> extends TableViewAdapter<LogStatAdapter.ViewHolder> implements DetectionConsumer {

    /**
     * Owned by this adapter and changed in place; every update is followed by a fresh formatter
     * bind.
     */
    private final StatTable<T> table;
    private final TableFormatter<StatTable<T>> formatter;
    private final LogStatHeaderBinder headerBinder = new LogStatHeaderBinder();

    public LogStatAdapter(StatTable<T> table, TableFormatter<StatTable<T>> formatter) {
        super(formatter.bind(table));
        this.table = Objects.requireNonNull(table, "table must not be null");
        this.formatter = Objects.requireNonNull(formatter, "formatter must not be null");
    }

    @Override
    public void setDetections(List<DroneDetection> detections) {
        Objects.requireNonNull(detections, "detections must not be null");
        // Reset first so the given list fully replaces earlier data instead of being added to it.
        table.reset();
        detections.forEach(table);
        setTableView(formatter.bind(table));
    }

    @Override
    public void addDetections(List<DroneDetection> detections) {
        Objects.requireNonNull(detections, "detections must not be null");
        // Unlike setDetections, this does not reset, so repeated calls keep adding to the table.
        detections.forEach(table);
        setTableView(formatter.bind(table));
    }

    public void bindHeader(View root) {
        headerBinder.bind(root);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.log_stat_item, parent, false);
        LinearLayout row = root.findViewById(R.id.logStatRow);
        return new ViewHolder(root, row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TableFormatter.TableView view = getTableView();
        holder.range.setText(view.rows()[position]);
        // The column count comes from the headers, not a fixed value, because it can differ
        // between binds.
        int cols = view.headers().length;
        holder.ensureCells(cols);
        for (int c = 0; c < cols; c++) {
            holder.cells.get(c).setText(view.cell(position, c));
        }
    }

    @Override
    public int getItemCount() {
        // Counts the rows of the current table view, so the item count follows the formatter, not
        // the number of detections.
        return getTableView().rows().length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final List<TextView> cells = new ArrayList<>();
        private final LinearLayout row;
        private final LayoutInflater inflater;
        private final TextView range;

        ViewHolder(@NonNull View itemView, LinearLayout row) {
            super(itemView);
            this.row = row;
            this.range = itemView.findViewById(R.id.logStatRangeName);
            this.inflater = LayoutInflater.from(itemView.getContext());
        }

        /**
         * Adds / removes cell TextViews so that exactly {@code count} remain in the row.
         */
        void ensureCells(int count) {
            // New cells go at the end and extra cells are removed from the end. For example, five
            // cells with a count of 3 removes indices 4 and 3, keeping the first three in column
            // order.
            while (cells.size() < count) {
                TextView c = (TextView) inflater.inflate(R.layout.log_stat_cell, row, false);
                row.addView(c);
                cells.add(c);
            }
            for (int i = cells.size() - 1; i >= count; i--) {
                row.removeView(cells.remove(i));
            }
        }
    }

    private final class LogStatHeaderBinder {
        void bind(View root) {
            LinearLayout row = root.findViewById(R.id.logStatHeaderRow);
            View range = row.findViewById(R.id.logStatRangeHeader);
            // The range header is detached with the rest and added back first, so rebinding does
            // not stack old header cells.
            row.removeAllViews();
            row.addView(range);

            LayoutInflater inflater = LayoutInflater.from(root.getContext());
            for (String header : getTableView().headers()) {
                TextView h = (TextView) inflater.inflate(R.layout.log_stat_header_cell, row, false);
                h.setText(header);
                row.addView(h);
            }
        }
    }
}
