package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.ixsatia.uavconfdetector.dev.DeviceLink;
import ru.ixsatia.uavconfdetector.dev.RunApp;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import standin.detector.Detector;
import standin.detector.Scenario;

/** The app started with the detector stand-in plugged in over USB or paired over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
public abstract class LinkedAppTest {

    static final String MAC = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    Detector d;
    String mac = MAC;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static Scenario scenario(String name) throws Exception {
        return Scenario.load(Path.of("src/test/resources/scenarios/" + name + ".json"));
    }

    void start(Scenario sc, boolean bluetooth) throws Exception {
        d = new Detector(sc);
        start(bluetooth);
    }

    /** Starts the app with the detector d, paired under mac over Bluetooth. */
    void start(boolean bluetooth) throws Exception {
        RunApp.grantManifestPermissions(app);
        if (bluetooth) DeviceLink.pairBluetooth(app, d, mac);
        else DeviceLink.plugUsb(app, d);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Connected and initialised: the detector streams and the connect button is locked. */
    void awaitConnected() {
        await("connected", () -> d.isScanning() && activity.isConnected() && !view(R.id.btnConnect).isEnabled());
    }

    /** Runs the main looper, as the phone's main thread would, until cond holds (at most 15 s). */
    void await(String what, BooleanSupplier cond) {
        await(what, 15, cond);
    }

    /** Runs the main looper, as the phone's main thread would, until cond holds (at most the given seconds). */
    public static void await(String what, int seconds, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<MsgType> requests() {
        return d.getRequests().stream().map(m -> m.getType()).toList();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Presses a button (DialogInterface.BUTTON_x) of the dialog on top. */
    void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** The dialog on top, if one shows. */
    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    String dialogText() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @After
    public void stop() {
        if (controller != null) controller.close();
        if (d != null) d.close();
    }
}
