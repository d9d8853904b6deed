#ifndef TABLEFORMATTER_H
#define TABLEFORMATTER_H

#include <memory>
#include <string>
#include <vector>

// TableFormatter.TableView: a text grid with a label per column and per row, and a cell at each
// zero-based (row, column).
class TableView {
public:
    virtual ~TableView() = default;
    virtual std::vector<std::string> headers() const = 0;
    virtual std::vector<std::string> rows() const = 0;
    virtual std::string cell(int row, int col) const = 0;
};

// Textual rendering of V: bind gives a view of the data, which must outlive the view.
template <class V>
class TableFormatter {
public:
    virtual ~TableFormatter() = default;
    virtual std::shared_ptr<TableView> bind(const V& data) const = 0;
};

#endif
