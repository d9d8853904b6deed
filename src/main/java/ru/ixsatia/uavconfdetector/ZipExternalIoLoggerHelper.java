/*
 * Imports a log archive chosen by the user into the app's external files directory. loadLogFile
 * gets a display name and, for document URIs, a modification time, then rejects any name not
 * ending in .zip. It copies the stream under the original name if validateLogName accepts it, or
 * otherwise under a name from createLogNameWithDate. The copy keeps the source's modification time
 * when one is known.
 */
package ru.ixsatia.uavconfdetector;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import ru.ixsatia.uavconfdetector.utils.FileUtil;

public class ZipExternalIoLoggerHelper extends DefaultIoLoggerHelper {

    public static final int DEFAULT_BUFF_SIZE = 1024;
    public static final String ZIP_EXT = ".zip";

    private final Context context;
    private final File extDir;

    public ZipExternalIoLoggerHelper(Context context) {
        this.context = context;
        extDir = context.getExternalFilesDir(null);
    }

    @Override
    public void loadLogFile(final Uri uri) throws IOException {
        Objects.requireNonNull(uri, "uri must be not null");
        String filename;
        // -1 means unknown. Non-document URIs keep this value, and copyLogToNewExtLogFile applies
        // only values above zero.
        long lastModified = -1;
        if(DocumentFile.isDocumentUri(context, uri)){
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            filename = documentFile.getName();
            lastModified = documentFile.lastModified();
        } else {
            filename = FileUtil.getFileNameFromUri(uri);
        }
        // The check is case-sensitive, so a name ending in .ZIP is rejected.
        if(filename == null || !filename.endsWith(ZIP_EXT)){
            throw new IOException("Must be zip archvie");
        }

        // The stream is closed by the try-with-resources in copyLogToNewExtLogFile, through the
        // BufferedInputStream that wraps it.
        final InputStream is = context.getContentResolver().openInputStream(uri);

        if(validateLogName(filename)){
            copyLogToNewExtLogFile(filename, lastModified, is);
        } else {
            copyLogToNewExtLogFile(createLogNameWithDate(), lastModified, is);
        }
    }

    /**
     * Replaces any file of the same name in extDir. The nested try-with-resources blocks close
     * bos, fos and bis in reverse order, so buffered bytes are flushed before the file handle
     * closes.
     */
    private void copyLogToNewExtLogFile(final String logName, long lastModified, final InputStream is) throws IOException {
        final File out = new File(extDir, logName);
        try(BufferedInputStream bis = new BufferedInputStream(is)){
            try(FileOutputStream fos = new FileOutputStream(out)){
                try(BufferedOutputStream bos = new BufferedOutputStream (fos)){
                    byte [] buffer = new byte [DEFAULT_BUFF_SIZE];
                    int bRead;

                    while ((bRead = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, bRead);
                    }

                }
            }
        }
        // DocumentFile.lastModified returns 0 when the time is unknown, and -1 is the non-document
        // default; both skip this update.
        if(lastModified > 0) out.setLastModified(lastModified);
    }

}
