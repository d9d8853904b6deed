package ru.ixsatia.uavconfdetpojo.stats;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import ru.ixsatia.uavconfdetpojo.SigType;

/**
 * <p>Builder-oriented {@link TableFormatter} for {@link StatTable}.</p>
 *
 * <p>Use {@link #builder()} to configure the formatter. {@link #bind(StatTable)} returns a
 * {@link TableView} whose row and column order are computed from the given table.</p>
 *
 * @param <T> value type of the underlying {@link StatTable}
 * @see StatTable#get(StatRange, SigType)
 */
public final class StatTableFormatter<T> implements TableFormatter<StatTable<T>> {

    private final Function<StatRange, String> rangeFormatter;
    private final Function<StatTable<T>, List<StatRange>> rangeOrder;
    private final Function<StatTable<T>, List<StatColumn<T>>> columnOrder;

    private StatTableFormatter(Builder<T> builder) {
        this.rangeFormatter = builder.rangeFormatter;
        this.rangeOrder = builder.rangeOrder;
        this.columnOrder = builder.columnOrder;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    @Override
    public TableView bind(@NotNull StatTable<T> data) {
        Objects.requireNonNull(data, "data must not be null");
        // Orders are evaluated for this table now. Ranges added to the table later do not appear
        // in the view, while cells read the table's current values.
        return new StatTableView(data, rangeOrder.apply(data), columnOrder.apply(data));
    }

    /**
     * This is a non-static inner class so it can reach the enclosing formatter's rangeFormatter.
     */
    private final class StatTableView implements TableView {

        private final StatTable<T> data;
        private final List<StatRange> rangeOrder;
        private final List<StatColumn<T>> columnOrder;
        private final String[] headerLabels;
        private final String[] rowLabels;

        StatTableView(StatTable<T> data, List<StatRange> rangeOrder, List<StatColumn<T>> columnOrder) {
            this.data = data;
            // List.copyOf fixes the order against later changes to the supplied lists and throws
            // on null elements.
            this.rangeOrder = List.copyOf(rangeOrder);
            this.columnOrder = List.copyOf(columnOrder);
            this.headerLabels = this.columnOrder.stream()
                    .map(StatColumn::label)
                    .toArray(String[]::new);
            // Row labels are computed once with rangeFormatter and may be null, as
            // DefaultStatRange.Formatter returns for a null range.
            this.rowLabels = this.rangeOrder.stream()
                    .map(rangeFormatter)
                    .toArray(String[]::new);
        }

        @Override
        public String @NotNull [] headers() {
            // Returns a clone so callers cannot alter the labels the view uses.
            return headerLabels.clone();
        }

        @Override
        public String @NotNull [] rows() {
            return rowLabels.clone();
        }

        @Override
        public String cell(int row, int col) {
            // row indexes rangeOrder and col indexes columnOrder. An index outside either list
            // throws IndexOutOfBoundsException from List.get.
            return columnOrder.get(col).valueAt(data, rangeOrder.get(row));
        }
    }

    /**
     * <p>Builder for {@link StatTableFormatter}.</p>
     *
     * <p>Order is computed in {@link StatTableFormatter#bind(StatTable)} from the given table instance.</p>
     */
    public static final class Builder<T> {

        private Function<StatRange, String> rangeFormatter;

        /** Row order, evaluated per table at bind time. */
        private Function<StatTable<T>, List<StatRange>> rangeOrder;

        /** Column order, evaluated per table at bind time. */
        private Function<StatTable<T>, List<StatColumn<T>>> columnOrder;

        private Builder() {
        }

        public Builder<T> rangeFormatter(@NotNull Function<StatRange, String> rangeFormatter) {
            this.rangeFormatter = Objects.requireNonNull(rangeFormatter, "rangeFormatter must not be null");
            return this;
        }

        /**
         * Sets the row order as a function of the table. Bound per-table at
         * {@link StatTableFormatter#bind(StatTable)} time.
         *
         * @param rangeOrder function from the table to the ordered list of row ranges
         */
        public Builder<T> rangeOrder(@NotNull Function<StatTable<T>, List<StatRange>> rangeOrder) {
            this.rangeOrder = Objects.requireNonNull(rangeOrder, "rangeOrder must not be null");
            return this;
        }

        public Builder<T> columnOrder(@NotNull Function<StatTable<T>, List<StatColumn<T>>> columnOrder) {
            this.columnOrder = Objects.requireNonNull(columnOrder, "columnOrder must not be null");
            return this;
        }

        public Builder<T> columns(@NotNull List<StatColumn<T>> fixed) {
            Objects.requireNonNull(fixed, "fixed must not be null");
            // The list is copied once, so every bound table gets the same columns regardless of
            // later changes to the argument.
            var copy = List.copyOf(fixed);
            // This replaces any earlier column order: whichever of columns and columnOrder is
            // called last wins.
            return columnOrder(table -> copy);
        }

        public StatTableFormatter<T> build() {
            // All three settings are required, and a missing one throws here rather than at bind.
            if (rangeFormatter == null) {
                throw new IllegalStateException("rangeFormatter is required");
            }
            if (rangeOrder == null) {
                throw new IllegalStateException("rangeOrder is required");
            }
            if (columnOrder == null) {
                throw new IllegalStateException("columnOrder is required");
            }
            return new StatTableFormatter<>(this);
        }

    }

    /**
     * Column of the formatted table: its header and how a cell is extracted from a {@link StatTable}.
     *
     * @param <T> value type of the underlying {@link StatTable}
     */
    public interface StatColumn<T> {

        /**
         * Column tied to a single {@link SigType}: {@link #valueAt(StatTable, StatRange)} applies
         * {@code valueFormatter} to {@code table.get(range, type)}, which may be null.
         *
         * @param type           the signal type to read from the table
         * @param label          non-null column header
         * @param valueFormatter non-null formatter for cell values
         */
        static <T> @NotNull StatColumn<T> ofSigType(@NotNull SigType type,
                                                    @NotNull String label,
                                                    @NotNull Function<T, String> valueFormatter) {
            Objects.requireNonNull(type, "type must not be null");
            Objects.requireNonNull(label, "label must not be null");
            Objects.requireNonNull(valueFormatter, "valueFormatter must not be null");
            return new StatColumn<>() {
                @Override
                public @NotNull String label() {
                    return label;
                }

                @Override
                public @NotNull String valueAt(@NotNull StatTable<T> table, @NotNull StatRange range) {
                    // This is null when the table holds no value for this range and type, so
                    // valueFormatter must accept null.
                    T value = table.get(range, type);
                    return valueFormatter.apply(value);
                }
            };
        }

        /**
         * @param label   non-null column header
         * @param compute non-null function that computes the cell for a table row (e.g. a total via
         *                {@link StatTable#totalFor(StatRange)})
         */
        static <T> @NotNull StatColumn<T> aggregate(@NotNull String label,
                                                    @NotNull BiFunction<StatTable<T>, StatRange, String> compute) {
            Objects.requireNonNull(label, "label must not be null");
            Objects.requireNonNull(compute, "compute must not be null");
            return new StatColumn<>() {
                @Override
                public @NotNull String label() {
                    return label;
                }

                @Override
                public @NotNull String valueAt(@NotNull StatTable<T> table, @NotNull StatRange range) {
                    // compute receives the table being formatted, so it can read totals such as
                    // totalFor(range).
                    return compute.apply(table, range);
                }
            };
        }

        /**
         * @return column header for this column
         */
        @NotNull String label();

        /**
         * @return cell text for {@code range} in {@code table}
         */
        @NotNull String valueAt(@NotNull StatTable<T> table, @NotNull StatRange range);
    }

}
