/*
 * Drives the linked app through Config and Help, then checks that each Back press undoes one
 * layer: the connect-settings dialog, the expanded bottom sheet, the Help screen, and last the app
 * itself, which disconnects and finishes. shown() treats a fragment as open only if it is found
 * under its class's simple name and is resumed. back() sends the press where a phone would, then
 * waits 300 ms so the result is in place before the next assertion.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;

import ru.ixsatia.uavconfdetector.fragments.ConfigFragment;
import ru.ixsatia.uavconfdetector.fragments.HelpConfigFragment;

/** Help and Config open and close; Back closes a dialog, the sheet, the help screens, then the app. */
public class NavigationTest extends LinkedAppTest {

    /**
     * A fragment that is found but not resumed also gives null, so a "closed" wait passes as soon
     * as it stops being resumed.
     */
    Fragment shown(Class<? extends Fragment> type) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return f != null && f.isResumed() ? f : null;
    }

    /** Back as the phone routes it: to the dialog on top, else to the activity. */
    void back() {
        if (dialog() != null) dialog().onBackPressed();
        else activity.getOnBackPressedDispatcher().onBackPressed();
        // Lets the work queued by the Back handling run before the caller asserts on the new
        // state.
        idle(300);
    }

    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Only the clock ends this wait: it passes once the wall time reaches end.
        await("idle", () -> System.currentTimeMillis() >= end);
    }

    @Test
    public void helpAndConfigOpenAndCloseAndBackLeavesStepByStep() throws Exception {
        start(scenario("connect-a8"), false);
        awaitConnected();
        click(R.id.btnConfig);
        await("config", () -> shown(ConfigFragment.class) != null);
        // A second click on the same button closes Config.
        click(R.id.btnConfig);
        await("config closed", () -> shown(ConfigFragment.class) == null);

        click(R.id.btnHelp);
        await("help", () -> shown(HelpConfigFragment.class) != null);
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(view(R.id.bottom_tools));
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        await("sheet expanded", () -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        click(R.id.btnConnectSetting);
        assertNotNull(dialog());

        back();
        assertNull(dialog());
        // The first Back closes only the dialog, so the sheet is still expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        back();
        await("sheet collapsed", () -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertNotNull(shown(HelpConfigFragment.class));
        back();
        await("help closed", () -> shown(HelpConfigFragment.class) == null);
        // Closing Help leaves the link up; the next Back disconnects and finishes the activity.
        assertTrue(activity.isConnected());
        back();
        assertFalse(activity.isConnected());
        assertTrue(activity.isFinishing());
    }
}
