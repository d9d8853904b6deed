package ru.ixsatia.uavconfdetpojo.stats;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a formatted table to a stream. The stream stays open.
 */
public interface StatExporter {
    void export(TableFormatter.TableView tableView, OutputStream outputStream) throws IOException;
}
