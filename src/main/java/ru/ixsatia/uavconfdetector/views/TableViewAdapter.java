/*
 * A base RecyclerView adapter that holds a non-null TableView. When the TableView is replaced, it
 * redraws every row and then tells an optional listener. Subclasses supply the view holders and
 * the binding.
 */
package ru.ixsatia.uavconfdetector.views;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ru.ixsatia.uavconfdetpojo.stats.TableFormatter;

public abstract class TableViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> implements TableViewAccessor {

    private TableFormatter.TableView tableView;
    private OnChangedListener changedListener;

    public TableViewAdapter(TableFormatter.TableView tableView) {
        Objects.requireNonNull(tableView, "tableView must be not null");
        this.tableView = tableView;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        changedListener = listener;
    }
    @Override
    public TableFormatter.TableView getTableView() {
        return tableView;
    }

    @Override
    public void setTableView(TableFormatter.TableView tableView) {
        // Null is rejected before any state changes. A full notifyDataSetChanged is used because
        // the new table may differ in size and content. The listener runs only after the adapter
        // has been notified.
        this.tableView = Objects.requireNonNull(tableView, "tableView must be not null");
        notifyDataSetChanged();
        if(changedListener != null)changedListener.onChanged();
    }

    public interface OnChangedListener {
        void onChanged();
    }

}
