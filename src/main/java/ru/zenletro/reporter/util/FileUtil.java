package ru.zenletro.reporter.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class FileUtil {

    /**
     * Used when the platform cannot tell the type (probeContentType gives null on a machine
     * without a MIME database).
     */
    private static final Map<String, String> MIME_BY_EXTENSION = Map.ofEntries(
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("png", "image/png"),
            Map.entry("gif", "image/gif"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("m4a", "audio/mp4"),
            Map.entry("ogg", "audio/ogg"),
            Map.entry("mp4", "video/mp4"),
            Map.entry("pdf", "application/pdf"),
            Map.entry("zip", "application/zip"),
            Map.entry("json", "application/json"),
            Map.entry("txt", "text/plain"));

    private FileUtil() {
    }

    /**
     * @return MIME type of the file, empty when neither the platform nor the extension tells it
     */
    public static Optional<String> getMimeType(Path path) {
        try {
            String type = Files.probeContentType(path);
            if (type != null) {
                return Optional.of(type);
            }
        } catch (IOException ignored) {
            // fall back to the extension
        }
        Path fileName = path.getFileName();
        String name = fileName == null ? "" : fileName.toString();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return Optional.empty();
        }
        return Optional.ofNullable(MIME_BY_EXTENSION.get(name.substring(dot + 1).toLowerCase(Locale.ROOT)));
    }
}
