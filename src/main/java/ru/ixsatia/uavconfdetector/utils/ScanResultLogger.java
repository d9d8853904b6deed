package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

/**
 * Logs SCAN_RESULT messages in LOG_PACK form. A message keeps its own epoch only if that epoch is
 * non-zero and rewriteEpoch is off. Otherwise writes are throttled to aligned LOG_PERIOD_SEC
 * slots.
 */
public class ScanResultLogger implements Consumer<Msg> {
    IoLogger scanLog;
    long startEpoch = 0; //время начала записи
    long lastEpoch = 0; //время для записи в msg
    File logFile; //файл, запись которого идёт с startEpoch

    private static final long LOG_PERIOD_SEC = 10;

    boolean rewriteEpoch = true; //переписывать время записи при логировании эпох из прилетевших msg (если там не 0)

    public ScanResultLogger(Context context) {
        this.startEpoch = System.currentTimeMillis() / 1000;
        scanLog = new IoLogger(context, "scanlog");
    }

    public ScanResultLogger(File dir, Context context) {
        this.startEpoch = System.currentTimeMillis() / 1000;
        scanLog = new IoLogger(dir, context, "scanlog");
    }

    public void start() throws IOException {
        // Only startEpoch is reset here; lastEpoch keeps its old value, and that value still
        // throttles the next write.
        startEpoch = System.currentTimeMillis() / 1000;
        scanLog.startLog();
    }

    public File stop() {
        return scanLog.stopLog();
    }

    public IoLogger getScanLog() {
        return scanLog;
    }

    public boolean isRewriteEpoch() {
        return rewriteEpoch;
    }

    public void setRewriteEpoch(boolean rewriteEpoch) {
        this.rewriteEpoch = rewriteEpoch;
    }

    /**
     * lastEpoch advances only on throttled writes and starts at 0. Before the first such write
     * this returns a negative value.
     */
    public long getLogLengthSec() {
        return lastEpoch - startEpoch;
    }

    @Override
    public void accept(Msg msg) {
        if (msg.getType() == MsgType.SCAN_RESULT) {
            // setEpoch below is applied to this new object, not to the incoming msg.
            ScanResultMsg scanResultMsg = new ScanResultMsg(((ScanResultMsg) msg));
            long epoch;
            //если в пришедшем msg таймстамп не ноль и не надо переписать те их на это время записи - просто запишем
            if (scanResultMsg.getEpoch() != 0 && !rewriteEpoch) {
                //просто логируем
                scanLog.accept(scanResultMsg.toBinaryFormat(ScanResultMsg.BinFormat.LOG_PACK));
                return;
            }

            //пишем не чаще одного раза за LOG_PERIOD_SEC, время выравниваем по периоду
            long curSec = System.currentTimeMillis() / 1000;
            // A new file (logging switched on through getScanLog()) is timed from its first scan.
            if (scanLog.lastLog.get() != logFile) {
                logFile = scanLog.lastLog.get();
                startEpoch = curSec;
            }
            // The first message always passes because lastEpoch starts at 0. A write at second 23
            // is stored as 20, so the next one passes at 31 and is stored as 30.
            if ((curSec - lastEpoch) > LOG_PERIOD_SEC) {
                //логируем
                epoch = curSec - (curSec % LOG_PERIOD_SEC);
                lastEpoch = epoch;
                scanResultMsg.setEpoch(epoch);
                scanLog.accept(scanResultMsg.toBinaryFormat(ScanResultMsg.BinFormat.LOG_PACK));
            }
        }
    }
}
