/*
 * Returns the last path segment of a Uri as a file name, rejecting a null Uri or a blank path.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.net.Uri;

import java.util.List;
import java.util.Objects;

public class FileUtil {

    private FileUtil() {
    }

    public static String getFileNameFromUri(Uri uri) {
        Objects.requireNonNull(uri);
        List<String> segments = uri.getPathSegments();
        String path = uri.getPath();
        if (path.isBlank()) {
            throw new IllegalArgumentException("uri path is empty");
        }
        return segments.get(segments.size() - 1);
    }
}
