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
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import ru.ixsatia.uavconfdetector.MainActivity;
import standin.detector.Detector;
import standin.updates.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with the detector stand-in plugged in over USB or paired over
 * Bluetooth, runs it for some seconds, performs the given user steps, then prints the visible
 * texts (toasts and dialogs too) and writes a PNG of the screen. Not a test (surefire's includes
 * skip it); run with  mvn -q test-compile exec:exec@run-app  and the options, as system
 * properties: runapp.link (usb|bluetooth), runapp.scenario (detector scenario file),
 * runapp.updates (a folder the update server stand-in serves to the app),
 * runapp.seconds, runapp.png, runapp.steps: ';'-separated click:ID, longclick:ID, type:ID=TEXT,
 * seek:ID=LEVEL (a touch on a seek bar), back (to the shown dialog, else the app), wait:SECONDS,
 * drop (the detector drops the link, as when unplugged), relaunch (the user starts the app
 * again, e.g. after it exited), tap:X,Y and drag:X1,Y1,X2,Y2 (a finger on the screen, in the
 * PNG's pixels), doubletap:X,Y, pinch:X,Y,FACTOR (two fingers across X,Y moved apart, FACTOR > 1,
 * or together), qr:TEXT (the shown QR scanner decodes a code holding TEXT), taps:ID=N (N quick taps), text:TEXT or text:ID=TEXT (tap the shown text, inside view ID), pref:KEY (tap that
 * preference of the shown settings screen), menu:ID (that item of the shown popup menu),
 * item:ID=N (tap row N of that list, e.g. select_dialog_listview of a choice dialog, or select
 * tab N of those tabs), pick:FILE[,FILE...] (the
 * pending startActivityForResult, e.g. a file picker, returns those files as file:// Uris, one as
 * data, several as ClipData) (IDs are looked up in a shown dialog
 * first, then in the activity). After each step the sounds played meanwhile are printed; at the
 * end the requests the detector got, by type, its blocks' versions and memory, and the intents the
 * app started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {DeviceLink.UsbLink.class, DeviceLink.BtLink.class})
public class RunApp {

    private int toasts;
    private MainActivity activity;
    private Detector detector;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantManifestPermissions(app);
        Microphone.plug();
        detector = new Detector(Path.of(System.getProperty("runapp.scenario", "stubs/detector/scenario-a8.json")));
        if ("bluetooth".equalsIgnoreCase(System.getProperty("runapp.link", "usb"))) {
            DeviceLink.pairBluetooth(app, detector, System.getProperty("runapp.mac", "00:11:22:33:44:55"));
        } else {
            DeviceLink.plugUsb(app, detector);
        }
        String updates = System.getProperty("runapp.updates", "");
        if (!updates.isBlank()) System.setProperty("uavconf.updates.url", new UpdateServer(Path.of(updates)).url() + UpdateServer.INDEX);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            activity = controller.get();
            idle(2);
            String steps = System.getProperty("runapp.steps", "");
            for (String step : steps.split(";")) {
                if (!step.isBlank()) step(activity, step.trim());
            }
            idle(Double.parseDouble(System.getProperty("runapp.seconds", "10")));
            View root = activity.getWindow().getDecorView();
            if (activity.isFinishing()) System.out.println("--- the app has finished (last screen below)");
            System.out.println("--- screen");
            printTexts(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("--- dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
            writePng(root, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null);
            System.out.println("--- detector got " + detector.getRequests().size() + " requests, sent " + detector.getFrameCount() + " frames");
            java.util.Map<Object, Long> types = new java.util.TreeMap<>();
            detector.getRequests().forEach(r -> types.merge(r.getType(), 1L, Long::sum));
            System.out.println("requests by type: " + types);
            for (int b = 0; b < detector.getBlockCount(); b++)
                System.out.println("--- device block " + b + ": hw " + detector.getVers(b).getHwVers() + ", fw " + detector.getVers(b).getFwVers() + (detector.isBootload(b) ? ", in its bootloader" : ""));
            if (detector.getExtMem().length > 0) System.out.println("--- device memory: " + detector.getExtMem().length + " bytes" + (detector.isExtMemApplied() ? ", applied" : ""));
            for (android.content.Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("--- started " + describe(i));
            detector.close();
        }
    }

    private static String describe(android.content.Intent i) {
        android.content.Intent inner = i.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        Object stream = i.getExtras() == null ? null : i.getExtras().get(android.content.Intent.EXTRA_STREAM);
        return i.getAction() + " " + i.getType() + (i.getPackage() == null ? "" : " to " + i.getPackage()) + (i.getData() == null ? "" : " " + i.getData()) + (stream == null ? "" : " " + stream)
                + (inner == null ? "" : " -> " + describe(inner));
    }

    public static void grantManifestPermissions(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); // "install unknown apps" allowed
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
            case "seek" -> {
                String[] idLevel = kv[1].split("=", 2);
                seek((android.widget.SeekBar) find(activity, idLevel[0]), Integer.parseInt(idLevel[1]));
            }
            case "back" -> { // as the phone routes it: to the shown dialog, else to the activity
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                else activity.getOnBackPressedDispatcher().onBackPressed();
            }
            case "wait" -> idle(Double.parseDouble(kv[1]));
            case "drop" -> detector.disconnect();
            case "relaunch" -> this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            case "tap" -> drag(activity, kv[1] + "," + kv[1]);
            case "drag" -> drag(activity, kv[1]);
            case "doubletap" -> doubleTap(activity, kv[1]);
            case "pinch" -> pinch(activity, kv[1]);
            case "qr" -> { // the camera of the shown scanner decodes a QR code holding that text
                com.journeyapps.barcodescanner.BarcodeView scanner = ((com.journeyapps.barcodescanner.DecoratedBarcodeView) find(activity, "qrScanner")).getBarcodeView();
                android.os.Message.obtain((android.os.Handler) ReflectionHelpers.getField(scanner, "resultHandler"), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                        new com.journeyapps.barcodescanner.BarcodeResult(new com.google.zxing.Result(kv[1], null, null, com.google.zxing.BarcodeFormat.QR_CODE), null)).sendToTarget();
            }
            case "taps" -> {
                String[] idCount = kv[1].split("=", 2);
                View view = find(activity, idCount[0]);
                for (int i = Integer.parseInt(idCount[1]); i > 0; i--) view.performClick();
            }
            case "text" -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                String[] in = kv[1].contains("=") ? kv[1].split("=", 2) : new String[]{null, kv[1]}; // text:ID=TEXT looks inside view ID
                View view = in[0] != null ? findText(find(activity, in[0]), in[1])
                        : dialog != null && dialog.isShowing() ? findText(dialog.getWindow().getDecorView(), in[1]) : null;
                if (view == null && in[0] == null) view = findText(activity.getWindow().getDecorView(), kv[1]);
                if (view == null) throw new IllegalArgumentException("no text " + kv[1]);
                while (!view.isClickable() && view.getParent() instanceof View parent) view = parent; // e.g. a preference's row
                view.performClick();
            }
            case "pref" -> {
                for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof androidx.preference.PreferenceFragmentCompat p && p.findPreference(kv[1]) != null) p.findPreference(kv[1]).performClick();
                }
            }
            case "menu" -> org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu()
                    .performIdentifierAction(activity.getResources().getIdentifier(kv[1], "id", activity.getPackageName()), 0);
            case "item" -> {
                String[] idPos = kv[1].split("=", 2);
                View list = find(activity, idPos[0]);
                int pos = Integer.parseInt(idPos[1]);
                if (list instanceof com.google.android.material.tabs.TabLayout tabs) tabs.getTabAt(pos).select();
                else if (list instanceof android.widget.AdapterView<?> rows) rows.performItemClick(rows.getChildAt(pos), pos, rows.getItemIdAtPosition(pos));
                else ((androidx.recyclerview.widget.RecyclerView) list).findViewHolderForAdapterPosition(pos).itemView.performClick();
            }
            case "pick" -> {
                org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                if (asked == null) throw new IllegalStateException("no activity started for a result");
                android.content.Intent data = new android.content.Intent();
                String[] files = kv[1].split(",");
                for (String f : files) {
                    android.net.Uri uri = android.net.Uri.fromFile(new java.io.File(f).getAbsoluteFile());
                    if (files.length == 1) data.setData(uri);
                    else if (data.getClipData() == null) data.setClipData(android.content.ClipData.newRawUri(null, uri));
                    else data.getClipData().addItem(new android.content.ClipData.Item(uri));
                }
                shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, data);
            }
            default -> throw new IllegalArgumentException("unknown step " + step);
        }
        idle(1.5);
        printSounds();
    }

    /** A finger put down on the seek bar where that level is and lifted there. */
    public static void seek(android.widget.SeekBar bar, int level) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * level / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger put down at x1,y1 (screen pixels, as in the PNG), moved to x2,y2 in 150 ms and lifted. */
    private static void drag(MainActivity activity, String coords) {
        float[] c = coords(coords);
        View root = screen(activity);
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, c[0], c[1], 0));
        for (int i = 1; i <= 10 && (c[0] != c[2] || c[1] != c[3]); i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 15L * i, android.view.MotionEvent.ACTION_MOVE,
                    c[0] + (c[2] - c[0]) * i / 10, c[1] + (c[3] - c[1]) * i / 10, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 160, android.view.MotionEvent.ACTION_UP, c[2], c[3], 0));
    }

    /** A finger tapping twice at x,y (screen pixels), put down again 100 ms after it was lifted. */
    private static void doubleTap(MainActivity activity, String coords) {
        float[] c = coords(coords);
        View root = screen(activity);
        long t = android.os.SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 150}) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at, android.view.MotionEvent.ACTION_DOWN, c[0], c[1], 0));
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(at, at + 50, android.view.MotionEvent.ACTION_UP, c[0], c[1], 0));
        }
    }

    /**
     * Two fingers put down 800 px apart across x,y (screen pixels), moved apart (factor > 1) or
     * together to 800 * factor px in 200 ms, and lifted (a pinch scales once the fingers are some
     * 27 mm apart, as on a phone).
     */
    private static void pinch(MainActivity activity, String args) {
        float[] c = coords(args);
        View root = screen(activity);
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent.PointerProperties[] p = {new android.view.MotionEvent.PointerProperties(), new android.view.MotionEvent.PointerProperties()};
        p[1].id = 1;
        for (int i = 0; i <= 12; i++) {
            float half = 400 * (1 + (c[2] - 1) * Math.min(Math.max(i - 1, 0), 10) / 10);
            android.view.MotionEvent.PointerCoords[] at = {new android.view.MotionEvent.PointerCoords(), new android.view.MotionEvent.PointerCoords()};
            at[0].x = c[0] - half;
            at[1].x = c[0] + half;
            at[0].y = at[1].y = c[1];
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 1 ? android.view.MotionEvent.ACTION_POINTER_DOWN | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i < 12 ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_POINTER_UP | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20L * i, action, i == 0 ? 1 : 2, p, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 260, android.view.MotionEvent.ACTION_UP, c[0] - 400 * c[2], c[1], 0));
    }

    private static float[] coords(String csv) {
        String[] parts = csv.split(",");
        float[] c = new float[parts.length];
        for (int i = 0; i < parts.length; i++) c[i] = Float.parseFloat(parts[i]);
        return c;
    }

    /** The decor view, drawn once as the user sees it (plots work out their borders when drawn). */
    private static View screen(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return root;
    }

    /** The first shown view whose text holds that text. */
    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView t && t.getText().toString().contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            View found = findText(g.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Sounds the app played through its SoundPool since the last print, by raw resource. */
    private static void printSounds() {
        try {
            java.lang.reflect.Field pool = Class.forName("ru.ixsatia.uavconfdetector.Sound").getDeclaredField("soundPool");
            pool.setAccessible(true);
            if (pool.get(null) == null) return;
            org.robolectric.shadows.ShadowSoundPool sounds = shadowOf((android.media.SoundPool) pool.get(null));
            StringBuilder played = new StringBuilder();
            for (java.lang.reflect.Field raw : ru.ixsatia.uavconfdetector.R.raw.class.getFields()) {
                int n = sounds.getResourcePlaybacks(raw.getInt(null)).size();
                if (n > 0) played.append(' ').append(raw.getName()).append(" x").append(n);
            }
            sounds.clearPlayed();
            if (played.length() > 0) System.out.println("sounds played:" + played);
        } catch (ReflectiveOperationException | java.util.ConcurrentModificationException e) {
            System.out.println("sounds: " + e);
        }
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
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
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
