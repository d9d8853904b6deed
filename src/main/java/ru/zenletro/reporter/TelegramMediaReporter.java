/*
 * Posts a `TelegramMedia` to the Bot API by delegating to a POST reporter made by a factory, by
 * default a multipart one. All URL, header and timeout settings are forwarded to that delegate. On
 * each report, the delegate's URL is rewritten to the bot base URL plus the media's method, and
 * the content map is posted. A non-200 reply with a non-blank body becomes a
 * `TelegramReportException` carrying that body.
 */
package ru.zenletro.reporter;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import ru.zenletro.reporter.exception.ReportException;
import ru.zenletro.reporter.exception.TelegramReportException;

public class TelegramMediaReporter implements PostReporter<TelegramMedia> {

    private static final String TELEGRAM_BOT_URL_PREFIX = "https://api.telegram.org/bot";

    private final AbstractPostReporter<Map<String, Object>, String> delegate;
    /**
     * Captured once at construction. Because `report` builds its URL from this value, a URL set
     * through `setApiUrl` is replaced on the next report.
     */
    private final String telegramBotUrl;

    public TelegramMediaReporter(String botToken) {
        this(botToken, new PostReporterFactory.MuldtiDataPostReporterFactory());
    }

    public TelegramMediaReporter(String botToken, PostReporterFactory<Map<String, Object>> postReporterFactory) {
        delegate = postReporterFactory.create(TELEGRAM_BOT_URL_PREFIX + botToken);
        telegramBotUrl = delegate.getApiUrl();
    }

    @Override
    public void setApiUrl(String apiUrl) {
        delegate.setApiUrl(apiUrl);
    }

    @Override
    public String getApiUrl() {
        return delegate.getApiUrl();
    }

    @Override
    public Map<String, String> getUrlParameters() {
        return delegate.getUrlParameters();
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return delegate.getHeaders();
    }

    @Override
    public void setConnectTimeout(long connectTimeout) {
        delegate.setConnectTimeout(connectTimeout);
    }

    @Override
    public void setResponseTimeout(long responseTimeout) {
        delegate.setResponseTimeout(responseTimeout);
    }

    @Override
    public long getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public long getResponseTimeout() {
        return delegate.getResponseTimeout();
    }

    @Override
    public final void report(TelegramMedia media) throws ReportException {
        // With base ".../botT" and method "sendPhoto", the request goes to ".../botT/sendPhoto". A
        // null media fails here with `NullPointerException`.
        delegate.setApiUrl(telegramBotUrl + "/" + media.method());
        Map<String, Object> mediaMap = media.content();
        // `doPost` is called instead of `delegate.report` so that the response body is still
        // available when the status check fails.
        HttpResponse<String> response = delegate.doPost(mediaMap);
        try {
            delegate.checkStatusCode(response.statusCode());
        } catch (ReportException e) {
            // A null or blank body gives nothing useful to attach, so the original status error is
            // rethrown unchanged.
            if (response.body() != null && !response.body().isBlank()) {
                throw new TelegramReportException(response.body(), "Unable to report telegram media. Error body: " + response.body());
            }
            throw e;
        }
    }
}
