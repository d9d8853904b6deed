package ru.ixsatia.uavconfdetector.dev;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;

/**
 * What a phone has for a voice note, on Robolectric's audio shadows: a microphone that hears a
 * 440 Hz tone in real time, an AAC "encoder" that passes the 16-bit PCM through (so the muxer
 * shadow stores PCM in the .m4a), and a media player that gives a recorded file the duration of
 * the PCM it holds.
 */
public final class Microphone {

    /** The rate of the last recording, used for the duration of the files it left. */
    private static volatile int rate = 24000;

    private Microphone() {
    }

    public static void plug() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSourceProvider(record -> {
            rate = record.getSampleRate();
            return new ShadowAudioRecord.AudioRecordSource() {
                long sample;

                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++, sample++)
                        data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * sample / rate));
                    try {
                        Thread.sleep(size * 1000L / rate);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return size;
                }
            };
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = new File(URI.create(ReflectionHelpers.getField(source, "dataSource")));
            return new ShadowMediaPlayer.MediaInfo((int) (file.length() / 2 * 1000 / rate), 0);
        });
    }
}
