/*
 * Builds a POST reporter for a given URL. The nested factory yields a `MultiDataPostReporter` with
 * empty headers and parameters and default timeouts.
 */
package ru.zenletro.reporter;

import java.util.Map;

public interface PostReporterFactory<T> {

    AbstractPostReporter<T, String> create(String url);

    class MuldtiDataPostReporterFactory implements PostReporterFactory<Map<String, Object>> {
        @Override
        public AbstractPostReporter<Map<String, Object>, String> create(String url) {
            return new MultiDataPostReporter(url);
        }
    }
}
