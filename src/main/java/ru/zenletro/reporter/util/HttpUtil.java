/*
 * Static helpers for building requests with the JDK HttpClient API: joining byte arrays, building
 * URL query strings and assembling multipart/form-data bodies. createMultipartBodyPublisher walks
 * the form map. For each entry it joins a delimiter, a part header from one of the create*PartBody
 * helpers, the content itself and a trailing CRLF. The content can be bytes, a file or a string. A
 * closing delimiter ends the body. The helpers return header bytes only, and the publisher
 * supplies the content.
 */
package ru.zenletro.reporter.util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Both arrays are required, and the result is always a new array; for example, [1,2] and [3]
     * give [1,2,3].
     */
    public static byte[] arrayConcat(byte[] arr1, byte[] arr2) {
        if (arr1 == null || arr2 == null) {
            throw new IllegalArgumentException("first and second arrays cannot be null");
        }

        if (arr1.length == 0 && arr2.length == 0) {
            return new byte[0];
        }

        byte[] r = new byte[arr1.length + arr2.length];

        System.arraycopy(arr1, 0, r, 0, arr1.length);
        System.arraycopy(arr2, 0, r, arr1.length, arr2.length);

        return r;
    }

    public static String urlEncode(String str) {
        // Form encoding turns spaces into '+' and reserved or non-ASCII characters into UTF-8
        // percent escapes; for example, "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(str, StandardCharsets.UTF_8);
    }

    /**
     * Appends each encoded key=value followed by '&' in the map's iteration order, then drops the
     * final '&'. For example, base /x with {q: "a b"} gives /x?q=a+b. A null value is sent as the
     * text null.
     */
    public static String toUrlWithParams(String baseUrl, Map<String, String> params) {
        Objects.requireNonNull(baseUrl, "url is null");
        Objects.requireNonNull(params, "params is null");

        // An empty map returns the base unchanged, with no '?'.
        if (params.isEmpty()) {
            return baseUrl;
        }

        StringBuilder sb = new StringBuilder(baseUrl).append('?');
        params.forEach((key, value) -> sb.append(urlEncode(String.valueOf(key))).append('=')
                .append(urlEncode(String.valueOf(value))).append('&'));
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static byte[] createRawPartBody(String name, byte[] content) {
        // Each text-block line ends with an explicit \r before its newline, which gives the CRLF
        // line endings multipart needs. The final empty line ends the part headers. The text block
        // also strips the common indentation.
        String contentHeader = """
                Content-Disposition: form-data; name="%s"\r
                Content-Type: application/octet-stream\r
                \r
                """.formatted(name);

        return contentHeader.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] createFilePartBody(String name, File file) throws IOException {
        // Uses the type FileUtil returns when it finds one, and falls back to
        // application/octet-stream otherwise.
        String mimeType = FileUtil.getMimeType(file.toPath()).orElse("application/octet-stream");
        byte[] fileBytes = Files.readAllBytes(file.toPath());

        String contentHeader = """
                Content-Disposition: form-data; name="%s"; filename="%s"\r
                Content-Type: %s\r
                \r
                """.formatted(name, file.getName(), mimeType);

        return contentHeader.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] createTextPartBody(String name, String value) {
        String contentHeader = """
            Content-Disposition: form-data; name="%s"\r
            Content-Type: text/plain\r
            \r
            """.formatted(name);

        return contentHeader.getBytes(StandardCharsets.UTF_8);
    }

    public static HttpRequest.BodyPublisher createMultipartBodyPublisher(String boundary, Map<String, Object> formData) throws IOException {

        // Each part starts with --boundary and CRLF, and the body ends with --boundary-- and CRLF;
        // for example, boundary abc gives "--abc\r\n" and "--abc--\r\n".
        final var delimiter = "--" + boundary + "\r\n";
        final var closeDelimiter = "--" + boundary + "--\r\n";
        final var requestBodyParts = new ArrayList<HttpRequest.BodyPublisher>();

        // Each part's trailing CRLF and the next --boundary together form the CRLF-prefixed
        // delimiter that multipart parsing expects. This leading CRLF does the same for the first
        // part.
        requestBodyParts.add(HttpRequest.BodyPublishers.ofByteArray("\r\n".getBytes(StandardCharsets.UTF_8)));

        for (Map.Entry<String, Object> entry : formData.entrySet()) {

            String key = entry.getKey();
            var content = entry.getValue();

            // A null value rejects the whole map with IllegalArgumentException.
            if (content == null) {
                throw new IllegalArgumentException("content is null");
            }

            if (content instanceof byte[]) {
                byte[] bytes = (byte[]) content;

                requestBodyParts.add(
                        HttpRequest.BodyPublishers.concat(
                                HttpRequest.BodyPublishers.ofByteArray(arrayConcat(delimiter.getBytes(StandardCharsets.UTF_8), createRawPartBody(key, bytes))),
                                HttpRequest.BodyPublishers.ofByteArray(bytes),
                                HttpRequest.BodyPublishers.ofByteArray("\r\n".getBytes(StandardCharsets.UTF_8))
                        )
                );
            } else if (content instanceof File) {
                File file = (File) content;

                requestBodyParts.add(
                        HttpRequest.BodyPublishers.concat(
                                HttpRequest.BodyPublishers.ofByteArray(arrayConcat(delimiter.getBytes(StandardCharsets.UTF_8), createFilePartBody(key, file))),
                                HttpRequest.BodyPublishers.ofFile(file.toPath()),
                                HttpRequest.BodyPublishers.ofByteArray("\r\n".getBytes(StandardCharsets.UTF_8))
                        )
                );
            } else if (content instanceof Number || content instanceof Boolean || content instanceof Character
                    || content.getClass().isPrimitive() || content instanceof String) {
                // Numbers, booleans, characters and strings are sent as their String.valueOf text,
                // so 42 becomes "42". ofString encodes that text as UTF-8.
                final String contentValue = String.valueOf(content);
                requestBodyParts.add(
                        HttpRequest.BodyPublishers.concat(
                                HttpRequest.BodyPublishers.ofByteArray(arrayConcat(delimiter.getBytes(StandardCharsets.UTF_8), createTextPartBody(key, contentValue))),
                                HttpRequest.BodyPublishers.ofString(contentValue),
                                HttpRequest.BodyPublishers.ofByteArray("\r\n".getBytes(StandardCharsets.UTF_8))
                        )
                );
            } else {
                // Any other type, such as a List or a Map, aborts building the whole body.
                throw new IllegalArgumentException("Unsupported content type: " + content.getClass().getName());
            }
        }

        requestBodyParts.add(HttpRequest.BodyPublishers.ofByteArray(closeDelimiter.getBytes(StandardCharsets.UTF_8)));

        // Parts follow the map's iteration order, and the closing delimiter comes last.
        return HttpRequest.BodyPublishers.concat(requestBodyParts.toArray(HttpRequest.BodyPublisher[]::new));
    }
}
