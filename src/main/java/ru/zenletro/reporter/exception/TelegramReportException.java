/*
 * Report failure that also keeps an error body next to the usual message and cause. Every
 * constructor takes the body and stores it in a final field.
 */
package ru.zenletro.reporter.exception;

public class TelegramReportException extends ReportException {

    private final String errorBody;

    public TelegramReportException(String errorBody) {
        super();
        this.errorBody = errorBody;
    }

    public TelegramReportException(String message, String errorBody) {
        super(message);
        this.errorBody = errorBody;
    }

    public TelegramReportException(String message, String errorBody, Throwable cause) {
        super(message, cause);
        this.errorBody = errorBody;
    }

    /**
     * With only a cause, the message becomes the cause's toString, as Exception(Throwable) does.
     */
    public TelegramReportException(String errorBody, Throwable cause) {
        super(cause);
        this.errorBody = errorBody;
    }
}
