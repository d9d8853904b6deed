/*
 * Collects incoming 16-bit sample chunks into a ring of windowSize samples. Once the ring has
 * filled at least once, each put call hands the listener a fresh float copy of the latest
 * windowSize samples, in the order they arrived. reset makes it wait until windowSize new samples
 * have arrived again.
 */
package ru.ixsatia.uavconfdetector.utils;

/**
 * Аккумулятор фреймов на DSP
 */
public class ChunkAccumulator {
    private final int windowSize;
    private final short[] ring;
    private int ringPos = 0;
    private boolean ringFull = false;
    private final OnWindowReady listener;

    public interface OnWindowReady {
        void onWindowReady(float[] window);
    }

    public ChunkAccumulator(int windowSize, OnWindowReady listener) {
        if (Integer.bitCount(windowSize) != 1)
            throw new IllegalArgumentException("windowSize must be power of 2");
        this.windowSize = windowSize;
        this.ring = new short[windowSize];
        this.listener = listener;
    }

    public void put(short[] chunk, int len) {
        for (int i = 0; i < len; i++) {
            ring[ringPos++] = chunk[i];
            if (ringPos >= windowSize) {
                ringPos = 0;
                ringFull = true;
            }
        }
        if (!ringFull) {
            return;
        }
        float[] frame = new float[windowSize];
        for (int i = 0; i < windowSize; i++) {
            // ringPos points at the oldest sample, so with windowSize 4 and ringPos 1 the frame
            // reads ring indices 1, 2, 3, 0.
            frame[i] = ring[(ringPos + i) % windowSize];
        }
        listener.onWindowReady(frame);
    }

    public void reset() {
        ringPos = 0;
        ringFull = false;
    }
}
