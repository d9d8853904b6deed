/*
 * Delivers one piece of data and reports failure as `ReportException`.
 */
package ru.zenletro.reporter;

import ru.zenletro.reporter.exception.ReportException;

public interface Reporter<T> {

    void report(T data) throws ReportException;
}
