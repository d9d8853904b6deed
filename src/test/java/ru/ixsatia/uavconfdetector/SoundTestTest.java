/*
 * Checks the app's sound test screen and BeepTimer's beep rates through Robolectric's
 * ShadowSoundPool, which records every playback. One test opens Help, then the sound test, moves
 * seek bars and toggles the alert buttons, and compares the raw sounds heard in a 600 ms window.
 * The other test runs a BeepTimer on its own thread at each level and records when each FPV beep
 * appears. played() and beeps() clear the record first, so each check sees only new playbacks;
 * count() retries because the beeper thread appends while it is being read.
 */
package ru.ixsatia.uavconfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ixsatia.uavconfdetector.dev.RunApp;

/** The sound test plays each type's proximity beeps at the chosen level, and the two alerts. */
@RunWith(RobolectricTestRunner.class)
public class SoundTestTest {

    @Test
    public void seekBarsAndAlertButtonsPlayTheirSounds() throws Exception {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            a.findViewById(R.id.btnHelp).performClick();
            idle(500);
            a.findViewById(R.id.btnSoundTest).performClick();
            idle(500);
            ShadowSoundPool pool = shadowOf(Sound.soundPool);
            RunApp.seek(a.findViewById(R.id.stSeekBarWifi), 2);
            assertEquals(List.of(R.raw.wifi), played(pool, 600));
            assertEquals("..", ((TextView) a.findViewById(R.id.stLblDistWifi)).getText().toString());
            RunApp.seek(a.findViewById(R.id.stSeekBarFpv), 3);
            idle(300);
            assertEquals(List.of(R.raw.fpv), played(pool, 600));
            assertEquals("   ", ((TextView) a.findViewById(R.id.stLblDistWifi)).getText().toString());
            // Each alert button toggles: the first click makes its sound play during the window,
            // and the second click stops it, so the next window is empty.
            for (int id : new int[]{R.id.stBtnOverflow, R.id.stBtnReb}) {
                a.findViewById(id).performClick();
                idle(300);
                assertEquals(List.of(id == R.id.stBtnReb ? R.raw.reb : R.raw.of), played(pool, 600));
                a.findViewById(id).performClick();
                idle(300);
                assertEquals(List.of(), played(pool, 600));
            }
        }
    }

    /** Level 1: a beep every 2 s; 2: two beeps a second; 3: four back to back, on and on; 0: silence. */
    @Test
    public void beepRatePerLevel() throws Exception {
        // Sets up the pool without an activity, so shadowOf has a pool to wrap.
        Sound.init(RuntimeEnvironment.getApplication());
        ShadowSoundPool pool = shadowOf(Sound.soundPool);
        assertEquals(0, beeps(pool, 0, 600).size());
        List<Long> one = beeps(pool, 1, 2400);
        // Level 1 over 2400 ms gives a beep near 0 and one at or after 2000, so exactly two.
        assertEquals(2, one.size());
        assertTrue(one.get(1) - one.get(0) >= 2000);
        List<Long> two = beeps(pool, 2, 1450);
        assertEquals(4, two.size());
        // Level 2 plays pairs: two beeps under 300 ms apart, then a gap of at least 1000 ms before
        // the next pair.
        assertTrue(two.get(1) - two.get(0) < 300 && two.get(2) - two.get(1) >= 1000 && two.get(3) - two.get(2) < 300);
        List<Long> three = beeps(pool, 3, 700);
        // At level 3 every gap is under 300 ms, so 700 ms holds at least four beeps.
        assertTrue(three.size() >= 4);
        for (int i = 1; i < three.size(); i++) assertTrue(three.get(i) - three.get(i - 1) < 300);
    }

    /** When each FPV beep of a BeepTimer at that level was played, in ms from the start. */
    private static List<Long> beeps(ShadowSoundPool pool, int level, long ms) throws Exception {
        pool.clearPlayed();
        BeepTimer timer = new BeepTimer();
        timer.setLevel(level);
        timer.setBeep(true);
        Thread thread = new Thread(timer);
        List<Long> times = new ArrayList<>();
        long start = System.currentTimeMillis();
        thread.start();
        while (System.currentTimeMillis() - start < ms) {
            int n = count(pool, R.raw.fpv);
            while (times.size() < n) times.add(System.currentTimeMillis() - start);
            Thread.sleep(5);
        }
        // join returns only once the timer's thread ends after beeping is switched off.
        timer.setBeep(false);
        thread.join();
        return times;
    }

    /** The sounds played during that time (each once), after forgetting earlier ones. */
    private static List<Integer> played(ShadowSoundPool pool, long ms) throws Exception {
        pool.clearPlayed();
        idle(ms);
        List<Integer> res = new ArrayList<>();
        // Only these five sounds are checked, and the result follows this order, not the order
        // they played in.
        for (int raw : new int[]{R.raw.wifi, R.raw.dig, R.raw.fpv, R.raw.of, R.raw.reb})
            if (count(pool, raw) > 0) res.add(raw);
        return res;
    }

    /** The beeper thread adds to the pool's list as it is read. */
    private static int count(ShadowSoundPool pool, int raw) {
        while (true) {
            try {
                return pool.getResourcePlaybacks(raw).size();
            } catch (ConcurrentModificationException again) {
            }
        }
    }

    static void idle(long ms) throws InterruptedException {
        // Running the main looper 20 ms at a time between 20 ms real sleeps lets posted work and
        // threads that run in real time both move forward.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }
}
