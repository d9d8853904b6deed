#ifndef STATCOLUMNS_H
#define STATCOLUMNS_H

#include "uavconfdetpojo/stats/stat-column.h"

// The static factories of StatTableFormatter.StatColumn.
class StatColumns {
public:
    // The cell is valueFormatter(table.get(range, type)), which may be empty.
    template <class T>
    static std::shared_ptr<StatColumn<T>> ofSigType(SigTypeEnum type, std::string label,
                                                    std::function<std::string(std::optional<T>)> valueFormatter) {
        return aggregate<T>(label, [=](const StatTable<T>& table, const StatRange& range) {
            return valueFormatter(table.get(range, type));
        });
    }

    // The cell is computed from the table and the row's range, e.g. a total via totalFor(range).
    template <class T>
    static std::shared_ptr<StatColumn<T>> aggregate(std::string label,
                                                    std::function<std::string(const StatTable<T>&, const StatRange&)> compute) {
        return std::make_shared<Column<T>>(label, compute);
    }

private:
    template <class T>
    class Column : public StatColumn<T> {
    public:
        Column(std::string name, std::function<std::string(const StatTable<T>&, const StatRange&)> compute)
            : name(name), compute(compute) {}
        std::string label() const override { return name; }
        std::string valueAt(const StatTable<T>& table, const StatRange& range) const override { return compute(table, range); }

    private:
        std::string name;
        std::function<std::string(const StatTable<T>&, const StatRange&)> compute;
    };
};

#endif
