/*
 * Runnable that plays sounds in bursts while beep is true: each cycle plays count sounds back to
 * back, waiting for each one to finish, and then sleeps pauseMs. A negative pause or a null sound
 * type keeps the thread idling in 100 ms steps. Run it on its own thread after setBeep(true);
 * setBeep(false) ends the loop.
 */
package ru.ixsatia.uavconfdetector;

public class BeepTimer implements Runnable {
    private volatile boolean beep = false;
    private int pauseMs = 2000;
    private int count = 1;

    /**
     * Indexed by level, which must be 0 to 3. Level 0 pauses at -1, which means silence. Level 3
     * plays four sounds with no pause, so it beeps continuously.
     */
    private static final int[] pauses = new int[]{-1, 2000, 1000, 0};
    private static final int[] counts = new int[]{-1, 1, 2, 4};

    private SoundType soundType = SoundType.FPV;

    @Override
    public void run() {
        while (beep) {
            if (pauseMs >= 0 && soundType != null) {
                for (int i = 0; i < count && beep; i++) {
                    Sound.waitMs(Sound.playSoundType(soundType));
                }
                if (pauseMs > 0 && beep) {
                    try {
                        //noinspection BusyWait
                        Thread.sleep(pauseMs);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            } else {
                try {
                    //noinspection BusyWait
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public void setLevel(int level) {
        // A level outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        count = counts[level];
        pauseMs = pauses[level];
    }

    public void setSoundType(SoundType soundType) {
        this.soundType = soundType;
    }

    public void setBeep(boolean beep) {
        this.beep = beep;
    }

    public void setPauseMs(int pauseMs) {
        this.pauseMs = pauseMs;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isBeep() {
        return beep;
    }

    public SoundType getSoundType() {
        return soundType;
    }

}
