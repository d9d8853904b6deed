/*
 * Drives MainActivity under Robolectric with no device attached. Each test copies one fixed zip
 * log into the activity's external files directory, or hands it back as a document-picker result.
 * It then opens the list through LogJobsTest.openLogList and checks the list's share, import and
 * delete actions, the viewer's gestures, and the statistics sheet with its CSV export. The helpers
 * pump the main looper through LogJobsTest.await until a row, dialog or started intent exists, so
 * list loads and dialogs finish before the asserts run.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixsatia.uavconfdetector.LogJobsTest.await;
import static ru.ixsatia.uavconfdetector.LogJobsTest.openLogList;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.ixsatia.uavconfdetector.views.AndroidMatrixPlotter;

/**
 * The phone log list and the log viewer, with no device: a scan log of 36 records (9:05, 10:20 and
 * 11:40 UTC, five detections) is put in the app's files or imported through the picker.
 */
@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {

    /**
     * A path relative to the working directory, so the tests must run from the module root for
     * src/test/resources to resolve.
     */
    static final Path FIELD_LOG = Path.of("src/test/resources/logs/field-log.zip");
    /**
     * Built again by start before every test and closed by close after it; a is its activity and
     * dir that activity's external files directory, where putLog writes logs for the list to show.
     */
    ActivityController<MainActivity> controller;
    MainActivity a;
    File dir;

    @Before
    public void start() throws Exception {
        // Set before the activity is built, so the app's date handling and the SimpleDateFormat in
        // importNames both read the times in log names, such as 9-05-00, as UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // LogJobsTest.grant runs before setup, so whatever it sets is already in place when the
        // activity is created.
        LogJobsTest.grant();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        dir = a.getExternalFilesDir(null);
    }

    @After
    public void close() {
        // Closing the controller takes the activity through the rest of its lifecycle, so it does
        // not live on into the next test.
        controller.close();
    }

    /**
     * REPLACE_EXISTING lets a test put the same name twice. The returned file lets callers set its
     * modification time.
     */
    File putLog(String name) throws Exception {
        File f = new File(dir, name);
        Files.copy(FIELD_LOG, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /**
     * findViewHolderForAdapterPosition returns null until the RecyclerView has bound that
     * position, so the helper waits for a holder before taking its item view.
     */
    static View row(RecyclerView list, int pos) {
        await(() -> list.findViewHolderForAdapterPosition(pos) != null);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * The cast assumes the latest dialog is an AlertDialog and fails otherwise. Idling the main
     * looper afterwards lets the work posted by the positive button run before the caller checks
     * the result.
     */
    void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the next started activity, asserts it is a chooser, and returns the intent wrapped
     * inside it, which is the one really being shared. getNextStartedActivity consumes the intent,
     * so each share is read only once.
     */
    Intent shared() {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Shows a single log and taps its row. It waits until the viewer's plotter holds data with 36
     * rows on Y, one per record of the log, before returning the plotter.
     */
    AndroidMatrixPlotter openViewer() throws Exception {
        putLog("scanlog-2026-03-14_9-05-00.zip");
        RecyclerView list = openLogList(a);
        row(list, 0).performClick();
        await(() -> a.logViewerFragment.getMatrixPlotter() != null && a.logViewerFragment.getMatrixPlotter().getData().getCountY() == 36);
        return a.logViewerFragment.getMatrixPlotter();
    }

    /**
     * Every event of one stroke must carry the same down time, because gesture detection measures
     * from it; eventTime is the time of this event.
     */
    static void touch(View v, long down, long at, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    /** The borders as the plot draws them (auto borders are worked out when drawn). */
    static Map.Entry<Double, Double> bordersX(AndroidMatrixPlotter plot) {
        // createBitmap throws for a zero width or height, so callers wait until the plot is laid
        // out, as viewer does with getWidth() > 0.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
        return plot.getMatrixPlotter().getBordersX();
    }

    /** Two fingers on the centre line, moved from one distance apart to another. */
    static void pinch(View v, float from, float to) {
        // One down time is shared by all eight events, 20 ms apart, with the final UP at t + 140.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        for (int i = 0; i <= 6; i++) {
            // Events 0 and 1 hold the fingers at from; events 2 to 5 widen the gap a quarter step
            // each; event 6 keeps to. For from 100 and to 300: event 2 gives 150, so half is 75,
            // and events 5 and 6 give 300, so half is 150.
            float half = (from + (to - from) * Math.min(Math.max(i - 1, 0), 4) / 4) / 2;
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            c[0].x = v.getWidth() / 2f - half;
            c[1].x = v.getWidth() / 2f + half;
            c[0].y = c[1].y = v.getHeight() / 2f;
            // The order is DOWN for pointer 0, POINTER_DOWN for index 1, four MOVEs, then
            // POINTER_UP for index 1. The pointer index is shifted into the action's index bits.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // The first event reports one pointer and the later ones two, matching the order
            // above.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, i == 0 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The last UP lifts the remaining finger where the left finger ended.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, v.getWidth() / 2f - to / 2, v.getHeight() / 2f, 0));
    }

    /** A tap at the centre, put down that many ms from now. */
    static void tap(View v, long in) {
        // The offset lets a second tap land soon after the first; viewer taps at 0 and 150 ms to
        // make a double tap.
        long t = SystemClock.uptimeMillis() + in;
        touch(v, t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    BottomSheetDialog openSheet(AndroidMatrixPlotter plot) {
        tap(plot, 0);
        // The sheet is not shown at once after the tap, so this waits until the latest dialog is a
        // showing BottomSheetDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog d && d.isShowing());
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Selects the tab and waits for the pager to reach it, so the export uses that table. The CSV
     * is then read from the cache directory, using the file name at the end of the shared stream
     * URI.
     */
    String exportCsv(Dialog sheet, int tab) throws Exception {
        ((TabLayout) sheet.findViewById(R.id.logTabLayout)).getTabAt(tab).select();
        await(() -> ((ViewPager2) sheet.findViewById(R.id.logStatPagerView)).getCurrentItem() == tab);
        sheet.findViewById(R.id.btnLogTabCsvExport).performClick();
        // The export is started for a result, unlike the list's shares, which are read through
        // shared().
        ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File csv = new File(a.getCacheDir(), uri.getLastPathSegment());
        String text = Files.readString(csv.toPath(), StandardCharsets.UTF_8);
        // Delivering RESULT_OK for the share is what makes the app remove the temporary CSV, as
        // the next assert checks.
        shadowOf(a).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertFalse("deleted after sharing", csv.exists());
        // The text must start with the byte-order mark U+FEFF; it is stripped so callers compare
        // only the table.
        assertEquals('\uFEFF', text.charAt(0));
        return text.substring(1);
    }

    /** The list's row share, PNG share, pack share of the selection, import, delete and delete selected. */
    @Test
    public void logListActions() throws Exception {
        // Modification times of 1000 and 2000 ms fix the order. Row 0 is the newer 12:00 log, as
        // the share assert below shows.
        putLog("scanlog-2026-03-14_9-05-00.zip").setLastModified(1000);
        putLog("scanlog-2026-03-14_12-00-00.zip").setLastModified(2000);
        RecyclerView list = openLogList(a);
        await(() -> list.getAdapter().getItemCount() == 2);
        row(list, 0).findViewById(R.id.logShare).performClick();
        Intent send = shared();
        assertEquals("application/zip", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/scanlog-2026-03-14_12-00-00.zip"));
        // Row 1 is the 9:05 log; its PNG share renders the log into a file in the app's private
        // files named after the log plus .png.
        row(list, 1).findViewById(R.id.imgShare).performClick();
        send = shared();
        assertEquals("image/png", send.getType());
        assertTrue(a.getFileStreamPath("scanlog-2026-03-14_9-05-00.zip.png").length() > 0);

        // With every row selected, sharing the selection packs both logs into one zip in dir,
        // which must hold two entries named after the logs.
        a.findViewById(R.id.logAllSelect).performClick();
        a.findViewById(R.id.menuMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.logSelectedShare, 0);
        Uri pack = shared().getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile z = new ZipFile(new File(dir, pack.getLastPathSegment()))) {
            assertEquals(2, z.size());
            assertNotNull(z.getEntry("scanlog-2026-03-14_9-05-00.zip"));
        }

        a.findViewById(R.id.menuMore).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuUpload, 0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("application/zip", pick.intent.getType());
        // The picked field-log.zip is not named like a log, so it is imported under a new name and
        // the list grows to three.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(FIELD_LOG.toFile().getAbsoluteFile())));
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(a.getString(R.string.logs_loaded), ShadowToast.getTextOfLatestToast());

        // Deleting row 0 asks first, leaving two logs; clearing the selection also asks and must
        // leave no file starting with scanlog.
        row(list, 0).findViewById(R.id.logDelete).performClick();
        answerYes();
        await(() -> list.getAdapter().getItemCount() == 2);
        a.findViewById(R.id.logSelectedClear).performClick();
        answerYes();
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, dir.listFiles((d, n) -> n.startsWith("scanlog")).length);
    }

    /** A log that holds no scan still shares as a PNG. */
    @Test
    public void pngShareOfAnEmptyLog() throws Exception {
        // A zip with one empty entry and no scan records; its PNG share must still produce an
        // image/png send.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(dir.toPath().resolve("scanlog-2026-03-14_9-05-00.zip")))) {
            z.putNextEntry(new ZipEntry("empty.log"));
        }
        RecyclerView list = openLogList(a);
        row(list, 0).findViewById(R.id.imgShare).performClick();
        assertEquals("image/png", shared().getType());
    }

    /** Import keeps a log's own scanlog name, names other zips by the current time, each its own, refuses what is not a .zip. */
    @Test
    public void importNames() throws Exception {
        Path tmp = Files.createTempDirectory("picked");
        // own already has a log name; LOG.ZIP has the right content but an upper-case extension;
        // other.zip holds different bytes.
        Path own = Files.copy(FIELD_LOG, tmp.resolve("scanlog-2026-03-14_9-05-00.zip"));
        Path upper = Files.copy(FIELD_LOG, tmp.resolve("LOG.ZIP"));
        Path other = tmp.resolve("other.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(other))) {
            z.putNextEntry(new ZipEntry("other.log"));
            z.write("another log".getBytes(StandardCharsets.US_ASCII));
        }
        RecyclerView list = openLogList(a);
        a.openLogFile();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(own.toFile()));
        clip.addItem(new ClipData.Item(Uri.fromFile(FIELD_LOG.toFile().getAbsoluteFile())));
        clip.addItem(new ClipData.Item(Uri.fromFile(other.toFile())));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Cut to whole seconds because generated names carry only seconds, so a name made in this
        // second still parses to at least before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        await(() -> list.getAdapter().getItemCount() == 3);
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals("scanlog-2026-03-14_9-05-00.zip", names[0]);
        Set<String> contents = new HashSet<>();
        for (int i = 1; i <= 2; i++) {
            // H without a leading zero matches names such as 9-05-00.
            long named = new SimpleDateFormat("'scanlog-'yyyy-MM-dd_H-mm-ss'.zip'").parse(names[i]).getTime();
            assertTrue(names[i], named >= before && named <= System.currentTimeMillis() + 1000);
            contents.add(Arrays.toString(Files.readAllBytes(new File(dir, names[i]).toPath())));
        }
        // Both contents must be present, so two imports made within one second still get two
        // different files.
        assertEquals(Set.of(Arrays.toString(Files.readAllBytes(FIELD_LOG)), Arrays.toString(Files.readAllBytes(other))), contents);

        a.openLogFile();
        pick = shadowOf(a).getNextStartedActivityForResult();
        // LOG.ZIP is refused with the couldnt_open_file toast, and dir still holds three files.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upper.toFile())));
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.couldnt_open_file), ShadowToast.getTextOfLatestToast());
        assertEquals(3, dir.list().length);
    }

    /** The waterfall of a log, its zoom, scroll and double-tap reset, the statistics sheet, zoom to a detection, CSV share, help. */
    @Test
    public void viewer() throws Exception {
        AndroidMatrixPlotter plot = openViewer();
        await(() -> plot.getWidth() > 0);
        Map.Entry<Double, Double> auto = bordersX(plot);
        // Auto borders exist only after a draw, which bordersX performs; here they span 1000 to
        // 6100 on X.
        assertEquals(1000, auto.getKey(), 0.01);
        assertEquals(6100, auto.getValue(), 0.01);
        // Spreading the fingers from 100 to 300 px zooms in, so both X borders move strictly
        // inside the auto range.
        pinch(plot, 100, 300);
        Map.Entry<Double, Double> zoomed = plot.getMatrixPlotter().getBordersX();
        assertTrue(zoomed.toString(), zoomed.getKey() > 1000 && zoomed.getValue() < 6100);
        long t = SystemClock.uptimeMillis();
        float y = plot.getHeight() / 2f;
        touch(plot, t, t, MotionEvent.ACTION_DOWN, 300, y);
        // A drag from x 300 to 200 in 20 px steps raises the left border, so the view moves toward
        // higher X values.
        for (int i = 1; i <= 5; i++) touch(plot, t, t + 20 * i, MotionEvent.ACTION_MOVE, 300 - 20 * i, y);
        touch(plot, t, t + 120, MotionEvent.ACTION_UP, 200, y);
        assertTrue(plot.getMatrixPlotter().getBordersX().getKey() > zoomed.getKey());
        tap(plot, 0);
        tap(plot, 150);
        // Two taps 150 ms apart form a double tap; running the looper for another second lets any
        // pending tap timeout pass before the borders are checked against auto.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(auto, bordersX(plot));

        BottomSheetDialog sheet = openSheet(plot);
        await(() -> sheet.findViewById(R.id.totalDetections) != null);
        assertEquals(a.getString(R.string.total_cln_ps, 5), ((TextView) sheet.findViewById(R.id.totalDetections)).getText().toString());
        RecyclerView table = sheet.findViewById(R.id.logDetectionRecycleView);
        // Row 0 is detection 1 (FPV at 5760). Choosing it closes the sheet and zooms X to 5760 ±
        // 200, giving 5560 to 5960.
        row(table, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isShowing());
        assertEquals(Map.entry(5560.0, 5960.0), plot.getMatrixPlotter().getBordersX());
        assertEquals(Map.entry(1773479100.0, 1773479180.0 + 30), plot.getMatrixPlotter().getBordersY());

        Dialog again = openSheet(plot);
        // The sheet was opened again without picking a tab, so the export uses whichever tab it
        // shows; it is dismissed without returning a share result.
        again.findViewById(R.id.btnLogTabCsvExport).performClick();
        Intent send = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".csv"));
        again.dismiss();

        a.findViewById(R.id.logViewerHelpButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnDoubleTapHelp) != null);
        // The help dialog's double-tap button resets the zoom just as a double tap does.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDoubleTapHelp).performClick();
        assertEquals(auto, bordersX(plot));
    }

    /** The three tables as their CSV: each detection's start and duration, counts per 1000 MHz band and per hour. */
    @Test
    public void tablesAsCsv() throws Exception {
        Dialog sheet = openSheet(openViewer());
        // The detection table lists one numbered row per detection, separated by semicolons, with
        // the start as hours, minutes and seconds and the duration without hours.
        assertEquals("""
                ;Тип БПЛА;Частота;Время начала;Время обнаружения
                1;FPV;5760;09ч. 05м. 10с.;01м. 10с.
                2;Цифровой;2440;10ч. 20м. 20с.;01м. 10с.
                3;FPV;1280;10ч. 20м. 30с.;40с.
                4;FPV;5800;11ч. 40м. 00с.;50с.
                5;Wi-Fi;2410;11ч. 40м. 00с.;01м. 50с.""", exportCsv(sheet, 0));
        // Only bands that hold a detection appear: 1280 falls in 1000–2000; 2410 (Wi-Fi) and 2440
        // (digital) in 2000–3000; 5760 and 5800 (both FPV) in 5000–6000. The last column is the
        // row total.
        assertEquals("""
                ;Wi-Fi;Цифровой;FPV;Все
                1000 - 2000 МГц;0;0;1;1
                2000 - 3000 МГц;1;1;0;2
                5000 - 6000 МГц;0;0;2;2""", exportCsv(sheet, 1));
        // Hours are counted by start time: 9:05 FPV; 10:20 digital and 10:20 FPV; 11:40 FPV and
        // 11:40 Wi-Fi, so 11–12 totals 2.
        assertEquals("""
                ;Wi-Fi;Цифровой;FPV;Все
                9 - 10 ч.;0;0;1;1
                10 - 11 ч.;0;1;1;2
                11 - 12 ч.;1;0;1;2""", exportCsv(sheet, 2));
    }
}
