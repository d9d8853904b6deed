/*
 * Robolectric tests of how the detector app opens, loses and reopens its link. They drive the real
 * screens against a scripted Detector loaded from the connect-a8 scenario. Each test starts the
 * app over USB or Bluetooth (start's boolean is true for Bluetooth) and waits for the connection.
 * It then causes a device drop, silence, a refused write or a settings change, and checks the
 * connect button's tint, the toasts, the dialogs and the saved preferences. The helpers here read
 * that tint and search the view tree for a shown text; the others come from LinkedAppTest.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_AI_PRIOR;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_CONFIG;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.GET_STATE;
import static ru.ixsatia.uavconfdetpojo.msg.MsgType.SCAN;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ru.ixsatia.uavconfdetector.dev.DeviceLink;
import ru.ixsatia.uavconfdetector.fragments.QrFragment;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import standin.detector.Detector;
import standin.detector.Scenario;

/** Connect, initialise and reconnect over USB and Bluetooth; choosing the link and the MAC. */
public class ConnectTest extends LinkedAppTest {

    /**
     * The app's default preferences, read here for cfgReconnect, cfgInterfaceType and cfgBtMac.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** btnConnect's colour, the link state (MaterialButton tints the shape under its ripple). */
    int linkColor() {
        // Unwraps the background layer by layer: the ripple, then an inset, then a layer list
        // whose second layer is the tinted shape. Each cast throws if the button's background is
        // built another way.
        RippleDrawable ripple = (RippleDrawable) view(R.id.btnConnect).getBackground();
        LayerDrawable layers = (LayerDrawable) ((InsetDrawable) ripple.getDrawable(0)).getDrawable();
        // The tint list's default colour, which the tests compare with InterfaceState colours.
        return ((MaterialShapeDrawable) layers.getDrawable(1)).getTintList().getDefaultColor();
    }

    /** A scan result of the scenario shows among the strongest signals. */
    boolean plotsShow(String freq) {
        return shows(view(R.id.mainPlotsPager), freq);
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text. isShown also needs
     * every ancestor to be visible, so hidden pager pages do not count. "5760" matches only the
     * text "5760", not "5760 MHz".
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView t && v.isShown() && t.getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    QrFragment qr() {
        return (QrFragment) activity.getSupportFragmentManager().findFragmentByTag(QrFragment.class.getSimpleName());
    }

    @Test
    public void overUsbShowsTheDetectorAndConnectsAgainByTheButton() throws Exception {
        start(scenario("connect-a8"), false);
        awaitConnected();
        // The connect order: state, config, state again, AI priorities, then the scan start.
        // subList throws if fewer than five requests were sent.
        assertEquals(List.of(GET_STATE, GET_CONFIG, GET_STATE, GET_AI_PRIOR, SCAN), requests().subList(0, 5));
        assertEquals(InterfaceState.CONNECTED.getColor(), linkColor());
        assertEquals("60%", text(R.id.btnCharge));
        await("the scenario's signal on the plots", () -> plotsShow("5760"));

        // The device drops the link; the test expects it to stay down until btnConnect is pressed.
        d.disconnect();
        await("disconnected", () -> view(R.id.btnConnect).isEnabled());
        assertEquals(InterfaceState.NONE.getColor(), linkColor());
        // Sensitivity settings stay unavailable while there is no link.
        assertFalse(view(R.id.btnSens).isEnabled());
        click(R.id.btnConnect);
        awaitConnected();
        await("the plots fill again", () -> plotsShow("5760"));
    }

    @Test
    public void overBluetoothReconnectsByItselfAfterTheDeviceDrops() throws Exception {
        // Turns on automatic reconnect before the app starts, so a drop leads to the reconnect
        // dialog rather than an idle button.
        prefs().edit().putBoolean("cfgReconnect", true).commit();
        start(scenario("connect-a8"), true);
        awaitConnected();
        assertEquals("60%", text(R.id.btnCharge));
        await("the scenario's signal on the plots", () -> plotsShow("5760"));

        d.disconnect();
        // The reconnect dialog must appear with the reconnecting text while the app retries by
        // itself.
        await("the reconnect dialog", () -> dialog() != null && dialogText().equals(activity.getString(R.string.reconnecting)));
        awaitConnected();
        await("the reconnect dialog closes", () -> dialog() == null);
        assertEquals(InterfaceState.CONNECTED.getColor(), linkColor());
    }

    @Test
    public void aTimeoutOnATapReconnectsWithoutHoldingTheScreen() throws Exception {
        prefs().edit().putBoolean("cfgReconnect", true).commit();
        start(scenario("connect-a8"), false);
        awaitConnected();
        // The detector falls silent and off the bus; it comes back when asked, or after 12 s.
        d.setMute(true);
        // Removes the only listed USB device from the shadow manager, so the device is gone from
        // the bus as well as silent.
        UsbManager usb = app.getSystemService(UsbManager.class);
        shadowOf(usb).removeUsbDevice(usb.getDeviceList().values().iterator().next());
        // Brings the device back after 12 s by unmuting it and plugging it in again. If the thread
        // is interrupted, the caught InterruptedException ends the sleep early and the same steps
        // run.
        Thread back = new Thread(() -> {
            try {
                Thread.sleep(12_000);
            } catch (InterruptedException now) {
            }
            d.setMute(false);
            DeviceLink.plugUsb(app, d);
        });
        back.start();
        // The tap must return within 10 s, before the device can come back at 12 s; a call that
        // waited for the device would fail this assertion.
        long tapped = System.currentTimeMillis();
        activity.blockTransaction(null); // "unblock all" in the block dialog, left unanswered
        assertTrue("the screen was held", System.currentTimeMillis() - tapped < 10_000);
        await("the reconnect dialog", () -> dialog() != null && dialogText().equals(activity.getString(R.string.reconnecting)));
        // Cuts the sleep short so the device returns at once rather than after the full 12 s.
        back.interrupt();
        awaitConnected();
    }

    @Test
    public void aDeviceThatDoesNotAnswerIsReportedAndTheAppStaysUsable() throws Exception {
        // The detector is built and muted before start(true), so the app's first Bluetooth connect
        // meets a device that never answers.
        d = new Detector(scenario("connect-a8"));
        d.setMute(true);
        start(true);
        // The no-answer toast names the interface, here Bluetooth.
        assertEquals(activity.getString(R.string.ps_not_response, "Bluetooth"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isConnected());
        assertTrue(view(R.id.btnConnect).isEnabled());

        d.setMute(false);
        click(R.id.btnConnect);
        awaitConnected();
    }

    @Test
    public void aRefusedConfigWriteIsReportedAndTheLinkStays() throws Exception {
        Scenario sc = scenario("connect-a8");
        // The scenario answers CONFIG with FAIL; the test expects the reason "not supported" in
        // the toast.
        sc.fail.add(MsgType.CONFIG);
        start(sc, false);
        awaitConnected();
        // The sensitivity button leads to the CONFIG write that the scenario refuses.
        click(R.id.btnSens);
        String refused = activity.getString(R.string.err_cln_ps, "not supported");
        await("FAIL reported", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The write's dialog must close even though the write failed.
        await("the write ends", () -> dialog() == null);
        assertTrue(activity.isConnected());
        assertTrue(view(R.id.btnSens).isEnabled());
    }

    @Test
    public void helpSwitchesToBluetoothWithATypedMac() throws Exception {
        start(scenario("connect-a8"), false);
        awaitConnected();
        // Enables the shadow Bluetooth adapter, so the switch to Bluetooth meets an enabled
        // adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(R.id.btnHelp);
        await("help", () -> view(R.id.btnConnectSetting) != null);
        click(R.id.btnConnectSetting);
        assertEquals(activity.getString(R.string.select_interface), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Picks position 1 of the interface list, which the test expects to be Bluetooth.
        dialog().getListView().performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Changing the interface drops the current USB link.
        await("disconnected", () -> !activity.isConnected());
        assertEquals("BLUETOOTH", prefs().getString("cfgInterfaceType", null));

        // The neutral button of the following dialog opens the text input for the MAC.
        press(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) dialog().findViewById(R.id.input_dialog_edittext)).setText("00-11-22-33-44-55");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MAC, prefs().getString("cfgBtMac", null));
        assertEquals(activity.getString(R.string.mac_ps_saved, MAC), ShadowToast.getTextOfLatestToast());

        click(R.id.btnConnect);
        awaitConnected();
    }

    @Test
    public void bluetoothWithoutMacAsksForItAndTakesItFromAQrCode() throws Exception {
        // With mac empty, starting over Bluetooth shows the address-not-set dialog instead of
        // connecting.
        mac = "";
        start(scenario("connect-a8"), true);
        assertEquals(activity.getString(R.string.bluetooth_address_not_set), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        await("the QR scanner", () -> qr() != null && qr().isResumed());
        DecoratedBarcodeView scanner = qr().requireView().findViewById(R.id.qrScanner);
        // Reads the barcode view's private callback by reflection and passes it a decoded QR
        // result in place of a camera scan.
        BarcodeCallback decoded = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        decoded.barcodeResult(new BarcodeResult(new Result(MAC, null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(MAC, prefs().getString("cfgBtMac", null));
        assertEquals(activity.getString(R.string.saved_ps, MAC), ShadowToast.getTextOfLatestToast());
        // Once the MAC is saved, the scanner fragment goes away.
        await("the scanner closes", () -> qr() == null);

        click(R.id.btnConnect);
        awaitConnected();
    }
}
