/*
 * Drives the Help and Config screens and Config's EW section through MainActivity, with a Detector
 * plugged in over USB. For update checks, an UpdateServer is used whose index URL is passed in the
 * uavconf.updates.url system property. start loads a scenario file, builds the activity and waits
 * until the detector scans and the app holds a config. Each test then clicks views and polls with
 * await. Messages the app sent are read back from d.getRequests() through last, and device-side
 * state through d.getConfig and d.getMessage. close tears down the activity and detector and
 * clears the property after each test.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ru.ixsatia.uavconfdetector.dev.DeviceLink;
import ru.ixsatia.uavconfdetector.dev.RunApp;
import ru.ixsatia.uavconfdetector.utils.TimePreference;
import ru.ixsatia.uavconfdetpojo.EwState;
import ru.ixsatia.uavconfdetpojo.EwTarget;
import ru.ixsatia.uavconfdetpojo.msg.AiPriorMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigEwMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.EpochMsg;
import ru.ixsatia.uavconfdetpojo.msg.EwOutputStatesMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavpojo.misc.BlobVersion;
import standin.detector.Detector;
import standin.updates.UpdateServer;

/** Help, Config and EW control from the app's start, with the detector and update server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
public class HelpConfigScreensTest {

    // These three are set by start and released by close; close checks for null, because they stay
    // null if start never ran.
    Detector d;
    ActivityController<MainActivity> controller;
    MainActivity a;

    void start(String scenario) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RunApp.grantManifestPermissions(app);
        // The Detector is built straight from a scenario file path, and the link here is always
        // USB.
        d = new Detector(Path.of(scenario));
        DeviceLink.plugUsb(app, d);
        // setup() takes the activity through create, start and resume, so the app begins
        // connecting during this call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // The tests read config-driven values right after start, so this waits both for scanning
        // and for getLastConfig to be set.
        await(() -> d.isScanning() && a.getLastConfig() != null);
    }

    @After
    public void close() {
        if (controller != null) controller.close();
        if (d != null) d.close();
        // The property is cleared so that a later test doesn't point the app at an UpdateServer
        // that has already been closed.
        System.clearProperty("uavconf.updates.url");
    }

    static void await(BooleanSupplier cond) {
        // Polls with a 15 s wall-clock limit, idling the main looper 20 ms per step; unlike
        // LinkedAppTest.await, it doesn't call Thread.sleep between steps.
        for (long end = System.currentTimeMillis() + 15000; !cond.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    String text(int id) {
        View v = a.findViewById(id);
        // A missing or non-visible view reads as an empty string, so awaits built on
        // text(..).contains(..) keep polling instead of throwing while a screen is built.
        return v == null || v.getVisibility() != View.VISIBLE ? "" : ((TextView) v).getText().toString();
    }

    /** The device summary, the serial copied, the manual, and the update server's newer app, firmware and hardware. */
    @Test
    public void helpShowsDeviceAndUpdates() throws Exception {
        try (UpdateServer updates = new UpdateServer(Path.of("stubs/updates/example"))) {
            // The full index URL is the server's base URL plus UpdateServer.INDEX, and it is set
            // before the app starts.
            System.setProperty("uavconf.updates.url", updates.url() + UpdateServer.INDEX);
            start("stubs/detector/scenario-a8.json");
            a.findViewById(R.id.btnHelp).performClick();
            // Waits for all three update labels, which fill in on later looper turns, before the
            // device fields are checked.
            await(() -> text(R.id.lblNewHw).contains("8.2") && text(R.id.btnUpdateApk).contains("2.9.0") && text(R.id.btnUpdateFirm).contains("8.2"));
            String serial = d.getConfig().getMd5Serial();
            // The ranges are shown one per line, and every line but the last ends with a comma.
            assertEquals("1000-1680,\n2350-2550,\n3080-3500,\n5500-6700", text(R.id.rangesValue));
            assertTrue(text(R.id.lblSerial).contains(serial));

            // A long click on the serial label must put exactly the getMd5Serial text into the
            // clipboard's primary clip.
            a.findViewById(R.id.lblSerial).performLongClick();
            assertEquals(serial, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
            a.findViewById(R.id.btnPdfManual).performClick();
            Intent pdf = shadowOf(a).getNextStartedActivity();
            assertEquals("application/pdf", pdf.getType());
            // The manual opens as a view intent of type application/pdf whose URI ends with
            // help_A8.pdf.
            assertTrue(pdf.getData().toString().endsWith("/help_A8.pdf"));

            a.findViewById(R.id.btnUpdateApk).performClick();
            List<Intent> started = new ArrayList<>();
            // started.add always returns true, so the condition both detects and consumes the
            // first started activity; peeking first avoids taking a null.
            await(() -> shadowOf(a).peekNextStartedActivity() != null && started.add(shadowOf(a).getNextStartedActivity()));
            assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
            assertEquals("application/vnd.android.package-archive", started.get(0).getType());
            // The alissum.apk file saved in getFilesDir() must match the served blob byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/updates/example/blobs/alissum-2.9.0.apk")),
                    Files.readAllBytes(new File(a.getFilesDir(), "alissum.apk").toPath()));
        }
    }

    /** The update server's index: the newest firmware within the device's hardware range, versions compared as numbers by level. */
    @Test
    public void updateVersionsCompareByLevel() throws Exception {
        // A private index with three firmwares, listed out of version order, replaces the example
        // one for this test.
        Path dir = Files.createTempDirectory("updates");
        // ${base} is left in the JSON for the server to fill in with its own URL, as the expected
        // updates.url() + "/a" below shows.
        Files.writeString(dir.resolve("firms.json"), "[{\"version\":\"8.10\",\"url\":\"${base}/a\",\"minHwVersion\":\"8.0\",\"maxHwVersion\":\"8.f\"},"
                + "{\"version\":\"9.0\",\"url\":\"${base}/b\",\"minHwVersion\":\"9.0\",\"maxHwVersion\":\"9.f\"},"
                + "{\"version\":\"8.9\",\"url\":\"${base}/c\",\"minHwVersion\":\"8.0\",\"maxHwVersion\":\"8.f\"}]");
        try (UpdateServer updates = new UpdateServer(dir)) {
            System.setProperty("uavconf.updates.url", updates.url() + UpdateServer.INDEX);
            // For hardware 8.1, both 8.10 and 8.9 lie in the 8.0–8.f range, and 9.0 doesn't. 8.10
            // must win, so the second level compares as numbers (10 > 9), not as text, where "8.9"
            // would sort higher.
            assertEquals(updates.url() + "/a", FirmwareDownloader.getLastFirmware(BlobVersion.getHwVersionNum("8.1")).getUrl());
            // No entry's hardware range covers 7.5, so no firmware is returned.
            assertNull(FirmwareDownloader.getLastFirmware(BlobVersion.getHwVersionNum("7.5")));
        }
        // The same per-level rule applies to getHwVersionNum directly: the second level decides,
        // 10 > 9, before the third level counts.
        assertTrue(BlobVersion.getHwVersionNum("2.10.0") > BlobVersion.getHwVersionNum("2.9.1"));
        // A missing trailing level compares equal to zero.
        assertEquals(BlobVersion.getHwVersionNum("2.8"), BlobVersion.getHwVersionNum("2.8.0"));
    }

    // Returns the Config fragment once the given key exists and is visible, which the tests use as
    // the sign that the device-dependent part is built; f is looked up only once, so the lambda
    // keeps polling that instance.
    PreferenceFragmentCompat openConfig(String key) {
        a.findViewById(R.id.btnConfig).performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("ConfigFragment");
        await(() -> f.findPreference(key) != null && f.findPreference(key).isVisible());
        return f;
    }

    <T extends Msg> T last(MsgType type) {
        // Returns the latest request of the given type, or null if none was sent; reduce keeps the
        // second of each pair, so it ends on the last match. The cast is unchecked, so a wrong T
        // fails only where the caller uses the result.
        return (T) d.getRequests().stream().filter(m -> m.getType() == type).reduce((x, y) -> y).orElse(null);
    }

    /** Device values shown, a changed setting sent as its message, app settings applied, the device clock set. */
    @Test
    public void configSettingsTakeEffect() throws Exception {
        start("src/test/resources/scenarios/config-a8eef.json");
        PreferenceFragmentCompat f = openConfig("FineModeMsg_active");
        // 1500 and FIELD come from the scenario, so waiting for them makes sure the preferences
        // hold the device's values before any of them is changed.
        await(() -> "1500".equals(((ListPreference) f.findPreference("ConfigA8Msg_maxUsbCurChrgmA")).getValue())
                && "FIELD".equals(((ListPreference) f.findPreference("AiPriorMsg_aiPrior")).getValue()));

        // The vibro switch is clicked once, and both the CONFIG message sent and the Detector's
        // stored config must then have indVibro false, while the message leaves hwVers null.
        f.findPreference("ConfigMsg_indVibro").performClick();
        ConfigMsg sent = last(MsgType.CONFIG);
        assertFalse(sent.isIndVibro());
        assertNull(sent.getHwVers());
        assertFalse(d.getConfig().isIndVibro());
        // callChangeListener runs the listener as if CITY had been picked; it must accept the
        // value, and the Detector must already hold the new AI_PRIOR without any wait.
        assertTrue(f.findPreference("AiPriorMsg_aiPrior").callChangeListener("CITY"));
        assertEquals("CITY", ((AiPriorMsg) d.getMessage(MsgType.AI_PRIOR)).getAiPrior().name());

        // cfgSndInApp and cfgScanLog are checked against app state (sound in the APK, scan
        // logging), not against messages to the device.
        f.findPreference("cfgSndInApp").performClick();
        assertTrue(a.isSoundInApk());
        f.findPreference("cfgScanLog").performClick();
        assertTrue(a.getScanResultLogger().getScanLog().isLogging());

        f.findPreference("EpochMsg_epoch").performClick();
        TimePreference time = f.findPreference("EpochMsg_epoch");
        // The preference is bound to two rows in turn, as a RecyclerView does when it recycles
        // rows; the value set afterwards must appear in row, the one bound last.
        View row = LayoutInflater.from(a).inflate(R.layout.plain_text_preference, null);
        time.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(LayoutInflater.from(a).inflate(R.layout.plain_text_preference, null)));
        time.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row)); // the row recycled for it
        // 61 s is shown as 1 min 1 s, with each number preceded by a space.
        time.setPreferenceValue(61L);
        assertEquals(" 1" + a.getString(R.string.min_pnt) + " 1" + a.getString(R.string.sec_pnt),
                ((TextView) row.findViewById(R.id.plain_text_preference_text_view)).getText().toString());
        EpochMsg epoch = last(MsgType.EPOCH);
        // After the epoch preference's click, the last EPOCH carries the default zone as whole
        // hours of its raw offset, without daylight saving.
        assertEquals(TimeZone.getDefault().getRawOffset() / 3600000, epoch.getZone());
        // The epoch is in seconds and must lie within 5 s of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - epoch.getEpoch()) < 5);
        // Picking zone 3 sends a new EPOCH whose zone is 3.
        assertTrue(f.findPreference("EpochMsg_zone").callChangeListener("3"));
        assertEquals(3, ((EpochMsg) last(MsgType.EPOCH)).getZone());
        // The "test" preference must make the app request both the EW hardware and the EW config.
        f.findPreference("test").performClick();
        assertTrue(last(MsgType.GET_EW_HARDWARE) != null && last(MsgType.GET_CONFIG_EW) != null);
    }

    /** Keys a proto lacks are hidden: by its message types (FINE_MODE) and by its hardware (sound, headphones). */
    @Test
    public void configHidesWhatTheProtoLacks() throws Exception {
        // The four keys expected to be visible and the five expected to be hidden must follow from
        // this scenario's message types and hardware.
        start("src/test/resources/scenarios/config-a8bga.json");
        PreferenceFragmentCompat f = openConfig("EpochMsg_zone");
        // Waits until the screen has asked for the epoch before checking visibility.
        await(() -> last(MsgType.GET_EPOCH) != null);
        for (String key : new String[]{"ConfigMsg_mode", "ConfigA7Msg_voiceEn", "ConfigA8Msg_maxUsbCurDevmA", "AiPriorMsg_aiPrior"})
            assertTrue(key, f.findPreference(key).isVisible());
        for (String key : new String[]{"ConfigMsg_indSnd", "ConfigMsg_indVibro", "ConfigMsg_indSndLvl", "ConfigA7Msg_indHeadMode", "FineModeMsg_active"})
            assertFalse(key, f.findPreference(key).isVisible());
        // No GET_FINE_MODE request is sent for this proto, which matches its hidden
        // FineModeMsg_active key.
        assertNull(last(MsgType.GET_FINE_MODE));
    }

    // A depth-first walk: a group's matching descendants are added before the group itself, and a
    // matching group is included too. Results follow screen order, which the index lookups in
    // ewTargetsAndOutputs rely on.
    static List<Preference> leaves(PreferenceGroup g, Predicate<Preference> which) {
        List<Preference> res = new ArrayList<>();
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (p instanceof PreferenceGroup sub) res.addAll(leaves(sub, which));
            if (which.test(p)) res.add(p);
        }
        return res;
    }

    static List<Preference> leaves(PreferenceGroup g, String keyPrefix) {
        // Keys are matched by prefix, and preferences without a key never match.
        return leaves(g, p -> p.getKey() != null && p.getKey().startsWith(keyPrefix));
    }

    List<EwTarget> targets() {
        // Reads the targets the Detector currently holds in CONFIG_EW, not the ones the screen
        // shows.
        return ((ConfigEwMsg) d.getMessage(MsgType.CONFIG_EW)).getTargets();
    }

    /** An output switched, a target added, edited and removed on the device, and the section rebuilt from its answers. */
    @Test
    public void ewTargetsAndOutputs() throws Exception {
        start("src/test/resources/scenarios/ew-a8deefrees.json");
        PreferenceFragmentCompat f = openConfig("ConfigMsg_mode");
        PreferenceGroup screen = f.getPreferenceScreen();
        // Waits until the EW section shows the scenario's starting state: one removable target and
        // two output switches.
        await(() -> leaves(screen, "removeTarget").size() == 1 && leaves(screen, "switch").size() == 2);

        // Switching output 1 must reach the Detector as ON at once, while the switch shows as
        // checked only on a later looper turn.
        leaves(screen, "switch").get(1).performClick();
        assertEquals(EwState.ON, ((EwOutputStatesMsg) d.getMessage(MsgType.EW_OUTPUT_STATES)).getOutStates().get(1).getState());
        await(() -> ((SwitchPreference) leaves(screen, "switch").get(1)).isChecked());

        // The Add row is found by its title, matched against R.string.add.
        Preference add = leaves(screen, p -> a.getString(R.string.add).equals(String.valueOf(p.getTitle()))).get(0);
        add.performClick();
        assertEquals(2, targets().size());
        // The new target is appended at index 1, with a minimum frequency of exactly 2350 (delta
        // 0).
        assertEquals(2350, targets().get(1).getFreqMin(), 0);
        await(() -> leaves(screen, "removeTarget").size() == 2);
        // In screen order, editText index 2 is the new target's first field, so its text must be
        // 2350.
        EditTextPreference start = (EditTextPreference) leaves(screen, "editText").get(2);
        assertEquals("2350", start.getText());
        assertTrue(start.callChangeListener("2400"));
        assertEquals(2400, targets().get(1).getFreqMin(), 0);
        // Category titles end with the output suffix " [out 0]", built from R.string.out.
        String out0 = " [" + a.getString(R.string.out) + " 0]";
        // The second target's title must show the edited range 2400-2550 followed by that suffix.
        await(() -> leaves(screen, "targetCat").size() == 2
                && a.getString(R.string.ew_target_ps, "2400-2550" + out0).equals(leaves(screen, "targetCat").get(1).getTitle().toString()));

        // Removing the first target leaves only the edited one, which is now at index 0 with a
        // minimum of 2400.
        leaves(screen, "removeTarget").get(0).performClick();
        assertEquals(1, targets().size());
        assertEquals(2400, targets().get(0).getFreqMin(), 0);
        await(() -> leaves(screen, "removeTarget").size() == 1);
        // Pausing and resuming the activity must rebuild the Config screen with the EW section,
        // without any error on the following looper pass.
        controller.pause().resume(); // the screen comes back with the section built
        ShadowLooper.idleMainLooper();
    }
}
