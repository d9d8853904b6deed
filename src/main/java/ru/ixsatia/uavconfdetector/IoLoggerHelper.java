/*
 * Checks log names and loads a log file from a Uri.
 */
package ru.ixsatia.uavconfdetector;

import android.net.Uri;

import java.io.IOException;

public interface IoLoggerHelper {
    boolean validateLogName(String name);

    void loadLogFile(Uri uri) throws IOException;
}
