/*
 * A reporter that sends over HTTP POST and exposes its endpoint URL, query parameters, headers,
 * and connect and response timeouts for reading or changing.
 */
package ru.zenletro.reporter;

import java.util.List;
import java.util.Map;

public interface PostReporter<T> extends Reporter<T>{

    void setApiUrl(String apiUrl);

    String getApiUrl();

    Map<String, String> getUrlParameters();

    Map<String, List<String>> getHeaders();

    void setConnectTimeout(long connectTimeout);

    long getConnectTimeout();

    void setResponseTimeout(long responseTimeout);

    long getResponseTimeout();
}
