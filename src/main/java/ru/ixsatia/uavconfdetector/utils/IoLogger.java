/*
 * Records the raw bytes passed to accept or write into a zip archive in logDir, one archive per
 * session, named base-timestamp.zip with a single .log entry. startLog opens the archive, stopLog
 * closes it and returns its file, and setLogging switches between the two only when the state
 * changes. The write and session methods are synchronized on the instance, so a write never sees a
 * stream half opened or half closed.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IoLogger implements Consumer<byte[]> {

    private static final String TAG="UAV24";
    /**
     * Non-null exactly while a session is open; isLogging reads this.
     */
    AtomicReference<BufferedOutputStream> bos = new AtomicReference<>(null);

    AtomicReference<File> lastLog=new AtomicReference<>(null);

    /**
     * The hour is not zero-padded; this formatter is used only inside the synchronized startLog.
     */
    private SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd_H-mm-ss");

    private String logName;

    private File logDir;

    private Context context;

    public IoLogger(File logsBaseDir, Context context, String logBaseName) {
        this.context = context;
        this.logName = logBaseName;
        this.logDir = logsBaseDir;
    }

    public IoLogger(Context context, String logBaseName) {
        // getExternalFilesDir may return null, in which case getLogs returns an empty array.
        this(context.getExternalFilesDir(null), context, logBaseName);
    }

    public synchronized void startLog() throws IOException {
        String suffix=sdf.format(new Date());
        String name=logName+"-"+suffix;
        File log = new File(logDir, name+".zip");
        lastLog.set(log);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(lastLog.get()));
        zos.putNextEntry(new ZipEntry(name+".log"));
        bos.set(new BufferedOutputStream(zos));
    }

    /**
     * Closing the buffered stream closes the zip stream, which writes the archive's end records.
     * Returns the file of the session just closed, or null if none was open or it was already
     * returned.
     */
    public synchronized File stopLog() {
        BufferedOutputStream lg = bos.getAndSet(null);
        if (lg != null) {
            try {
                lg.close();
            } catch (IOException e) {
                Log.e(TAG, "log closing error", e);
            }
        }
        return lastLog.getAndSet(null);
    }

    public synchronized boolean isLogging() {
        return bos.get()!=null;
    }

    public synchronized void setLogging(boolean isLogging) throws IOException {
        if(isLogging()==isLogging) return;
        if(isLogging) startLog();
        else stopLog();
    }

    /**
     * Lists files whose names start with the base name, leaving out the archive of the open
     * session, newest modification first; a missing directory gives an empty array.
     */
    public File[] getLogs() throws IOException {
        if (logDir == null) return new File[0];
        if (!logDir.exists() || !logDir.isDirectory()) return new File[0];
        File[] files=logDir.listFiles((d,f)-> f.startsWith(logName));
        if (files==null) return new File[0];
        return Arrays.stream(files).filter(f -> !f.equals(lastLog.get())).sorted((l, r) -> Long.compare(r.lastModified(), l.lastModified())).toArray(File[]::new);
    }

    /**
     * Each chunk is flushed into the zip stream, and write errors are logged and dropped. Without
     * an open session the bytes are discarded.
     */
    public synchronized void write(byte[] b) {
        BufferedOutputStream os = bos.get();
        if (os != null) {
            try {
                os.write(b);
                os.flush();
            } catch (IOException e) {
                Log.d(TAG, "ioLogger write error", e);
            }
        }
    }

    @Override
    public void accept(byte[] bytes) {
        write(bytes);
    }
}
