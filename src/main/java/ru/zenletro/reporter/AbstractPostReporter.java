/*
 * Sends one piece of data as an HTTP POST and treats any status other than 200 as a failure.
 * `report` rejects null, then `doPost` builds the request and sends it with a new `HttpClient`.
 * The request URL comes from `apiUrl` plus `urlParams`, and the headers pass through the
 * `adjustResponseHeaders` hook before they are applied. The body comes from the subclass's
 * `bodyPublisher`, and the response is read with its `bodyHandler`. The `headers` map is shared
 * instance state that the hook edits on each call, so entries it adds stay for later reports.
 */
package ru.zenletro.reporter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.zenletro.reporter.exception.ReportException;
import ru.zenletro.reporter.util.HttpUtil;

public abstract class AbstractPostReporter<T, R> implements PostReporter<T> {

    /**
     * Both defaults are milliseconds, since they reach `Duration.ofMillis` in `buildRequest` and
     * `buildHttpClient`.
     */
    protected static final long DEFAULT_CONNECT_TIMEOUT = 5000L;
    protected static final long DEFAULT_RESPONSE_TIMEOUT = 5000L;

    private final Map<String, String> urlParams;
    /**
     * A header name may map to several values, and each value is sent as its own header line.
     */
    private final Map<String, List<String>> headers;

    private String apiUrl;
    private long connectTimeout;
    private long responseTimeout;

    public AbstractPostReporter(String apiUrl) {
        this(apiUrl, new HashMap<>(), DEFAULT_CONNECT_TIMEOUT);
    }

    public AbstractPostReporter(String apiUrl, Map<String, List<String>> headers, long connectTimeout) {
        this(apiUrl, headers, new HashMap<>(), connectTimeout, DEFAULT_RESPONSE_TIMEOUT);
    }

    /**
     * The maps are stored as given rather than copied, so the caller and this reporter see the
     * same entries.
     */
    public AbstractPostReporter(String apiUrl, Map<String, List<String>> headers, Map<String, String> urlParams, long connectTimeout, long responseTimeout) {
        this.apiUrl = apiUrl;
        this.urlParams = urlParams;
        this.headers = headers;
        this.connectTimeout = connectTimeout;
        this.responseTimeout = responseTimeout;
    }

    @Override
    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @Override
    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public void setResponseTimeout(long responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    @Override
    public String getApiUrl() {
        return apiUrl;
    }

    @Override
    public Map<String, String> getUrlParameters() {
        return urlParams;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    @Override
    public long getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public long getResponseTimeout() {
        return responseTimeout;
    }

    /**
     * The hook runs before the headers are copied into the builder, so anything it adds or
     * replaces takes effect in this same request. The body publisher is built last, after the
     * hook, so a subclass can prepare state in the hook and use it there.
     */
    private HttpRequest buildRequest(T data) throws ReportException {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(HttpUtil.toUrlWithParams(getApiUrl(), getUrlParameters())));
        adjustResponseHeaders(headers, data);
        // `header()` adds rather than replaces, so a list such as `["a", "b"]` yields two header
        // lines with the same name.
        headers.forEach((name, values) -> values.forEach(value -> requestBuilder.header(name, value)));
        // The response timeout is set per request, while the connect timeout belongs to the
        // client.
        requestBuilder.timeout(Duration.ofMillis(getResponseTimeout()));
        return requestBuilder.POST(bodyPublisher(data)).build();
    }

    /**
     * A new client is built on every send, so a changed connect timeout applies to the next
     * report.
     */
    private HttpClient buildHttpClient() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofMillis(getConnectTimeout())).build();
    }

    /**
     * `IOException` and `InterruptedException` are both rethrown as `ReportException` with the
     * original as cause. Subclasses and delegating callers can use this to see the response body.
     */
    protected HttpResponse<R> doPost(T data) throws ReportException {
        HttpRequest request = buildRequest(data);
        HttpClient client = buildHttpClient();
        try {
            return client.send(request, bodyHandler());
        } catch (IOException e) {
            throw new ReportException("Can't send request", e);
        } catch (InterruptedException e) {
            throw new ReportException("Report request was interrupted", e);
        }
    }

    /**
     * Only exactly 200 passes, so 201 or 204 also throw, for example 204 gives "HTTP Error: 204.
     * Can't report data".
     */
    protected void checkStatusCode(int statusCode) throws ReportException {
        if (statusCode != 200) {
            throw new ReportException("HTTP Error: %d. Can't report data".formatted(statusCode));
        }
    }

    @Override
    public void report(T data) throws ReportException {
        // A null argument fails with `NullPointerException` before any request is built, not with
        // `ReportException`.
        Objects.requireNonNull(data, "data must not be null");
        checkStatusCode(doPost(data).statusCode());
    }

    /**
     * Does nothing by default; overrides receive the live `headers` field, not a copy.
     */
    protected void adjustResponseHeaders(Map<String, List<String>> headers, T data) throws ReportException {

    }

    protected abstract HttpResponse.BodyHandler<R> bodyHandler() throws ReportException;

    protected abstract HttpRequest.BodyPublisher bodyPublisher(T data) throws ReportException;
}
