/*
 * Exercises the log features through MainActivity with a Detector loaded from logs.json over USB:
 * downloading and clearing the device log, the phone-side scan log, and IO and AI-mode recordings
 * shared as zips. connect builds the app before each test and waits for scanning and a config, and
 * close releases both afterwards. records parses the first zip entry of a log file as
 * ScanResultMsg records. sharedZip follows the chooser intent to the shared file in the external
 * files dir and returns its text. pref waits for the ConfigFragment and the given key, then clicks
 * it.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import ru.ixsatia.uavconfdetector.dev.DeviceLink;
import ru.ixsatia.uavconfdetector.dev.RunApp;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.GetLogRecordMsg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import standin.detector.Detector;

/** The log jobs run from the app's own screens with the detector stand-in plugged in over USB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
public class LogJobsTest {

    // Set in connect before each test and released in close after it.
    Detector d;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void connect() throws Exception {
        d = new Detector(Path.of("src/test/resources/scenarios/logs.json"));
        DeviceLink.plugUsb(grant(), d);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        await(() -> d.isScanning() && a.getLastConfig() != null);
    }

    @After
    public void close() {
        controller.close();
        d.close();
    }

    /** The app with its permissions granted; FileProvider forgets the folders of earlier tests (it keeps them statically). */
    static Application grant() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // grant runs on every test's connect, after sCache is cleared, so each test resolves
        // FileProvider paths under its own app instance.
        Application app = RuntimeEnvironment.getApplication();
        RunApp.grantManifestPermissions(app);
        return app;
    }

    static void await(BooleanSupplier cond) {
        // Delegates to LinkedAppTest.await with a 15 s limit, which also sleeps 20 ms between
        // looper steps.
        LinkedAppTest.await("condition", 15, cond);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // idleMainLooper without a duration runs only the tasks that are already due.
        ShadowLooper.idleMainLooper();
    }

    /** The scans of a scan log file, read as the log viewer reads them. */
    public static List<ScanResultMsg> records(File zip) throws Exception {
        List<ScanResultMsg> res = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Only the zip's first entry is read; the iterator parses records until that stream
            // ends.
            Iterator<ScanResultMsg> it = ScanResultMsg.parseInputStream(new BufferedInputStream(z.getInputStream(z.entries().nextElement())));
            while (it.hasNext()) res.add(it.next());
        }
        return res;
    }

    static RecyclerView openLogList(MainActivity a) {
        // btnLogList exists only once Help is shown, so each step waits for the next view to
        // appear.
        a.findViewById(R.id.btnHelp).performClick();
        await(() -> a.findViewById(R.id.btnLogList) != null);
        a.findViewById(R.id.btnLogList).performClick();
        await(() -> a.findViewById(R.id.logFileRecyclerList) != null);
        return a.findViewById(R.id.logFileRecyclerList);
    }

    /** The device log is read record by record into a listed scanlog file, then cleared. */
    @Test
    public void deviceLogDownloadAndClear() throws Exception {
        RecyclerView list = openLogList(a);
        TextView fromDevice = a.findViewById(R.id.logFromDevice);
        // Waits until the device-log label's count text contains "(1", and later "(0" after
        // clearing.
        await(() -> fromDevice.getText().toString().contains("(1"));
        assertEquals(View.VISIBLE, fromDevice.getVisibility());
        fromDevice.performClick();
        // The download counts as finished once one file is listed and the Detector is scanning
        // again.
        await(() -> list.getAdapter().getItemCount() == 1 && d.isScanning());
        List<ScanResultMsg> recs = records(a.getScanResultLogger().getScanLog().getLogs()[0]);
        assertTrue(recs.size() >= 10); // the scenario's 9 records, then the frames streamed since
        List<Integer> asked = d.getRequests().stream().filter(m -> m.getType() == MsgType.GET_LOG_RECORD)
                .map(m -> ((GetLogRecordMsg) m).getRecNum()).toList();
        // Record numbers are asked from 0 through recs.size(); with 10 records that is 0..10,
        // eleven requests, one more than the records kept.
        assertEquals(IntStream.rangeClosed(0, recs.size()).boxed().toList(), asked);
        // In this scenario, the first two records are 10 epoch units apart.
        assertEquals(10, recs.get(1).getEpoch() - recs.get(0).getEpoch());
        assertEquals(-84f, recs.get(2).getFreqs().stream().filter(f -> f.getFreqMHz() == 5760).findFirst().get().getRssi(), 0);
        assertTrue(recs.get(9).getFreqs().stream().anyMatch(f -> f.getFreqMHz() == 5760 && f.getRssi() > -81));
        click(R.id.clearDeviceLog);
        await(() -> fromDevice.getText().toString().contains("(0"));
        // A log size of 0 confirms that the clear reached the Detector itself.
        assertEquals(0, d.getLogSize());
    }

    void pref(String key) {
        // The pattern variable p exists only inside the lambda, so the fragment is looked up again
        // to click.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("ConfigFragment") instanceof PreferenceFragmentCompat p
                && p.findPreference(key) != null);
        ((PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("ConfigFragment")).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The zip the app shared last, with its one entry's text. */
    String sharedZip(String prefix) throws Exception {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        // The file name is the stream URI's last path segment, resolved under
        // getExternalFilesDir(null).
        String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        assertTrue(name, name.startsWith(prefix));
        try (ZipFile z = new ZipFile(new File(a.getExternalFilesDir(null), name))) {
            // The entry is decoded as US-ASCII, enough for the JSON type names the tests search
            // for.
            return new String(z.getInputStream(z.entries().nextElement()).readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    /** cfgScanLog on records the streamed scans, Help shows it, logSave closes the file into the list. */
    @Test
    public void phoneScanLog() throws Exception {
        click(R.id.btnConfig);
        // lastEpoch is read by reflection before logging is switched on, so a larger value later
        // shows that a new slot was kept.
        long slot = ReflectionHelpers.getField(a.getScanResultLogger(), "lastEpoch");
        pref("cfgScanLog");
        // a scan is kept each 10 s slot: the file's first one comes within 10 s
        await(() -> a.getScanResultLogger().getScanLog().isLogging() && (long) ReflectionHelpers.getField(a.getScanResultLogger(), "lastEpoch") > slot);
        RecyclerView list = openLogList(a);
        Button save = a.findViewById(R.id.logSave);
        assertTrue(save.isEnabled());
        // Saving must list one file, disable the button, and leave logging on.
        save.performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(save.isEnabled());
        assertTrue(a.getScanResultLogger().getScanLog().isLogging());
        ScanResultMsg rec = records(a.getScanResultLogger().getScanLog().getLogs()[0]).get(0);
        assertEquals(List.of(5750f, 5760f, 5770f), rec.getFreqs().stream().filter(f -> f.getType() == SigType.FPV).map(FreqScanResult::getFreqMHz).toList());
        // The kept scan's epoch is a multiple of 10, the start of its slot.
        assertEquals(0, rec.getEpoch() % 10);
        click(R.id.btnHelp);
        await(() -> a.findViewById(R.id.scanlogStateValue) != null);
        // Right after saving, Help shows 0 hours and 0 minutes written.
        assertEquals(a.getString(R.string.write_cln_pd_ps_pd_ps, 0, a.getString(R.string.h_pnt), 0, a.getString(R.string.min_pnt)),
                ((TextView) a.findViewById(R.id.scanlogStateValue)).getText().toString());
    }

    /** writeIo records the received bytes into an alissum zip, writeAiMode runs AI_MODE and records AI_DATA; each is shared when switched off. */
    @Test
    public void ioAndAiModeRecording() throws Exception {
        click(R.id.btnConfig);
        pref("writeIo");
        int frames = d.getFrameCount();
        // Waits for more than two new frames, so the recording holds SCAN_RESULT data.
        await(() -> d.getFrameCount() > frames + 2);
        // Clicking writeIo a second time switches recording off and shares the zip.
        pref("writeIo");
        assertTrue(sharedZip("alissum-").contains("\"type\":\"SCAN_RESULT\""));

        pref("writeAiMode");
        // AI mode is on at the Detector and scanning has stopped there.
        assertTrue(d.isAiMode() && !d.isScanning());
        long at = System.currentTimeMillis();
        // Lets at least one second of wall time pass while AI mode records.
        await(() -> System.currentTimeMillis() > at + 1000);
        pref("writeAiMode");
        assertTrue(!d.isAiMode() && d.isScanning());
        String ai = sharedZip("alissum-");
        // The AI zip must contain AI_DATA and no SCAN_RESULT, since the Detector wasn't scanning
        // while it was recorded.
        assertTrue(ai.contains("\"type\":\"AI_DATA\"") && !ai.contains("SCAN_RESULT"));
    }
}
