/*
 * Checked base exception for reporting failures. It offers the standard Throwable constructors, so
 * a subclass can carry a message, a cause, both, or control suppression and stack trace writing.
 */
package ru.zenletro.reporter.exception;

public class ReportException extends Exception {

    public ReportException() {
        super();
    }

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportException(Throwable cause) {
        super(cause);
    }

    protected ReportException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
