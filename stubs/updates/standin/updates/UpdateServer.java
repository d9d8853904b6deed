package standin.updates;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the app's update server ({@code FirmwareDownloader}'s {@code /serv/urls}), for the
 * launcher and tests only. It listens on 127.0.0.1 (a free port) and serves one folder:
 * <ul>
 * <li>{@code GET /serv/urls}: the index {@code {"urls":{id:url}}} the app reads
 * ({@code UploadFirmwareFragment.Urls}), built anew on every call from what the folder holds now:
 * each top-level file gives the id of its name without the last extension, each top-level folder
 * the id of its name, and the url is that file's or folder's own URL;</li>
 * <li>{@code GET /<path>}: the file at that path in the folder (a missing {@code <path>} is tried
 * as {@code <path>.json}); 404 otherwise. In {@code .json} and {@code .txt} files the text
 * {@code ${base}} is replaced by {@link #url()}, so documents can point at files beside them.</li>
 * </ul>
 * Folder layout the app reads (see {@code example/}):
 * <pre>
 * firms.json           OnlineFirmware[]: [{name, version, url, minHwVersion, maxHwVersion}, …]
 * alissum_apk.json     BlobVersion {name, version, url} of the app's apk (newer than 2.8.0: update offered)
 * alissum_hw.json      BlobVersion of the newest hardware (newer than the device's hwVers: notice shown)
 * report_manifest/     one report manifest per md5Serial: report_manifest/&lt;md5Serial&gt;[.json]
 * report_bot.txt       the report bot's address
 * blobs/               files the documents point at (firmware images, apk, notices)
 * </pre>
 */
public final class UpdateServer implements AutoCloseable {

    /** The index path; {@code url() + INDEX} is what the app's {@code uavconf.updates.url} takes. */
    public static final String INDEX = "/serv/urls";

    private final HttpServer server;
    private final Path folder;

    public UpdateServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.equals(INDEX)) {
            Map<String, String> urls = new TreeMap<>();
            try (Stream<Path> files = Files.list(folder)) {
                files.forEach(f -> {
                    String name = f.getFileName().toString();
                    int dot = name.lastIndexOf('.');
                    urls.put(Files.isDirectory(f) || dot <= 0 ? name : name.substring(0, dot), url() + "/" + name);
                });
            }
            body = new Gson().toJson(Map.of("urls", urls)).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!Files.isRegularFile(file)) file = Path.of(file + ".json");
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            if (name.endsWith(".json") || name.endsWith(".txt"))
                body = new String(body, StandardCharsets.UTF_8).replace("${base}", url()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
