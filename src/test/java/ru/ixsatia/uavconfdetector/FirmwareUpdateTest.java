/*
 * Robolectric tests of firmware flashing and sound-pack writing, driven through MainActivity's
 * buttons against a scripted Detector. The Detector records every request, the image it was
 * flashed with and its versions per sub-module. launch builds the activity, and on the first call
 * it also plugs a new Detector in over USB. d is kept across launches within a test, so a second
 * start finds the same device in the state the first left it. The tests compare the sequence of
 * sent MsgTypes, the reported versions and the received bytes with what the app should send, and
 * close releases the detector after each test.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.ixsatia.uavconfdetector.dev.DeviceLink;
import ru.ixsatia.uavconfdetector.dev.RunApp;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanMsg;
import ru.ixsatia.uavenc.Enc;
import standin.detector.Detector;
import standin.detector.Scenario;
import standin.updates.UpdateServer;

/** Firmware updates and the sound pack through the app's screens, with the detector stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
public class FirmwareUpdateTest {

    // Kept between launches, so the bootloader state and versions carry over to the next start.
    Detector d;
    MainActivity a;

    /** Starts the app, as the user does, with the device d (plugged in at the first start). */
    void launch(Scenario sc) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RunApp.grantManifestPermissions(app);
        // Plugs in a new Detector only when none exists. With d already set, by pairBluetooth or
        // an earlier launch, sc is ignored, which is why later calls pass null.
        if (d == null) DeviceLink.plugUsb(app, d = new Detector(sc));
        // setup takes the activity through create, start and resume before it is returned.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Scenario scenario(String name) throws Exception {
        // Resolved against the working directory, so the tests must run from the module folder.
        return Scenario.load(Path.of("src/test/resources/scenarios/" + name));
    }

    @After
    public void close() {
        // Releases the detector after each test, whether it passed or failed.
        if (d != null) d.close();
    }

    static void await(BooleanSupplier cond) {
        await(cond, 15);
    }

    // Delegates with a fixed label; one-argument callers get 15 s, and the multi-block flash asks
    // for 30.
    static void await(BooleanSupplier cond, int seconds) {
        LinkedAppTest.await("condition", seconds, cond);
    }

    void click(int id) {
        // Waits until the view exists and is enabled, clicks it, then runs the queued main-looper
        // tasks so the click's effects are visible when this returns.
        await(() -> a.findViewById(id) != null && a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    List<MsgType> sent() {
        // Only the types of the requests the device received, in the order of getRequests.
        return d.getRequests().stream().map(Msg::getType).toList();
    }

    /**
     * Connected over Bluetooth, Help's update button asks to move to USB; once plugged in, the device is sent to its
     * bootloader and the app exits; the next start flashes the bundled firmware.
     */
    @Test
    public void bundledFirmwareThroughTheBootloader() throws Exception {
        // Pairs the device over Bluetooth before any launch, so launch keeps this d and does not
        // plug it into USB.
        DeviceLink.pairBluetooth(RuntimeEnvironment.getApplication(), d = new Detector(scenario("firmware-a8.json")), "00:11:22:33:44:55");
        launch(null);
        await(() -> a.findViewById(R.id.btnConfig).isEnabled());
        click(R.id.btnHelp);
        click(R.id.btnUpdateFirm);
        // The device is plugged into USB while the move-to-USB dialog is open; the positive button
        // then sends it to the bootloader.
        DeviceLink.plugUsb(a, d);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sub-module 0 must be in the bootloader and the app must be closing, as described for
        // this test.
        await(() -> d.isBootload(0) && a.isFinishing());
        // The second start finds the same device, now in its bootloader, which offers the bundled
        // firmware.
        launch(null);
        click(R.id.btnFirmApk);
        assertEquals(a.getString(R.string.hw_nl_boot_nl_fw, "8.1", "8.1", "8.1"), text(R.id.lblUfVers));
        assertEquals(a.getString(R.string.firmware_ps, "8.1.1"), text(R.id.btnFirmApk));
        TextView status = a.findViewById(R.id.lblFirmware);
        String done = a.getString(R.string.flashing_success_ended);
        // A successful bundled flash also ends with the app finishing and the success toast.
        await(() -> a.isFinishing() && done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(done, status.getText().toString());
        assertEquals("8.1.1", d.getVers(0).getFwVers());
        assertFalse(d.isBootload(0));
    }

    /** A firmware file as uavenc.Enc makes it, with a zero key: blocks of the image as they are, its MD5 last. */
    static byte[] firmware(String fw, String hwMin, String hwMax, byte[] image) throws Exception {
        // Writes the firmware version first, then the minimum and maximum hardware versions, then
        // the encoded image.
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        Enc.putFwVersion(f, fw);
        Enc.putHwVersions(f, hwMin, hwMax);
        Enc.enc(new byte[256], new ByteArrayInputStream(image), f);
        return f.toByteArray();
    }

    static String md5(byte[] b) throws Exception {
        // Lower-case hex MD5, the form used as the key into sc.firmwares.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
    }

    /** The online firmware is the newest one whose hardware range holds the device's hardware. */
    @Test
    public void onlineFirmwareForTheDevicesHardware() throws Exception {
        Path folder = Files.createTempDirectory("updates");
        byte[] image = new byte[900];
        // A fixed seed gives the same 900 bytes on every run, so the scenario can map their MD5 to
        // 8.3.
        new Random(83).nextBytes(image);
        // Three firmwares: 8.2 and 8.3 for hardware 8.0 to 8.f, and 9.1 for 9.0 to 9.f. Only 8.3
        // carries the real image.
        Files.write(folder.resolve("8.3.bin"), firmware("8.3", "8.0", "8.f", image));
        Files.write(folder.resolve("8.2.bin"), firmware("8.2", "8.0", "8.f", new byte[300]));
        Files.write(folder.resolve("9.1.bin"), firmware("9.1", "9.0", "9.f", new byte[300]));
        // The index lists 8.2, 9.1, 8.3 in that order, so the choice cannot rest on position. For
        // example, 8.2/8.0/8.f becomes
        // {"name":"v","version":"8.2","url":"${base}/8.2.bin","minHwVersion":"8.0","maxHwVersion":"8.f"},
        // with ${base} kept as literal text in the JSON.
        Files.writeString(folder.resolve("firms.json"), "[" + Stream.of("8.2/8.0/8.f", "9.1/9.0/9.f", "8.3/8.0/8.f").map(v -> v.split("/"))
                .map(v -> "{\"name\":\"v\",\"version\":\"" + v[0] + "\",\"url\":\"${base}/" + v[0] + ".bin\",\"minHwVersion\":\"" + v[1] + "\",\"maxHwVersion\":\"" + v[2] + "\"}")
                .collect(Collectors.joining(",")) + "]");
        try (UpdateServer server = new UpdateServer(folder)) {
            // Points the app's update index at the local server; the finally block clears the
            // property so later tests see no override.
            System.setProperty("uavconf.updates.url", server.url() + UpdateServer.INDEX);
            Scenario sc = scenario("firmware-a8.json");
            // The device starts already in its bootloader.
            sc.bootload = true;
            // After flashing an image with this MD5, the device reports firmware 8.3.
            sc.firmwares.put(md5(image), "8.3");
            launch(sc);
            // The label must show 8.3 with the "new" marker. 8.3 beats 8.2 on version, and 9.1 is
            // left out by its hardware range.
            String label = a.getString(R.string.online_firmware_vers_ps, "8.3") + " " + a.getString(R.string.col_new_col);
            await(() -> label.equals(text(R.id.btnFirmOnline)));
            click(R.id.btnFirmOnline);
            await(() -> a.isFinishing());
            // The device received exactly the original image bytes.
            assertArrayEquals(image, d.getFlashed(0));
            assertEquals("8.3", d.getVers(0).getFwVers());
        } finally {
            System.clearProperty("uavconf.updates.url");
        }
    }

    /** A FAIL in the middle of flashing a picked file stops it: no more blocks, no END_FLASHING, the error shows, the app stays. */
    @Test
    public void failMidFlash() throws Exception {
        Scenario sc = scenario("firmware-a8.json");
        sc.bootload = true;
        // With room for 400 and an image of 2000 bytes, the device refuses part way with "flash
        // overflow".
        sc.flashSize = 400;
        launch(sc);
        click(R.id.btnFirmFile);
        // Takes the file-picker intent the button started, then answers it with the temporary
        // file.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), firmware("8.4", "8.0", "8.f", new byte[2000]));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        // After the pick, the button shows the file's version; a second click starts flashing.
        assertEquals(a.getString(R.string.firmware_from_file_ps, "8.4"), text(R.id.btnFirmFile));
        click(R.id.btnFirmFile);
        String err = a.getString(R.string.error_flashing_next_block_cln_ps, "flash overflow");
        await(() -> err.equals(ShadowToast.getTextOfLatestToast()) && a.findViewById(R.id.btnFirmApk).isEnabled());
        // Requests from START_FLASHING onward. indexOf gives -1 and subList throws if flashing
        // never started.
        List<MsgType> flashing = sent().subList(sent().indexOf(MsgType.START_FLASHING), sent().size());
        // The last request sent is the block that was refused.
        assertEquals(MsgType.WRITE_FLASH, flashing.get(flashing.size() - 1));
        assertFalse(flashing.contains(MsgType.END_FLASHING));
        assertTrue(d.isBootload(0) && !a.isFinishing());
        assertEquals("8.1", d.getVers(0).getFwVers());
    }

    /** Help's update button on a multi-block device; the zip picker is answered with that file. */
    void flashZip(File zip) throws Exception {
        launch(scenario("firmware-amk.json"));
        await(() -> a.findViewById(R.id.btnConfig).isEnabled());
        click(R.id.btnHelp);
        click(R.id.btnUpdateFirm);
        // The picker may start only after the clicks return, so the test waits for it.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // A multi-block device asks for a zip rather than a single file.
        assertEquals("application/zip", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    /** Every sub-module, highest deviceId first, gets the newest firmware of the zip that fits its hardware. */
    @Test
    public void multiBlockFromZip() throws Exception {
        flashZip(new File("src/test/resources/scenarios/firmware-amk.zip"));
        // The wait is 30 s because every sub-module is flashed in turn; the toast is compared with
        // literal text.
        await(() -> "Прошито успешно".equals(ShadowToast.getTextOfLatestToast()), 30);
        assertEquals(List.of("a.2", "b.3"), List.of(d.getVers(0).getFwVers(), d.getVers(1).getFwVers()));
        List<Integer> ids = d.getRequests().stream().filter(m -> m.getType() == MsgType.START_FLASHING || m.getType() == MsgType.END_FLASHING)
                .map(Msg::getDeviceId).toList();
        // START and END pairs carry device ids 1, 1, then 0, 0, so sub-module 1 is flashed
        // completely before sub-module 0.
        assertEquals(List.of(1, 1, 0, 0), ids);
        // Every block names the sub-module it is meant for.
        assertTrue(d.getRequests().stream().filter(m -> m.getType() == MsgType.WRITE_FLASH).allMatch(m -> m.getDeviceId() != null));
    }

    /** A zip with no firmware for one sub-module flashes nothing. */
    @Test
    public void zipWithoutAModulesFirmware() throws Exception {
        File zip = File.createTempFile("amk", ".zip");
        // Copies only amk_a.2.bin into a new zip, leaving nothing for sub-module 1.
        try (ZipFile all = new ZipFile("src/test/resources/scenarios/firmware-amk.zip"); ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("amk_a.2.bin"));
            z.write(all.getInputStream(all.getEntry("amk_a.2.bin")).readAllBytes());
        }
        flashZip(zip);
        await(() -> "Нет прошивки для devId: 1".equals(ShadowToast.getTextOfLatestToast()));
        // The missing firmware is found before the device is sent to its bootloader, so nothing
        // changes on it.
        assertFalse(sent().contains(MsgType.TO_BOOTLOAD));
        // Sub-module 0 keeps its old firmware a.1.
        assertEquals("a.1", d.getVers(0).getFwVers());
    }

    /** Help's button writes the proto's sound pack into the device memory with scanning paused, then resumed. */
    @Test
    public void soundPackIntoDeviceMemory() throws Exception {
        launch(scenario("firmware-a8.json"));
        await(() -> a.findViewById(R.id.btnConfig).isEnabled());
        click(R.id.btnHelp);
        click(R.id.btnWriteExtMem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = a.getString(R.string.flashing_success_ended);
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        byte[] pack;
        // The expected bytes come from the app's own asset.
        try (InputStream in = a.getAssets().open("extmem/sound_A8.bin")) {
            pack = in.readAllBytes();
        }
        assertArrayEquals(pack, d.getExtMem());
        assertTrue(d.isExtMemApplied() && d.isScanning());
        // GET_STATE requests are dropped, wherever they fall, so they do not enter the comparison.
        List<Msg> asked = d.getRequests().stream().filter(m -> m.getType() != MsgType.GET_STATE).toList();
        // The CLEAR_LOG index comes from a type list filtered the same way, so it lines up with
        // asked.
        asked = asked.subList(sent().stream().filter(t -> t != MsgType.GET_STATE).toList().indexOf(MsgType.CLEAR_LOG), asked.size());
        List<MsgType> order = new ArrayList<>(List.of(MsgType.CLEAR_LOG, MsgType.SCAN));
        // One WRITE_EXT_MEM for each 256-byte chunk, rounded up: a 1000-byte pack gives (1000 +
        // 255) / 256 = 4 writes.
        order.addAll(Collections.nCopies((pack.length + 255) / 256, MsgType.WRITE_EXT_MEM));
        order.addAll(List.of(MsgType.APPLY_EXT_MEM, MsgType.SCAN));
        assertEquals(order, asked.stream().map(Msg::getType).toList());
        // Of the two SCAN messages, the first stops scanning and the second, after APPLY_EXT_MEM,
        // resumes it.
        assertEquals(List.of(false, true), asked.stream().filter(m -> m instanceof ScanMsg).map(m -> ((ScanMsg) m).isScan()).toList());
    }
}
