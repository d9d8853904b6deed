#ifndef CSVSTATEXPORTER_H
#define CSVSTATEXPORTER_H

#include "uavconfdetpojo/stats/stat-exporter.h"

class CsvStatExporter : public StatExporter {
public:
    explicit CsvStatExporter(std::string delimiter = ",", std::string lineSeparator = "\n")
        : delimiter(delimiter), lineSeparator(lineSeparator) {}

    // A header line with an empty top-left cell, then a line per row; no trailing line break. The
    // stream is flushed and left open.
    void exportTo(const TableView& tableView, std::ostream& outputStream) const override {
        auto headers = tableView.headers();
        auto rows = tableView.rows();
        for (auto& h : headers) outputStream << delimiter << h;
        for (size_t row = 0; row < rows.size(); row++) {
            outputStream << lineSeparator << rows[row];
            for (size_t col = 0; col < headers.size(); col++) outputStream << delimiter << tableView.cell(row, col);
        }
        outputStream.flush();
    }

private:
    std::string delimiter;
    std::string lineSeparator;
};

#endif
