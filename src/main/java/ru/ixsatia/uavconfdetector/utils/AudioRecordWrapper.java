/*
 * Ties microphone capture to an AAC file. start opens AudioRecord and starts a thread whose loop
 * reads a tenth of a second at a time, hands each chunk to the writer and then to the listeners,
 * and stops on stop() or on reaching maxSeconds. Whatever ends the loop, the finally block
 * releases the microphone, closes the writer and only then reports the seconds. AudioFileWriter
 * feeds the samples to a MediaCodec encoder and moves its output into a MediaMuxer, which starts
 * once the encoder reports its format. VoicePreset pairs the two at a fixed bit rate.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Records 16-bit mono PCM from the microphone on its own thread and hands it to a writer. The
 * callbacks run on that thread: data flow with every chunk read, progress with every whole second
 * recorded, and stop with the recorded seconds once the writer has finished its output.
 */
public class AudioRecordWrapper {
    private static final String TAG = "UAV24";

    private final int sampleRate;
    private final PcmWriter writer;
    /**
     * Volatile because stop() writes it from another thread while the recording loop reads it.
     */
    private volatile boolean recording;
    /**
     * Read once when the recording thread starts, so it must be set before start to take effect.
     */
    private int maxSeconds = Integer.MAX_VALUE;
    private Consumer<PcmChunk> onDataFlow = chunk -> {};
    private IntConsumer onRecordingProgress = seconds -> {};
    private IntConsumer onStopRecording = seconds -> {};

    public AudioRecordWrapper(int sampleRate, PcmWriter writer) {
        this.sampleRate = sampleRate;
        this.writer = writer;
    }

    public PcmWriter getWriter() {
        return writer;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
    }

    public void setOnDataFlow(Consumer<PcmChunk> onDataFlow) {
        this.onDataFlow = onDataFlow;
    }

    public void setOnRecordingProgress(IntConsumer onRecordingProgress) {
        this.onRecordingProgress = onRecordingProgress;
    }

    public void setOnStopRecording(IntConsumer onStopRecording) {
        this.onStopRecording = onStopRecording;
    }

    /**
     * Needs the RECORD_AUDIO permission; AudioRecord throws when the microphone can't be opened.
     */
    @SuppressLint("MissingPermission")
    public void start() {
        // The buffer is in bytes, so sampleRate / 2 bytes of 16-bit mono is a quarter second
        // (44100 Hz gives 22050 bytes); the platform minimum wins when larger.
        int bufferBytes = Math.max(AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate / 2);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        record.startRecording();
        // Set before the thread starts so the loop condition is already true on its first check.
        recording = true;
        new Thread(() -> record(record), "AudioRecordWrapper").start();
    }

    /**
     * The recording thread finishes the chunk it is reading, closes the writer and then calls
     * the stop callback.
     */
    public void stop() {
        recording = false;
    }

    private void record(AudioRecord record) {
        // A tenth of a second per read, e.g. 4410 samples at 44100 Hz.
        short[] buffer = new short[sampleRate / 10];
        long samples = 0;
        // The cast comes before the multiply, so the default Integer.MAX_VALUE seconds cannot
        // overflow int.
        long maxSamples = (long) maxSeconds * sampleRate;
        try {
            while (recording && samples < maxSamples) {
                // Reads never pass the limit: at 44100 Hz with maxSeconds 1, ten reads of 4410 end
                // at exactly 44100 samples.
                int size = record.read(buffer, 0, (int) Math.min(buffer.length, maxSamples - samples));
                // A negative count is an AudioRecord error code; throwing sends it through
                // finally, so the writer is still closed and the stop callback still runs.
                if (size < 0) throw new IOException("AudioRecord read error " + size);
                writer.write(buffer, size);
                onDataFlow.accept(new PcmChunk(buffer, size));
                long prevSeconds = samples / sampleRate;
                samples += size;
                // Fires when the whole-second count changes, e.g. at 44100 Hz going from 39690 to
                // 44100 samples reports 1.
                if (samples / sampleRate != prevSeconds) onRecordingProgress.accept((int) (samples / sampleRate));
            }
        } catch (Exception e) {
            Log.e(TAG, "Audio record error", e);
        } finally {
            record.stop();
            record.release();
            try {
                writer.close();
            } catch (Exception e) {
                Log.e(TAG, "Audio writer closing error", e);
            }
            // Needed when the loop ended by reaching maxSeconds, since stop() was never called
            // then.
            recording = false;
            // Seconds are truncated: 66150 samples at 44100 Hz report 1.
            onStopRecording.accept((int) (samples / sampleRate));
        }
    }

    /**
     * Samples just read: the first getSize() values of getBuffer(). The array is reused for the
     * next chunk.
     */
    public static class PcmChunk {
        private final short[] buffer;
        private final int size;

        PcmChunk(short[] buffer, int size) {
            this.buffer = buffer;
            this.size = size;
        }

        public short[] getBuffer() {
            return buffer;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Takes the recorded PCM; close finishes the output.
     */
    public interface PcmWriter extends Closeable {
        void write(short[] pcm, int size) throws IOException;
    }

    /**
     * Encodes mono PCM to AAC-LC with MediaCodec and stores it in an MPEG-4 (.m4a) file.
     */
    public static class AudioFileWriter implements PcmWriter {
        private static final long TIMEOUT_US = 10_000;

        private final File file;
        private final int sampleRate;
        private final MediaCodec codec;
        private final MediaMuxer muxer;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        /**
         * Stays -1 until the encoder reports its output format; until then no samples are written
         * and close skips muxer.stop.
         */
        private int track = -1;
        /**
         * Samples queued so far; timeUs derives each presentation time from it.
         */
        private long samples;

        public AudioFileWriter(File file, int sampleRate, int bitRate) throws IOException {
            this.file = file;
            this.sampleRate = sampleRate;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        public File getFile() {
            return file;
        }

        @Override
        public void write(short[] pcm, int size) {
            int pos = 0;
            while (pos < size) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer in = codec.getInputBuffer(index);
                    in.clear();
                    // remaining() is in bytes, halved to samples; a chunk larger than one input
                    // buffer is spread over several.
                    int n = Math.min(size - pos, in.remaining() / 2);
                    in.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, pos, n);
                    // The timestamp is taken before samples is advanced, so it marks the buffer's
                    // first sample.
                    codec.queueInputBuffer(index, 0, n * 2, timeUs(), 0);
                    samples += n;
                    pos += n;
                }
                // Draining between inputs lets the encoder hand back output buffers while input is
                // still being queued.
                drain(false);
            }
        }

        @Override
        public void close() {
            int index;
            // Keeps draining until an input buffer is free for the end-of-stream marker.
            while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(false);
            }
            // An empty buffer flagged end of stream tells the encoder to flush its last frames.
            codec.queueInputBuffer(index, 0, 0, timeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            codec.stop();
            codec.release();
            try {
                // muxer.stop is only called if the muxer was started; finally releases it even
                // when stop throws.
                if (track >= 0) muxer.stop();
            } finally {
                muxer.release();
            }
        }

        private long timeUs() {
            // Computed in long: 22050 samples at 44100 Hz give 500000 µs.
            return samples * 1_000_000L / sampleRate;
        }

        /**
         * Moves encoded frames to the muxer; at the end of stream waits for the last one.
         */
        private void drain(boolean endOfStream) {
            while (true) {
                // Polls without waiting during writes; at end of stream waits up to TIMEOUT_US
                // each try.
                int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer must have its track and be started before writeSampleData, so this
                    // happens when the format arrives.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(index);
                    // Codec config buffers are not written as samples; the muxer gets that setup
                    // from the track format.
                    if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        out.position(info.offset).limit(info.offset + info.size);
                        muxer.writeSampleData(track, out, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    // The frame carrying the end-of-stream flag is the last one, so draining ends
                    // here.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                } else if (!endOfStream) {
                    // During writes, no ready output means return to queue more input; at end of
                    // stream the loop keeps waiting instead.
                    return;
                }
            }
        }
    }

    /**
     * A voice note: the microphone recorded into an AAC .m4a file.
     */
    public static class VoicePreset {
        private static final int BIT_RATE = 32000;

        private final File file;

        public VoicePreset(File file) {
            this.file = file;
        }

        public AudioRecordWrapper m4a(int sampleRate) throws IOException {
            // The writer opens the encoder and the output file here, before start is called.
            return new AudioRecordWrapper(sampleRate, new AudioFileWriter(file, sampleRate, BIT_RATE));
        }
    }
}
