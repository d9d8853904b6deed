/*
 * Runs an HTTP server on the loopback address whose handlers split each multipart call into text
 * fields and one file part, check the chat and the required field, write what arrived to the
 * folder under an id from one shared counter, and record each call for received().
 */
package teststand.telegram;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small stand-in for the Telegram Bot API (the real one can't be reached from a build), for the
 * reporter example and tests only. It listens on 127.0.0.1 (a free port) and answers:
 * <ul>
 * <li>multipart {@code POST /bot<token>/send<Method>} (Document, Photo, Audio, Video, Voice,
 * Message): 200 with a message id when chat_id is a known chat and the method's field is there,
 * 400 with the API's error body otherwise;</li>
 * <li>{@code POST /upload} with the raw file as the body and its name in X-File-Name.</li>
 * </ul>
 * Files received are written to the folder given, as {@code <id>-<file name>}, the text fields of a
 * call as {@code <id>-<method>.txt}. Media are not checked.
 */
public final class TelegramStandIn implements AutoCloseable {

    /** The part each method needs, as the API names it. */
    private static final Map<String, String> MEDIA_FIELD = Map.of("sendDocument", "document", "sendPhoto", "photo",
            "sendAudio", "audio", "sendVideo", "video", "sendVoice", "voice", "sendMessage", "text");
    /**
     * Any token text is accepted here, unlike the real Bot API, which answers 401 Unauthorized for
     * a token it does not know.
     */
    private static final Pattern BOT_PATH = Pattern.compile("/bot[^/]+/(\\w+)");

    /** One call received: text fields by name, stored files by field name. */
    public record Received(String method, Map<String, String> fields, Map<String, Path> files) {
    }

    private record Part(String name, String fileName, String contentType, byte[] content) {
    }

    private final HttpServer server;
    private final Path folder;
    private final Set<Long> knownChats;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    public TelegramStandIn(Path folder, Long... knownChats) throws IOException {
        this.folder = Files.createDirectories(folder);
        this.knownChats = Set.of(knownChats);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bot", this::botCall);
        server.createContext("/upload", this::upload);
        server.start();
    }

    /** Put in place of https://api.telegram.org. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> received() {
        return List.copyOf(received);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void botCall(HttpExchange ex) throws IOException {
        Matcher m = BOT_PATH.matcher(ex.getRequestURI().getPath());
        String field = m.matches() ? MEDIA_FIELD.get(m.group(1)) : null;
        if (field == null) {
            answer(ex, 404, "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}");
            return;
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        // Only multipart bodies are accepted here; the real API also takes the parameters as a
        // query string, a URL-encoded form or a JSON body.
        if (!type.startsWith("multipart/form-data") || !b.find()) {
            answer(ex, 400, error("Bad Request: multipart/form-data expected"));
            return;
        }
        List<Part> parts = parse(readAll(ex.getRequestBody()), b.group(1));
        Map<String, String> fields = new LinkedHashMap<>();
        Part media = null;
        for (Part p : parts) {
            if (p.fileName() == null) {
                fields.put(p.name(), new String(p.content(), StandardCharsets.UTF_8));
            } else if (p.name().equals(field)) {
                media = p;
            }
        }
        // Only a numeric chat_id passes here; an @username of a channel, which the real API
        // accepts, counts as an unknown chat.
        Long chat = parseLong(fields.get("chat_id"));
        if (chat == null || !knownChats.contains(chat)) {
            answer(ex, 400, error("Bad Request: chat not found"));
            return;
        }
        if (media == null && !fields.containsKey(field)) {
            answer(ex, 400, error("Bad Request: there is no " + field + " in the request"));
            return;
        }
        int id = ids.incrementAndGet();
        StringBuilder txt = new StringBuilder();
        fields.forEach((k, v) -> txt.append(k).append('=').append(v).append('\n'));
        Files.writeString(folder.resolve(id + "-" + m.group(1) + ".txt"), txt);
        Map<String, Path> files = new LinkedHashMap<>();
        String result;
        if (media != null) {
            Path file = store(id, media.fileName(), media.content());
            files.put(field, file);
            result = ",\"" + field + "\":" + fileJson(file, media.contentType(), media.content().length);
        } else {
            result = ",\"text\":" + quote(fields.get("text"));
        }
        received.add(new Received(m.group(1), fields, files));
        answer(ex, 200, "{\"ok\":true,\"result\":{\"message_id\":" + id + ",\"chat\":{\"id\":" + chat
                + ",\"type\":\"private\"},\"date\":" + System.currentTimeMillis() / 1000 + result + "}}");
    }

    /**
     * This path has no counterpart in the Bot API; it stores the raw body like a media part and
     * takes its id from the same counter as the bot calls.
     */
    private void upload(HttpExchange ex) throws IOException {
        String name = ex.getRequestHeaders().getFirst("X-File-Name");
        byte[] body = readAll(ex.getRequestBody());
        if (name == null || name.isBlank()) {
            answer(ex, 400, error("Bad Request: X-File-Name missing"));
            return;
        }
        int id = ids.incrementAndGet();
        Path file = store(id, name, body);
        received.add(new Received("upload", Map.of(), Map.of("file", file)));
        answer(ex, 200, "{\"ok\":true,\"result\":"
                + fileJson(file, ex.getRequestHeaders().getFirst("Content-Type"), body.length) + "}");
    }

    private Path store(int id, String fileName, byte[] content) throws IOException {
        // only the last name element, so a name can't leave the folder
        return Files.write(folder.resolve(id + "-" + Path.of(fileName).getFileName()), content);
    }

    /** Parts of a multipart body; the CRLF in front lets the first delimiter match like the rest. */
    private static List<Part> parse(byte[] body, String boundary) {
        byte[] data = concat("\r\n".getBytes(StandardCharsets.US_ASCII), body);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) {
                break;
            }
            int next = indexOf(data, delimiter, start);
            int head = indexOf(data, headEnd, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(data, start, head - start, StandardCharsets.UTF_8);
            parts.add(new Part(header(headers, "[;\\s]name=\"([^\"]*)\""), header(headers, "filename=\"([^\"]*)\""),
                    header(headers, "(?im)^content-type:\\s*(.+?)\\s*$"), Arrays.copyOfRange(data, head + 4, next)));
            at = next;
        }
        return parts;
    }

    private static String header(String headers, String regex) {
        Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fileJson(Path file, String mimeType, int size) {
        return "{\"file_name\":" + quote(file.getFileName().toString().replaceFirst("^\\d+-", "")) + ",\"mime_type\":"
                + quote(mimeType) + ",\"file_size\":" + size + "}";
    }

    private static String error(String description) {
        return "{\"ok\":false,\"error_code\":400,\"description\":" + quote(description) + "}";
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
