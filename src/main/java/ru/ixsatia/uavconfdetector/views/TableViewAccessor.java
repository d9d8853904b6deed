/*
 * Gives get and set access to a component's TableFormatter.TableView.
 */
package ru.ixsatia.uavconfdetector.views;

import ru.ixsatia.uavconfdetpojo.stats.TableFormatter;

public interface TableViewAccessor {
    TableFormatter.TableView getTableView();

    void setTableView(TableFormatter.TableView tableView);
}
