/*
 * Presents a list of drone detections as a table. bind wraps the list together with the configured
 * columns. Headers are the column labels, rows are labelled 1 to n, and each cell is computed on
 * demand by its column. The list is stored by reference, so later changes show up in cells but not
 * in the row labels fixed at construction.
 */
package ru.ixsatia.uavconfdetector.utils;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.IntStream;

import ru.ixsatia.uavconfdetpojo.DroneDetection;
import ru.ixsatia.uavconfdetpojo.stats.TableFormatter;

/**
 * Форматер обнаружений
 */
public class DetectionsFormatter implements TableFormatter<List<DroneDetection>> {
    private final List<Column> columns;

    public DetectionsFormatter(List<Column> columns) {
        this.columns = columns;
    }

    @Override
    public TableView bind(List<DroneDetection> it) {
        return new DetectionsTableView(it, columns);
    }

    private static class DetectionsTableView implements TableView {
        private final String[] headers;
        private final String[] rows;
        private final List<Column> columns;
        private final List<DroneDetection> detections;

        public DetectionsTableView(List<DroneDetection> detections, List<Column> columns) {
            Objects.requireNonNull(detections, "detections must not be null");
            Objects.requireNonNull(columns, "columns must not be null");
            this.columns = columns;
            this.detections = detections;
            this.headers = columns.stream()
                    .map(Column::label).toArray(String[]::new);
            // Row labels are one-based, so three detections give "1", "2", "3", while cell indices
            // stay zero-based.
            this.rows = IntStream.range(1, detections.size() + 1)
                    .mapToObj(String::valueOf).toArray(String[]::new);
        }

        @Override
        public String[] headers() {
            return headers;
        }

        @Override
        public String[] rows() {
            return rows;
        }

        @Override
        public String cell(int row, int col) {
            // The row index goes in as valueAt's second argument, and String.valueOf turns a null
            // result into "null".
            return String.valueOf(columns.get(col).valueAt(detections, row));
        }
    }

    /** Вычислимая ячейка */
    public interface Column {
        String label();
        String valueAt(List<DroneDetection> detections, int column);
        /**
         * The int passed to valueAt picks the detection from the list, so it acts as a row index.
         */
        static Column of(String label, Function<DroneDetection, String> valueFormatter) {
            return new Column() {
                @Override
                public String label() {
                    return label;
                }

                @Override
                public String valueAt(List<DroneDetection> detections, int column) {
                    return valueFormatter.apply(detections.get(column));
                }
            };
        }
    }
}
