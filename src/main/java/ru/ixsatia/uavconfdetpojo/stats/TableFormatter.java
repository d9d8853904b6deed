package ru.ixsatia.uavconfdetpojo.stats;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Contract for textual rendering of {@code V}. Exporters and other consumers work with
 * {@link TableView} via {@link #bind(Object)} and stay independent of
 * concrete grid shapes.</p>
 *
 * @param <V> the container type of the underlying data (e.g. {@link ru.ixsatia.uavconfdetpojo.stats.StatTable})
 */
public interface TableFormatter<V> {

    /**
     * <p>A two-dimensional text view of {@code V}: header row labels for columns, a label for
     * every row in order, and a cell at each {@code (row, column)} coordinate.</p>
     *
     * <p>Row and column order and labels are fixed by {@link TableFormatter#bind(Object)}
     * and must match the coordinates passed to {@link #cell(int, int)}.</p>
     */
    interface TableView {

        /**
         * One label per column; its length is the column count used with cell.
         */
        String @NotNull [] headers();

        /**
         * One label per row; its length bounds the row index passed to cell.
         */
        String @NotNull [] rows();

        /**
         * row and col are zero-based indexes matching rows() and headers().
         */
        String cell(int row, int col);

    }

    /**
     * <p>Binds a {@link TableView} to {@code data} for rendering or export.</p>
     *
     * @param data container to format; must not be null
     */
    TableView bind(@NotNull V data);

}
