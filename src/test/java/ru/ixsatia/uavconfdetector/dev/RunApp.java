package ru.ixsatia.uavconfdetector.dev;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import ru.ixsatia.uavconfdetector.MainActivity;
import standin.detector.Detector;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with the detector stand-in plugged in over USB or paired over
 * Bluetooth, runs it for some seconds, performs the given user steps, then prints the visible
 * texts (toasts and dialogs too) and writes a PNG of the screen. Not a test (surefire's includes
 * skip it); run with  mvn -q test-compile exec:exec@run-app  and the options, as system
 * properties: runapp.link (usb|bluetooth), runapp.scenario (detector scenario file),
 * runapp.seconds, runapp.png, runapp.steps: ';'-separated click:ID, longclick:ID, type:ID=TEXT,
 * back, wait:SECONDS (IDs are looked up in a shown dialog first, then in the activity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
public class RunApp {

    private int toasts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantManifestPermissions(app);
        Detector detector = new Detector(Path.of(System.getProperty("runapp.scenario", "stubs/detector/scenario-a8.json")));
        if ("bluetooth".equalsIgnoreCase(System.getProperty("runapp.link", "usb"))) {
            DeviceLink.pairBluetooth(app, detector, System.getProperty("runapp.mac", "00:11:22:33:44:55"));
        } else {
            DeviceLink.plugUsb(app, detector);
        }
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            idle(2);
            String steps = System.getProperty("runapp.steps", "");
            for (String step : steps.split(";")) {
                if (!step.isBlank()) step(activity, step.trim());
            }
            idle(Double.parseDouble(System.getProperty("runapp.seconds", "10")));
            View root = activity.getWindow().getDecorView();
            System.out.println("--- screen");
            printTexts(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("--- dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            writePng(root, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
            System.out.println("--- detector got " + detector.getRequests().size() + " requests, sent " + detector.getFrameCount() + " frames");
            detector.close();
        }
    }

    static void grantManifestPermissions(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    private void step(MainActivity activity, String step) {
        System.out.println("--- step " + step);
        String[] kv = step.split(":", 2);
        switch (kv[0]) {
            case "click" -> find(activity, kv[1]).performClick();
            case "longclick" -> find(activity, kv[1]).performLongClick();
            case "type" -> {
                String[] idText = kv[1].split("=", 2);
                ((EditText) find(activity, idText[0])).setText(idText[1]);
            }
            case "back" -> activity.getOnBackPressedDispatcher().onBackPressed();
            case "wait" -> idle(Double.parseDouble(kv[1]));
            default -> throw new IllegalArgumentException("unknown step " + step);
        }
        idle(1.5);
    }

    private static View find(MainActivity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) view = activity.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + name);
        return view;
    }

    /** Runs the main looper for the given seconds, as the phone's main thread would. */
    private void idle(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            ShadowLooper.idleMainLooper();
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView text && text.getText().length() > 0) {
            String name = v.getId() != View.NO_ID && v.getId() > 0 ? name(v) : "";
            String state = v instanceof CompoundButton button ? (button.isChecked() ? " [on]" : " [off]") : "";
            System.out.println(name + text.getText().toString().replace('\n', ' ') + state);
        }
        if (v instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId()) + ": ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void writePng(View root, View dialog) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.getWidth() > 0) {
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        String file = System.getProperty("runapp.png", "target/app.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- screen " + root.getWidth() + "x" + root.getHeight() + " written to " + file);
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
