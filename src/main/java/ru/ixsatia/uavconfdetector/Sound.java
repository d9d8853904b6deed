/*
 * Plays short sound cues through one SoundPool held in static fields. init must run first: it
 * builds the pool, loads the raw resource of each SoundType and records an estimated length for
 * it. playSoundType then starts a cue and returns that estimate so callers can pace themselves
 * with waitMs. stop halts the recently started streams, and the mute flag makes playSoundType
 * return 0 without playing.
 */
package ru.ixsatia.uavconfdetector;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sound {

    /**
     * Null until init runs; playSoundType and stop return early while it is null.
     */
    static SoundPool soundPool;
    static boolean mute = false;

    /**
     * Sound ids returned by SoundPool.load, keyed by cue.
     */
    static HashMap<SoundType, Integer> SoundTypeSounds = new HashMap<>();
    /**
     * Estimated length per cue, handed back by playSoundType.
     */
    static HashMap<SoundType, Integer> SoundTypeSoundLengths = new HashMap<>();
    /**
     * Stream ids of recent plays, kept so that stop can halt them.
     */
    static List<Integer> playingStreams = Collections.synchronizedList(new ArrayList<>());

    public static void init(Context ctx) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Three concurrent streams, the same limit playSoundType uses to trim playingStreams.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(audioAttributes)
                .build();

        Arrays.stream(SoundType.values())
                .map(s -> Map.entry(s, s.getRawSoundRes()))
                .forEach(eid -> {
                    SoundType id = eid.getKey();

                    Integer res = eid.getValue();

                    SoundTypeSounds.put(id, soundPool.load(ctx, res, 1));

                    try (AssetFileDescriptor res1 = ctx.getResources().openRawResourceFd(res)) {
                        // The resource length is divided by 2 and then by 44.1, so an 88,200-byte
                        // file gives 1000. A descriptor that fails to open records 0.
                        SoundTypeSoundLengths.put(id, (int) (res1.getLength() / 2 / 44.1));
                    } catch (IOException e) {
                        SoundTypeSoundLengths.put(id, 0);
                    }
                });
    }

    /**
     * @return sound duration in ms
     */
    public static int playSoundType(SoundType id) {
        if (soundPool == null)
            return 0;

        if (id == null)
            return 0;

        // Mute only blocks new sounds; streams already playing continue.
        if (mute)
            return 0;

        Integer soundId = SoundTypeSounds.get(id);
        Integer soundMs = SoundTypeSoundLengths.get(id);

        if (soundId == null || soundMs == null)
            return 0;

        synchronized (playingStreams) {
            // The pool plays at most 3 streams, so older stream ids have already ended.
            if (playingStreams.size() >= 3) playingStreams.remove(0);
            // Full volume on both channels, priority 0, no loop, normal rate.
            playingStreams.add(soundPool.play(soundId, 1, 1, 0, 0, 1));
        }
        return soundMs;
    }

    public static void stop() {
        if (soundPool == null)
            return;

        playingStreams.forEach(soundPool::stop);
        playingStreams.clear();
    }

    public static boolean isMute() {
        return mute;
    }

    public static void setMute(boolean m) {
        mute = m;
    }

    /**
     * Blocks the caller for about mss ms in 10 ms steps. Zero or a negative value returns at once,
     * and an interrupt ends the wait early, with the interrupt status cleared by sleep.
     */
    public static void waitMs(int mss) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < mss) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
