/*
 * Posts a map of fields as multipart/form-data and reads the reply as a string. The header hook
 * creates a boundary, stores it in `multiPartBoundary` and puts it into `Content-Type`.
 * `bodyPublisher` then reads that field, and the call order in `buildRequest` makes the header and
 * body use the same boundary.
 */
package ru.zenletro.reporter;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.zenletro.reporter.exception.ReportException;
import ru.zenletro.reporter.util.HttpUtil;

public class MultiDataPostReporter extends AbstractPostReporter<Map<String, Object>, String> {

    /**
     * Written by `adjustResponseHeaders` and read by `bodyPublisher` within one request; it is
     * null until the first request.
     */
    private String multiPartBoundary;

    public MultiDataPostReporter(String apiUrl) {
        this(apiUrl, new HashMap<>());
    }

    public MultiDataPostReporter(String apiUrl, Map<String, String> urlParams) {
        super(apiUrl, new HashMap<>(), urlParams, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);
    }

    @Override
    protected HttpRequest.BodyPublisher bodyPublisher(Map<String, Object> data) throws ReportException {
        Objects.requireNonNull(data, "data must be not null");
        try {
            return HttpUtil.createMultipartBodyPublisher(multiPartBoundary, data);
        } catch (Exception e) {
            throw new ReportException("Error while creating multipart body.", e);
        }
    }

    @Override
    protected HttpResponse.BodyHandler<String> bodyHandler() {
        return HttpResponse.BodyHandlers.ofString();
    }

    @Override
    protected void adjustResponseHeaders(Map<String, List<String>> headers, Map<String, Object> data) {
        Objects.requireNonNull(data, "data must be not null");
        multiPartBoundary = createBoundary();
        headers.put("Content-Type", List.of("multipart/form-data; boundary=" + multiPartBoundary));
    }

    private String createBoundary() {
        // The boundary is "b" followed by the current epoch milliseconds, for example millis 12345
        // give "b12345".
        return "b" + System.currentTimeMillis();
    }
}
