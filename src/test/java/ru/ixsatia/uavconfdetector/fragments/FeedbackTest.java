/*
 * Drives the app under Robolectric against a scripted USB detector and a local update server,
 * going from the help screen into feedback collection. It then checks which requests reached the
 * detector, how the voice note controls behave and which four files are handed to the share
 * intent. Each UI step is followed by await, because views and state change only after the app has
 * done its work. The encrypted report is opened with decrypt and unzip. A second test calls
 * FeedbackFragment.ScanTask directly with the parsed manifest to check the frequency runs it
 * chooses.
 */
package ru.ixsatia.uavconfdetector.fragments;

import ru.ixsatia.uavconfdetector.LinkedAppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.ixsatia.uavconfdetector.MainActivity;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.dev.DeviceLink;
import ru.ixsatia.uavconfdetector.dev.Microphone;
import ru.ixsatia.uavconfdetector.dev.RunApp;
import ru.ixsatia.uavconfdetpojo.DetStatisticsRequest;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.AiModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.SdrModeMsg;
import ru.ixsatia.uavenc.DetectorEncryptor;
import standin.detector.Detector;
import standin.updates.UpdateServer;

/** The feedback report, collected as the update server's manifest says, with a voice note, shared encrypted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
public class FeedbackTest {

    // The serial names the manifest file, prefixes the report's file name and is the key the
    // report is deciphered with.
    static final String SERIAL = "3b9d5e1f7a2c4806b1d9e4f2a6c8b0d7";
    // The manifest lives in the same example folder the update server is started from; the second
    // test reads it directly.
    static final Path MANIFEST = Path.of("stubs/updates/example/report_manifest/" + SERIAL + ".json");

    @Test
    public void collectsRecordsAndSharesTheEncryptedReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RunApp.grantManifestPermissions(app);
        Microphone.plug();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates adds its shadow here, so the voice note's player can
        // later be taken as the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The detector replays the feedback.json scenario and records every message the app sends,
        // which getRequests returns.
        Detector d = new Detector(Path.of("src/test/resources/scenarios/feedback.json"));
        DeviceLink.plugUsb(app, d);
        // Both resources close when the try ends, the activity controller before the server; the
        // detector is closed separately in finally.
        try (UpdateServer server = new UpdateServer(Path.of("stubs/updates/example"));
             ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // The update lookup is pointed at the local server's index before the feedback screen
            // is opened.
            System.setProperty("uavconf.updates.url", server.url() + UpdateServer.INDEX);
            MainActivity a = c.get();
            // Waits for a running scan and a received config before help is opened.
            await(() -> d.isScanning() && a.getLastConfig() != null);
            a.findViewById(R.id.btnHelp).performClick();
            await(() -> a.findViewById(R.id.btnFeedback) != null);
            a.findViewById(R.id.btnFeedback).performClick();
            await(() -> a.findViewById(R.id.feedbackBtnSend) != null);
            View send = a.findViewById(R.id.feedbackBtnSend);
            TextView stage = a.findViewById(R.id.stageProgressTitle);
            // Once the stage title has left its waiting text, collection is under way, so the Back
            // press below hits the collecting state.
            await(() -> !stage.getText().toString().equals(a.getString(R.string.collect_pb_waiting_title)));
            a.getOnBackPressedDispatcher().onBackPressed(); // while collecting Back asks; "no" goes on
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // button2 is the dialog's negative button; declining keeps collection running, and the
            // send button is enabled only once it finishes.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
            await(send::isEnabled);

            // the manifest's requests, its AI run over the FPV bins and SDR on the two DIG bins
            List<Msg> req = d.getRequests();
            // Power must be queried, while no feedback-state request may be sent under this
            // manifest.
            assertTrue(req.stream().anyMatch(m -> m.getType() == MsgType.GET_RF_POWER));
            assertTrue(req.stream().noneMatch(m -> m.getType() == MsgType.GET_FB_STATE));
            // One SDR mode message per chosen bin, in this order.
            assertEquals(List.of(2440f, 5820f), req.stream().filter(m -> m instanceof SdrModeMsg)
                    .map(m -> ((SdrModeMsg) m).getFreqMHz()).toList());
            // Only AI messages that switch AI on are counted; exactly one run, 5750 to 5770 MHz,
            // is expected.
            assertEquals(List.of(List.of(5750f, 5770f)), req.stream().filter(m -> m instanceof AiModeMsg ai && ai.isOn())
                    .map(m -> List.of(((AiModeMsg) m).getFreqMinMHz(), ((AiModeMsg) m).getFreqMaxMHz())).toList());

            a.findViewById(R.id.btnVoiceRecord).performClick();
            // Records for about 2.3 s, which the duration label shows in whole seconds as 00:02.
            long stop = System.currentTimeMillis() + 2300;
            await(() -> System.currentTimeMillis() > stop);
            a.findViewById(R.id.btnVoiceRecord).performClick();
            await(() -> a.findViewById(R.id.voiceMessageLayout).isShown());
            assertEquals("00:02", ((TextView) a.findViewById(R.id.tvVoiceDuration)).getText().toString());
            a.findViewById(R.id.btnVoicePlayPause).performClick();
            // Pressing play created a new player, so the last shadow collected belongs to the
            // voice note.
            ShadowMediaPlayer player = players.get(players.size() - 1);
            await(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
            // Seeking to 1500 ms during playback is expected to leave the player paused at or past
            // 1400 ms.
            RunApp.seek(a.findViewById(R.id.voiceSeekBar), 1500);
            await(() -> player.getState() == ShadowMediaPlayer.State.PAUSED && player.getCurrentPositionRaw() >= 1400);

            ((EditText) a.findViewById(R.id.reportMessage)).setText("не видит FPV на 5.8");
            send.performClick();
            await(() -> ShadowDialog.getLatestDialog().isShowing());
            // button1 is the positive button and confirms the send.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent share = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
            assertEquals(a.getString(R.string.telegram_package), share.getPackage());
            List<File> files = new ArrayList<>();
            // Each shared URI is mapped back to a file in the app's storage by file.
            for (Uri u : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) files.add(file(a, u));
            // The shared files come in this order: encrypted report, typed message, voice note,
            // scan log.
            assertEquals(4, files.size());
            assertTrue(files.get(0).getName().startsWith(SERIAL + "_"));
            assertEquals("не видит FPV на 5.8", Files.readString(files.get(1).toPath()));
            // 2 * 2 * 24000 is 96000 bytes, the smallest recording size accepted.
            assertTrue(files.get(2).getName().endsWith(".m4a") && files.get(2).length() > 2 * 2 * 24000);
            assertTrue(files.get(3).getName().startsWith("scanlog-"));

            // the .bin is the report zip, deciphered with the device's serial
            Map<String, String> zip = unzip(decrypt(Files.readAllBytes(files.get(0).toPath()), SERIAL));
            assertEquals(List.of("ai_data.json", "msg_parameters.json", "scan_log.zip", "sdr_data.json"), new ArrayList<>(zip.keySet()));
            assertTrue(zip.get("msg_parameters.json").contains("RF_POWER") && zip.get("msg_parameters.json").contains("DET_SIGNALS"));
            // Splitting on the marker and subtracting one counts its occurrences: three AI records
            // here, two SDR records below.
            assertEquals(3, zip.get("ai_data.json").split("AI_DATA").length - 1);
            assertEquals(2, zip.get("sdr_data.json").split("SDR_DATA").length - 1);
            // A serial that differs only in its first character must make decryption throw
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> decrypt(Files.readAllBytes(files.get(0).toPath()), "0" + SERIAL.substring(1)));

            a.findViewById(R.id.btnVoiceDelete).performClick();
            // Deleting removes the .m4a from storage and hides the voice note layout.
            await(() -> !files.get(2).exists() && !a.findViewById(R.id.voiceMessageLayout).isShown());
            a.getOnBackPressedDispatcher().onBackPressed(); // collected: Back just leaves
            await(() -> a.findViewById(R.id.feedbackBtnSend) == null);
        } finally {
            // The detector is closed even when an assertion fails.
            d.close();
        }
    }

    /** The manifest's jq filters pick the frequencies whose scans pass, as runs of neighbouring bins. */
    @Test
    public void manifestFiltersChooseRunsOfScans() throws Exception {
        // Gson parses the manifest JSON; its scan configurer holds the filters ScanTask applies.
        DetStatisticsRequest manifest = new Gson().fromJson(Files.readString(MANIFEST), DetStatisticsRequest.class);
        // Passing null as the first argument and a default ConfigMsg leaves only the configurer to
        // drive the choice.
        FeedbackFragment.ScanTask task = new FeedbackFragment.ScanTask(null, new ConfigMsg(), manifest.getScanConfigurer());
        // The TreeMap keeps the bins in ascending frequency, the order in which neighbouring bins
        // form runs.
        Map<Float, List<FreqScanResult>> scans = new TreeMap<>();
        scans.put(5740f, List.of(fsr(5740, -104, SigType.NONE)));
        scans.put(5750f, List.of(fsr(5750, -95, SigType.FPV), fsr(5750, -86, SigType.FPV)));
        scans.put(5760f, List.of(fsr(5760, -83, SigType.FPV)));
        scans.put(5770f, List.of(fsr(5770, -94, SigType.FPV)));
        scans.put(5780f, List.of(fsr(5780, -85, SigType.FPV)));
        scans.put(5820f, List.of(fsr(5820, -104, SigType.NONE), fsr(5820, -91, SigType.DIG)));
        // 5770's only scan, at -94 dBm, does not pass, so 5750–5760 and 5780 become separate runs;
        // 5740, typed NONE, is left out.
        assertEquals(List.of(List.of(5750f, 5760f), List.of(5780f)), task.getRangesForAiData(scans));
        // Only 5820 carries a DIG scan, so SDR gets that single bin.
        assertEquals(List.of(List.of(5820f)), task.getRangesForSdr(scans));
    }

    // The third argument is true for every probe scan.
    private static FreqScanResult fsr(float freq, float rssi, SigType type) {
        return new FreqScanResult(freq, rssi, true, type);
    }

    // The URI path is split into at most three pieces: "/cache/report/a.bin" gives "", "cache" and
    // "report/a.bin". The roots files and cache map to the app's internal folders, and any other
    // root maps to its external files folder.
    private static File file(MainActivity a, Uri uri) {
        String[] p = uri.getPath().split("/", 3);
        File dir = p[1].equals("files") ? a.getFilesDir() : p[1].equals("cache") ? a.getCacheDir() : a.getExternalFilesDir(null);
        return new File(dir, p[2]);
    }

    // The encryptor gets the serial and a callback that Base64-decodes a string into the given
    // buffer and returns the number of bytes written; arraycopy throws if the buffer is too small.
    private static byte[] decrypt(byte[] data, String serial) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DetectorEncryptor(serial, (s, buf) -> {
            byte[] b = Base64.getDecoder().decode(s);
            System.arraycopy(b, 0, buf, 0, b.length);
            return b.length;
        }).decrypt(new ByteArrayInputStream(data), out);
        return out.toByteArray();
    }

    // Every entry is read whole as text in the platform charset and stored under its name, and the
    // TreeMap sorts the names.
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), new String(in.readAllBytes()));
        }
        return entries;
    }

    // Delegates to LinkedAppTest.await with the label "condition" and 30.
    static void await(BooleanSupplier cond) {
        LinkedAppTest.await("condition", 30, cond);
    }
}
