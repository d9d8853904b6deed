package ru.ixsatia.uavconfdetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Log names as ScanResultLogger's IoLogger writes them: scanlog-yyyy-MM-dd_H-mm-ss.zip (the log
 * list shows only files starting with "scanlog"). Subclasses load the files.
 */
public abstract class DefaultIoLoggerHelper implements IoLoggerHelper {

    public static final String LOG_BASE_NAME = "scanlog";

    private static final Pattern LOG_NAME =
            Pattern.compile(LOG_BASE_NAME + "-\\d{4}-\\d{2}-\\d{2}_\\d{1,2}-\\d{2}-\\d{2}\\.zip");

    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss");

    @Override
    public boolean validateLogName(String name) {
        return LOG_NAME.matcher(name).matches();
    }

    private long lastNamedSecond;

    /**
     * A log name for the current time; names are by the second, so a name asked for within the
     * second of the last one is given the next second (each import keeps a file of its own).
     */
    public synchronized String createLogNameWithDate() {
        lastNamedSecond = Math.max(System.currentTimeMillis() / 1000, lastNamedSecond + 1);
        return LOG_BASE_NAME + "-" + sdf.format(new Date(lastNamedSecond * 1000)) + ".zip";
    }
}
