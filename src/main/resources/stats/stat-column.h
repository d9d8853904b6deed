#ifndef STATCOLUMN_H
#define STATCOLUMN_H

#include "uavconfdetpojo/stats/stat-table.h"

// StatTableFormatter.StatColumn: a column of a formatted StatTable, its header and how a cell is
// read from the table.
template <class T>
class StatColumn {
public:
    virtual ~StatColumn() = default;
    virtual std::string label() const = 0;
    virtual std::string valueAt(const StatTable<T>& table, const StatRange& range) const = 0;
};

#endif
