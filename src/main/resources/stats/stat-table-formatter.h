#ifndef STATTABLEFORMATTER_H
#define STATTABLEFORMATTER_H

#include <stdexcept>

#include "uavconfdetpojo/stats/stat-column.h"
#include "uavconfdetpojo/stats/table-formatter.h"

// TableFormatter for StatTable, configured with builder(): rows are ranges, columns StatColumns,
// both ordered per table at bind time.
template <class T>
class StatTableFormatter : public TableFormatter<StatTable<T>> {
public:
    using RangeFormatter = std::function<std::string(const StatRange&)>;
    using RangeOrder = std::function<StatRangeSet(const StatTable<T>&)>;
    using Columns = std::vector<std::shared_ptr<StatColumn<T>>>;
    using ColumnOrder = std::function<Columns(const StatTable<T>&)>;

    class Builder {
    public:
        Builder& rangeFormatter(RangeFormatter rangeFormatter) {
            this->rangeFormatter_ = rangeFormatter;
            return *this;
        }
        Builder& rangeOrder(RangeOrder rangeOrder) {
            this->rangeOrder_ = rangeOrder;
            return *this;
        }
        Builder& columnOrder(ColumnOrder columnOrder) {
            this->columnOrder_ = columnOrder;
            return *this;
        }
        // The same columns for every table; replaces any earlier column order.
        Builder& columns(Columns fixed) {
            return columnOrder([fixed](const StatTable<T>&) { return fixed; });
        }
        // All three settings are required.
        StatTableFormatter build() const {
            if (!rangeFormatter_) throw std::logic_error("rangeFormatter is required");
            if (!rangeOrder_) throw std::logic_error("rangeOrder is required");
            if (!columnOrder_) throw std::logic_error("columnOrder is required");
            return StatTableFormatter(*this);
        }

    private:
        friend class StatTableFormatter;
        RangeFormatter rangeFormatter_;
        RangeOrder rangeOrder_;
        ColumnOrder columnOrder_;
    };

    static Builder builder() { return Builder(); }

    // Orders are fixed now; cells read the table's current values.
    std::shared_ptr<TableView> bind(const StatTable<T>& data) const override {
        return std::make_shared<View>(data, config.rangeOrder_(data), config.columnOrder_(data), config.rangeFormatter_);
    }

private:
    Builder config;

    explicit StatTableFormatter(const Builder& builder) : config(builder) {}

    class View : public TableView {
    public:
        View(const StatTable<T>& data, StatRangeSet ranges, Columns columns, const RangeFormatter& rangeFormatter)
            : data(data), ranges(ranges), columns(columns) {
            for (auto& c : columns) headerLabels.push_back(c->label());
            for (auto& r : ranges) rowLabels.push_back(rangeFormatter(*r));
        }
        std::vector<std::string> headers() const override { return headerLabels; }
        std::vector<std::string> rows() const override { return rowLabels; }
        std::string cell(int row, int col) const override { return columns.at(col)->valueAt(data, *ranges.at(row)); }

    private:
        const StatTable<T>& data;
        StatRangeSet ranges;
        Columns columns;
        std::vector<std::string> headerLabels;
        std::vector<std::string> rowLabels;
    };
};

#endif
