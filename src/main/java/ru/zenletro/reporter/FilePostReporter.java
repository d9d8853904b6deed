/*
 * Uploads a file's bytes as the POST body and reads the reply as a string. Before each send, the
 * header hook sets `X-File-Name` from the path's last element and `Content-Type` from `FileUtil`,
 * falling back to `application/octet-stream`.
 */
package ru.zenletro.reporter;

import java.io.FileNotFoundException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.zenletro.reporter.exception.ReportException;
import ru.zenletro.reporter.util.FileUtil;

public class FilePostReporter extends AbstractPostReporter<Path, String> {

    public FilePostReporter(String apiUrl) {
        this(apiUrl, new HashMap<>());
    }

    public FilePostReporter(String apiUrl, Map<String, String> urlParams) {
        super(apiUrl, new HashMap<>(), urlParams, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);
    }

    @Override
    protected HttpRequest.BodyPublisher bodyPublisher(Path path) throws ReportException {
        Objects.requireNonNull(path, "filePath must be not null");
        try {
            // `ofFile` throws `FileNotFoundException` for a missing path, which is wrapped as
            // `ReportException` naming the path.
            return HttpRequest.BodyPublishers.ofFile(path);
        } catch (FileNotFoundException e) {
            throw new ReportException("Error while reading file: " + path, e);
        }
    }

    @Override
    protected HttpResponse.BodyHandler<String> bodyHandler() {
        return HttpResponse.BodyHandlers.ofString();
    }

    @Override
    protected void adjustResponseHeaders(Map<String, List<String>> headers, Path path) {
        // `put` replaces the values left from the previous report, so the headers always describe
        // the current file.
        headers.put("X-File-Name", List.of(path.getFileName().toString()));
        headers.put("Content-Type", List.of(FileUtil.getMimeType(path).orElse("application/octet-stream")));
    }
}
