package ru.ixsatia.uavconfdetector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ixsatia.uavconfdetector.LogJobsTest.records;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

/** Scan log files as the app writes them (ScanResultLogger) and reads them back (as the log viewer does). */
@RunWith(RobolectricTestRunner.class)
public class ScanLogFileTest {

    static final List<FreqScanResult> SCAN = List.of(new FreqScanResult(5750, -104, true, SigType.NONE),
            new FreqScanResult(5760, -79.6f, true, SigType.FPV), new FreqScanResult(5770, -81, true, SigType.FPV));

    /** Live scans: one per 10 s slot, stamped with the slot's start; the recording's length counts from its own start, not the app's. */
    @Test
    public void liveScansPerSlot() throws Exception {
        ScanResultLogger logger = new ScanResultLogger(RuntimeEnvironment.getApplication());
        logger.startEpoch -= 3600; // the app has been running for an hour
        logger.getScanLog().setLogging(true);
        long before = System.currentTimeMillis() / 1000;
        logger.accept(new ScanResultMsg(SCAN, false, null, 12345));
        logger.accept(new ScanResultMsg(SCAN.subList(0, 1), false, null, 12346));
        long after = System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(logger.getLogLengthSec()), logger.getLogLengthSec() > -10 && logger.getLogLengthSec() <= 0);
        List<ScanResultMsg> recs = records(logger.stop());
        assertEquals(1, recs.size());
        long epoch = recs.get(0).getEpoch();
        assertTrue(epoch % 10 == 0 && epoch > before - 10 && epoch <= after);
        assertEquals("[5750.0/-104.0/NONE, 5760.0/-80.0/FPV, 5770.0/-81.0/FPV]", recs.get(0).getFreqs().stream()
                .map(f -> f.getFreqMHz() + "/" + f.getRssi() + "/" + f.getType()).toList().toString());
    }

    /** Device log records keep every record and its own epoch. */
    @Test
    public void deviceRecordsKeepEpochs() throws Exception {
        ScanResultLogger logger = new ScanResultLogger(RuntimeEnvironment.getApplication());
        logger.setRewriteEpoch(false);
        logger.start();
        for (long epoch : new long[]{1773479100, 1773479101, 1773479200}) logger.accept(new ScanResultMsg(SCAN, false, null, epoch));
        assertEquals(List.of(1773479100L, 1773479101L, 1773479200L), records(logger.stop()).stream().map(ScanResultMsg::getEpoch).toList());
    }

    /** A log of records in the short form (one byte a frequency, format code 2 in the length's top nibble) reads back in that form. */
    @Test
    public void shortFormRecords() throws Exception {
        File zip = File.createTempFile("scanlog", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("scanlog.log"));
            for (int i = 0; i < 2; i++) {
                z.write(ByteBuffer.allocate(13).putShort((short) (2 << 12 | 13)).putInt(1773479100 + 10 * i).put((byte) 1)
                        .putShort((short) 5750).put((byte) 10).put((byte) 2)
                        .put((byte) (SigType.NONE.ordinal() << 4)).put((byte) (SigType.FPV.ordinal() << 4 | 12)).array());
            }
        }
        List<ScanResultMsg> recs = records(zip);
        assertEquals(2, recs.size());
        assertEquals("[5750.0/-105.0/NONE, 5760.0/-81.0/FPV]", recs.get(1).getFreqs().stream()
                .map(f -> f.getFreqMHz() + "/" + f.getRssi() + "/" + f.getType()).toList().toString());
    }
}
