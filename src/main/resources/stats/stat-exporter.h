#ifndef STATEXPORTER_H
#define STATEXPORTER_H

#include <ostream>

#include "uavconfdetpojo/stats/table-formatter.h"

// Writes a table view to a stream ("export" is a C++ keyword, hence exportTo).
class StatExporter {
public:
    virtual ~StatExporter() = default;
    virtual void exportTo(const TableView& tableView, std::ostream& outputStream) const = 0;
};

#endif
