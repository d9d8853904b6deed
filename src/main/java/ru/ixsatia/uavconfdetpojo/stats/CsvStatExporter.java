/*
 * Writes a TableView to a byte stream as UTF-8 delimited text. The output starts with a header
 * line, then has one line per row holding the row label and each cell in column order. The line
 * separator is written before each row, so the output never ends with one. The stream is flushed
 * but left open, so the caller still owns it.
 */
package ru.ixsatia.uavconfdetpojo.stats;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CsvStatExporter implements StatExporter {

    private final String delimiter;
    private final String lineSeparator;

    public CsvStatExporter() {
        this(",");
    }

    public CsvStatExporter(@NotNull String delimiter) {
        this(delimiter, "\n");
    }

    public CsvStatExporter(@NotNull String delimiter, @NotNull String lineSeparator) {
        this.delimiter = delimiter;
        this.lineSeparator = lineSeparator;
    }

    @Override
    public void export(TableFormatter.@NotNull TableView tableView, @NotNull OutputStream outputStream)
            throws IOException {
        Objects.requireNonNull(tableView, "tableView must be not null");
        var writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        var headers = tableView.headers();
        if (headers.length > 0) {
            // The leading delimiter leaves an empty corner cell, so header names line up with the
            // cells that follow each row label. With no headers, nothing is written here, but
            // every row still begins with the line separator.
            writer.write(delimiter);
            writer.write(String.join(delimiter, headers));
        }
        var rows = tableView.rows();
        for (int row = 0; row < rows.length; row++) {
            writer.write(lineSeparator);
            writer.write(rows[row]);
            for (int col = 0; col < headers.length; col++) {
                writer.write(delimiter);
                // String.valueOf turns a null cell into the text "null".
                writer.write(String.valueOf(tableView.cell(row, col)));
            }
        }
        // The BufferedWriter is flushed and not closed, so buffered text reaches the stream while
        // the caller's stream stays open.
        writer.flush();
    }
}
