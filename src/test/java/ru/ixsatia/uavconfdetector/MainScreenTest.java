/*
 * Runs MainActivity against a Detector built from the mainscreen scenario and plugged in as the
 * USB device through DeviceLink's shadow links. Each test starts the app and waits until the link
 * is up and scanning. It then presses buttons, sends touches or answers dialogs, and checks both
 * the screen and what the Detector received: its request list, stored messages and config. Waiting
 * runs the main looper through LinkedAppTest.await with a 30 s limit, because link traffic arrives
 * asynchronously. One test drives ScanResultVoicer alone, with no device.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ru.ixsatia.uavconfdetector.dev.DeviceLink;
import ru.ixsatia.uavconfdetector.fragments.ConfigFragment;
import ru.ixsatia.uavconfdetector.utils.ScanResultVoicer;
import ru.ixsatia.uavconfdetector.views.AndroidBarChartPlotter;
import ru.ixsatia.uavconfdetector.views.UavThreeSwitch;
import ru.ixsatia.uavconfdetpojo.AiPrior;
import ru.ixsatia.uavconfdetpojo.FreqMode;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.AddBlockFreqsMsg;
import ru.ixsatia.uavconfdetpojo.msg.AiPriorMsg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigA7Msg;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.Defaults;
import ru.ixsatia.uavconfdetpojo.msg.FineModeMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.SigTypesMsg;
import standin.detector.Detector;
import standin.detector.Scenario;

/** The main screen's jobs, the app started with the detector stand-in over USB (scenario mainscreen). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    // The application is used to plug the device in and to read the default shared preferences the
    // app writes.
    final Application app = RuntimeEnvironment.getApplication();
    // Created by start and closed by stop; it stays null in tests that never call start.
    Detector d;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // Tests change the returned Scenario, such as its overflow list or maskMs, before passing it
    // to start.
    static Scenario scenario() throws Exception {
        return Scenario.load(Path.of("src/test/resources/scenarios/mainscreen.json"));
    }

    // The device is plugged in before the activity is built, so the app finds it at startup. The
    // wait needs the Detector scanning, the activity connected and the connect button disabled.
    void start(Scenario sc) {
        d = new Detector(sc);
        DeviceLink.plugUsb(app, d);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await("connected", () -> d.isScanning() && activity.isConnected() && !view(R.id.btnConnect).isEnabled());
    }

    @After
    public void stop() {
        // Both checks matter because voicerPicksTheStrongestNonWifiSignalSeenTwice never calls
        // start.
        if (controller != null) controller.close();
        if (d != null) d.close();
    }

    /** Runs the main looper, as the phone's main thread would, until cond holds (at most 30 s). */
    void await(String what, BooleanSupplier cond) {
        LinkedAppTest.await(what, 30, cond);
    }

    // Waits by wall clock while still running the main looper, so callbacks and link traffic keep
    // moving, unlike a plain sleep.
    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        await("idle", () -> System.currentTimeMillis() >= end);
    }

    // Message types in the order the Detector received them, used to check that each write is
    // followed by its read-back.
    List<MsgType> requests() {
        return d.getRequests().stream().map(Msg::getType).toList();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    void click(int id) {
        view(id).performClick();
        // Runs 20 ms of main-looper time after the click, so handlers posted by the click take
        // effect.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one is dismissed; the cast
        // fails if the latest showing dialog is not an AlertDialog.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Waits for the app's CONFIG write and its read-back to end. */
    void awaitWritten(String what, Predicate<ConfigMsg> cond) {
        // The config alone is not enough; the wait also needs no showing dialog.
        await(what, () -> cond.test(d.getConfig()) && dialog() == null);
    }

    // Walks the tree depth first in child order, appending matches to out. The pattern binds g
    // only for a ViewGroup, so a leaf runs no loop.
    static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) all(g.getChildAt(i), type, out);
        return out;
    }

    List<String> texts(View v) {
        // isShown filters out text on hidden views or under hidden ancestors.
        return all(v, TextView.class, new ArrayList<>()).stream().filter(View::isShown).map(t -> t.getText().toString()).toList();
    }

    void clickText(View v, String start) {
        // Clicks the first TextView in tree order whose text starts with start; orElseThrow fails
        // the test when none does.
        all(v, TextView.class, new ArrayList<>()).stream().filter(t -> t.getText().toString().startsWith(start)).findFirst().orElseThrow().performClick();
    }

    /** Page 1 of the main pager: the spectrum plot of the band holding that frequency. */
    AndroidBarChartPlotter bandSpectrum(float freqMHz) {
        ((ViewPager2) view(R.id.mainPlotsPager)).setCurrentItem(1, false);
        // The idle gives the pager time to lay out page 1 before its plotters are searched.
        idle(300);
        // The first plotter whose X borders contain the frequency, both ends included, is
        // returned; orElseThrow fails when no band holds it.
        return all(view(R.id.mainPlotsPager), AndroidBarChartPlotter.class, new ArrayList<>()).stream()
                .filter(p -> p.getJPlotter().getBordersX().getKey() <= freqMHz && freqMHz <= p.getJPlotter().getBordersX().getValue())
                .findFirst().orElseThrow();
    }

    SigType typeAt(AndroidBarChartPlotter plot, float freqMHz) {
        ScanResultMsg scan = plot.getData().getScan();
        // Returns null while no scan has arrived or when no bin equals freqMHz exactly, since
        // floats are compared with ==.
        return scan == null ? null : scan.getFreqs().stream().filter(f -> f.getFreqMHz() == freqMHz).map(FreqScanResult::getType).findFirst().orElse(null);
    }

    static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void liveDisplayShowsBatteryFineSignalsOverflowAndBandPages() throws Exception {
        Scenario sc = scenario();
        // Adding R8EE_5800 to the scenario's overflow list before start makes the app show the
        // overflow dialog naming that mode.
        sc.state.overflow.add(MasterFreqMode.R8EE_5800);
        start(sc);
        assertEquals("47%", text(R.id.btnCharge));
        await("overflow dialog", () -> dialog() != null);
        assertEquals(string(R.string.overflow_receiver) + " " + MasterFreqMode.R8EE_5800.getViewName(),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        await("FINE_RESULT on the cards", () -> texts(view(R.id.mainPlotsPager)).containsAll(List.of("5762", "2441")));

        AndroidBarChartPlotter band58 = bandSpectrum(5760);
        await("the 5.8 band's spectrum", () -> typeAt(band58, 5760) == SigType.FPV);
        List<ViewPager2> pagers = all(view(R.id.mainPlotsPager), ViewPager2.class, new ArrayList<>());
        // One outer pager plus one nested pager per master mode of the Detector's protocol.
        assertEquals(1 + d.getProto().getMasterModes().length, pagers.size());
        // Turning the second pager to page 1 must be saved in PLOT_CONFIG_MAP, where R8D_500 is
        // then mapped to FREQS.
        pagers.get(1).setCurrentItem(1);
        idle(300);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("PLOT_CONFIG_MAP", "").contains("\"R8D_500\":\"FREQS\""));
    }

    @Test
    public void alarmsBeepVoiceAndBlinkTheStrongestSignal() throws Exception {
        // commit writes synchronously, so the sound, voice and -90 level settings are in place
        // when the activity starts and reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cfgSndInApp", true)
                .putBoolean("cfgVoiceInApp", true).putString("cfgVoiceDbLvl", "-90").commit();
        start(scenario());
        await("band clip and voice of the FPV signal", () -> played(R.raw.mm_5_8) && played(R.raw.voice_fpv));
        assertTrue(played(R.raw.fpv));
        assertFalse(played(R.raw.voice_dig));
        View legFpv = view(R.id.legFPV);
        // The legend blinks, so the wait succeeds once its background is a ColorDrawable of the
        // FPV colour.
        await("FPV legend blinks", () -> legFpv.getBackground() instanceof ColorDrawable c && c.getColor() == SigType.getColor(SigType.FPV));
    }

    /** The shadow's list of played sounds grows on the app's beep threads while it is read. */
    static boolean played(int res) {
        // Reads are retried until one completes without ConcurrentModificationException; yield
        // lets the writing thread progress.
        while (true) {
            try {
                return shadowOf(Sound.soundPool).wasResourcePlayed(res);
            } catch (java.util.ConcurrentModificationException e) {
                Thread.yield();
            }
        }
    }

    /** The strongest signal over the level that is not Wi-Fi, seen twice in one band, picks band clip and voice. */
    @Test
    public void voicerPicksTheStrongestNonWifiSignalSeenTwice() {
        List<Map.Entry<MasterFreqMode, SigType>> said = new ArrayList<>();
        ScanResultVoicer voicer = new ScanResultVoicer();
        voicer.setListener(said::add);
        voicer.setMute(false);
        // With the limit at -94 and the scan below, the -85 DIG bin is the only one that can be
        // said. Wi-Fi at -60 is skipped, and FPV at -95 lies below the limit.
        voicer.setLimitLevel(-94);
        ScanResultMsg scan = new ScanResultMsg(List.of(new FreqScanResult(2412, -60, true, SigType.WIFI),
                new FreqScanResult(2440, -85, true, SigType.DIG), new FreqScanResult(5760, -95, true, SigType.FPV)), false, null, 0);
        // The first scan says nothing, because a signal must be seen twice; the second yields
        // R_2400 with DIG.
        voicer.accept(scan);
        assertTrue(said.isEmpty());
        voicer.accept(scan);
        assertEquals(List.of(Map.entry(MasterFreqMode.R_2400, SigType.DIG)), said);
        // The band and type map to the 2.4 clip and the digital voice.
        assertEquals(SoundType.MM_2_4, SoundType.getByMasterMode(said.get(0).getKey()));
        assertEquals(SoundType.VC_DIG, SoundType.getVoiceByType(SigType.DIG));
    }

    /** A band switch writes its standard range when FIRST, its extended one when SECOND. */
    @Test
    public void detectionSettingsWriteTheConfigTheSwitchesShow() throws Exception {
        start(scenario());
        ViewGroup ranges = (ViewGroup) view(R.id.rangesLinLayout);
        ranges.getChildAt(1).performClick(); // 1.2: off -> standard
        awaitWritten("1.2 on", c -> c.getRanges().contains(FreqMode.A8_STD_1200));
        ranges.getChildAt(2).performClick(); // 2.4: standard -> extended
        awaitWritten("2.4+", c -> c.getRanges().contains(FreqMode.A8_EXT_2400) && !c.getRanges().contains(FreqMode.A8_STD_2400));
        // The extended range shows as the switch's SECOND state.
        assertEquals(UavThreeSwitch.State.SECOND, ((UavThreeSwitch) ranges.getChildAt(2)).getSwitchState());

        click(R.id.swSound);
        awaitWritten("sound off", c -> !c.isIndSnd());
        click(R.id.swVibro);
        awaitWritten("vibration on", ConfigMsg::isIndVibro);
        click(R.id.btnSens);
        // High sensitivity is written as atten 0, and the button text then shows the HIGH level.
        awaitWritten("high sensitivity", c -> c.getAtten() == 0);
        assertEquals(string(R.string.sens_cln_ps, string(R.string.sensLevel_HIGH)), text(R.id.btnSens));

        ((CompoundButton) view(R.id.controlSwitchesLayout).findViewWithTag(SigType.WIFI)).toggle();
        awaitWritten("Wi-Fi off", c -> !c.isWifiDet());
        assertFalse(((SigTypesMsg) d.getMessage(MsgType.SIG_TYPES)).getTypes().contains(SigType.WIFI));
        assertTrue(activity.isConnected());
    }

    @Test
    public void aiPriorAndMaskAreSetOnTheDevice() throws Exception {
        Scenario sc = scenario();
        // maskMs is set before start; the mask then moves through its learning state to its masked
        // state within the 30 s wait.
        sc.maskMs = 1000;
        start(sc);
        click(R.id.btnAiPrior);
        // One click stores CITY on the Detector, and the button text follows once the change is
        // read back.
        assertEquals(AiPrior.CITY, ((AiPriorMsg) d.getMessage(MsgType.AI_PRIOR)).getAiPrior());
        await("AI prior shown", () -> text(R.id.btnAiPrior).equals(string(R.string.ai_cln_ps, string(R.string.ai_prior_short_city))));

        click(R.id.btnMask);
        // While learning, the mask button reads wait and the sensitivity button is disabled; both
        // recover afterwards, and the Detector reports mask on.
        await("mask learning", () -> text(R.id.btnMask).equals(string(R.string.wait)) && !view(R.id.btnSens).isEnabled());
        await("masked scans", () -> text(R.id.btnMask).equals(string(R.string.mask)) && view(R.id.btnSens).isEnabled());
        assertTrue(d.isMask());
    }

    /** A tap between two bins offers the lower one with three neighbours each side; the chosen bin is blocked, then all unblocked. */
    @Test
    public void tapOnABandSpectrumBlocksAndUnblocksAFrequency() throws Exception {
        start(scenario());
        AndroidBarChartPlotter plot = bandSpectrum(5760);
        await("5.8 spectrum", () -> typeAt(plot, 5760) == SigType.FPV);
        // Drawing once sets the plotter's pixel mapping that getXByPix uses.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = 0;
        while (plot.getJPlotter().getXByPix(x) < 5762) x++;
        int[] clicks = {0};
        plot.setOnClickListener(v -> clicks[0]++);
        tap(plot, x);
        // The tap opens the bin dialog and must also fire the view's click listener exactly once.
        assertEquals("one click per tap", 1, clicks[0]);
        List<String> offered = texts(dialog().getWindow().getDecorView());
        List<String> bins = offered.stream().filter(t -> t.contains(" МГц")).map(t -> t.substring(0, 4)).toList();
        // The lower bin, 5760, is offered with three bins on each side, 5730 to 5790 in 10 MHz
        // steps.
        assertEquals(List.of("5730", "5740", "5750", "5760", "5770", "5780", "5790"), bins);
        clickText(dialog().getWindow().getDecorView(), "5760.0");
        await("blocked", () -> typeAt(plot, 5760) == SigType.BLOCK);
        AddBlockFreqsMsg block = (AddBlockFreqsMsg) d.getRequests().stream().filter(m -> m instanceof AddBlockFreqsMsg).findFirst().orElseThrow();
        // Blocking one bin sends a range whose minimum and maximum are both 5760.
        assertEquals(List.of(5760f, 5760f), List.of(block.getFreqMinMHz(), block.getFreqMaxMHz()));

        tap(plot, x);
        // A second tap at the same spot offers unblock-all, which restores FPV at 5760 and empties
        // the Detector's blocked list.
        clickText(dialog().getWindow().getDecorView(), string(R.string.unblocking_all));
        await("unblocked", () -> typeAt(plot, 5760) == SigType.FPV);
        assertTrue(d.getBlocked().isEmpty());
    }

    @Test
    public void factoryResetWritesTheProtoDefaults() throws Exception {
        start(scenario());
        click(R.id.btnResetDefault);
        // The reset asks first; the wait needs the button enabled again and no dialog left.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("reset done", () -> view(R.id.btnResetDefault).isEnabled() && dialog() == null);
        for (Msg m : Defaults.getDefaultsMsg(d.getProto())) {
            int at = requests().indexOf(m.getType());
            // indexOf finds the first write of each type, and the very next request must be the
            // matching read.
            assertEquals(m.getType() + " read back", m.getType().getRequestMsg().getType(), requests().get(at + 1));
        }
        assertEquals(ConfigMsg.getDefault(d.getProto()).getRanges(), d.getConfig().getRanges());
        assertEquals(AiPrior.DEFAULT, ((AiPriorMsg) d.getMessage(MsgType.AI_PRIOR)).getAiPrior());
        assertFalse(((FineModeMsg) d.getMessage(MsgType.FINE_MODE)).isActive());
        await("defaults shown", () -> text(R.id.btnAiPrior).equals(string(R.string.ai_cln_ps, string(R.string.ai_prior_short_default))));
    }

    @Test
    public void lockShareDebugIoAndCharge() throws Exception {
        start(scenario());
        click(R.id.btnLock);
        // A single click only asks for a long press and does not lock.
        assertEquals(string(R.string.now_long_press_ell), ShadowToast.getTextOfLatestToast());
        idle(200);
        view(R.id.btnLock).performLongClick();
        // Locked: the sensitivity button is disabled while lock stays enabled; repeating the click
        // and long press unlocks.
        assertFalse(view(R.id.btnSens).isEnabled());
        assertTrue(view(R.id.btnLock).isEnabled());
        click(R.id.btnLock);
        idle(200);
        view(R.id.btnLock).performLongClick();
        assertTrue(view(R.id.btnSens).isEnabled());

        click(R.id.btnScreenShare);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PNG is shared through the app's own provider; its first bytes must be 0x89 then 'P'.
        assertEquals(app.getPackageName() + ".provider", png.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(png)) {
            assertEquals(0x89, in.read());
            assertEquals('P', in.read());
        }

        // Seven clicks on the digital legend leave debug IO off, and the eighth turns it on with a
        // toast.
        for (int i = 0; i < 7; i++) click(R.id.legDig);
        assertFalse(SerialInterfaceAdapter.isDebugIO());
        click(R.id.legDig);
        assertTrue(SerialInterfaceAdapter.isDebugIO());
        assertEquals("DEBUG IO: true", ShadowToast.getTextOfLatestToast());
        click(R.id.btnCharge);
        // The charge button's toast shows voltage and temperature, which arrive asynchronously,
        // hence the wait.
        await("voltage shown", () -> "3.71V 28.5°C".equals(ShadowToast.getTextOfLatestToast()));
        // The flag is static, so it is reset here to keep later tests from starting with debug IO
        // on.
        SerialInterfaceAdapter.setDebugIO(false);
    }

    @Test
    public void configMovesTheLinkFromUsbToBluetooth() throws Exception {
        start(scenario());
        // Enables the Bluetooth adapter, so the config screen can show cfgToBluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.btnConfig);
        ConfigFragment[] config = new ConfigFragment[1];
        // The fragment is looked up by its simple class name, and the preference is used only once
        // the fragment is resumed and the option visible.
        await("config screen", () -> (config[0] = (ConfigFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfigFragment.class.getSimpleName())) != null
                && config[0].isResumed() && config[0].findPreference("cfgToBluetooth").isVisible());
        config[0].findPreference("cfgToBluetooth").performClick();
        await("connected over Bluetooth", () -> activity.isBluetoothInterface() && activity.isConnected() && d.isScanning());
        assertTrue(((ConfigA7Msg) d.getMessage(MsgType.CONFIG_A7)).isBtEn());
        assertEquals("02:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(app).getString(MainActivity.CFG_BT_MAC_ID, null));
        // CONFIG_A7 enabling Bluetooth must be requested before the Bluetooth MAC is read; the MAC
        // is then saved under CFG_BT_MAC_ID.
        assertTrue(requests().indexOf(MsgType.CONFIG_A7) < requests().indexOf(MsgType.GET_BLUETOOTH_MAC));
        await("toast", () -> string(R.string.usb_can_be_disabled).equals(ShadowToast.getTextOfLatestToast()));
    }
}
