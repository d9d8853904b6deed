/*
 * Turns a frame of samples into a fixed number of band levels between 0 and 1. It keeps the
 * largest power-of-two prefix of the frame, applies a Hann window, and runs an in-place radix-2
 * FFT. It then groups the lower half of the bins into bands that widen with frequency.
 */
package ru.ixsatia.uavconfdetector.utils;

/**
 * Быстрое Фурье преобразование
 */
public final class CooleyTukey2FFT {
    private CooleyTukey2FFT() {}

    public static float[] getAmplitudes(float[] frameAmps, int bandsTarget) {
        // Samples beyond the largest power of two are dropped, so a 1000-sample frame uses its
        // first 512.
        int n = prevPow2(frameAmps.length);
        // подготовка входов
        float[] re = new float[n];
        float[] im = new float[n];
        applyHann(frameAmps, re, n);  // 1) окно
        // 2) in-place FFT
        fft(re, im, n);
        // 3) сборка магнитуд
        return binsToBands(re, im, n / 2, bandsTarget);
    }

    private static void applyHann(float[] in, float[] out, int n) {
        for (int i = 0; i < n; i++) {
            // The weight is 0 at i = 0 and at i = n - 1, and rises to 1 in the middle.
            double w = 0.5 * (1.0 - Math.cos(2 * Math.PI * i / (n - 1)));
            out[i] = (float) (in[i] * w);
        }
    }

    private static void bitReversalPermutation(float[] re, float[] im, int n) {
        int j = 0;
        for (int i = 1; i < n; i++) {
            // j holds i with its bits reversed: the loop adds one to j from the top bit, clearing
            // set bits and carrying downward. Swapping only when i < j swaps each pair once.
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
    }

    private static void fft(float[] re, float[] im, int n) {
        bitReversalPermutation(re, im, n);
        for (int len = 2; len <= n; len <<= 1) {
            // Each stage merges blocks of length len. The twiddle starts at 1 and is rotated by
            // e^(-2πi/len) after each butterfly, instead of calling cos and sin every time.
            double ang = -2 * Math.PI / len;
            double wReal = Math.cos(ang);
            double wImag = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double wTmpReal = 1.0, wTmpImag = 0.0;
                for (int k = 0; k < len / 2; k++) {
                    int u = i + k, v = i + k + len / 2;
                    // butterfly
                    float ur = (float) (re[v] * wTmpReal - im[v] * wTmpImag);
                    float ui = (float) (re[v] * wTmpImag + im[v] * wTmpReal);
                    re[v] = re[u] - ur;
                    im[v] = im[u] - ui;
                    re[u] += ur;
                    im[u] += ui;
                    // wTmp *= w
                    double nextReal = wTmpReal * wReal - wTmpImag * wImag;
                    wTmpImag = wTmpReal * wImag + wTmpImag * wReal;
                    wTmpReal = nextReal;
                }
            }
        }
    }

    private static float[] binsToBands(float[] re, float[] im, int halfN, int bands) {
        float[] out = new float[bands];
        for (int b = 0; b < bands; b++) {
            // границы полос растут по степени 2.5
            int start = (int) (halfN * Math.pow((double) b / bands, 2.5));
            int end   = (int) (halfN * Math.pow((double) (b + 1) / bands, 2.5));
            // Every band spans at least one bin, and the cap keeps the last band within halfN.
            if (end <= start) end = start + 1;
            if (end > halfN) end = halfN;
            int count = end - start;
            double sumSq = 0;
            for (int i = start; i < end; i++) {
                double mag = Math.sqrt((double) re[i] * re[i] + (double) im[i] * im[i]);
                sumSq += mag * mag;
            }
            // This is the RMS magnitude divided by halfN, then scaled by 1/0.8 and clipped at 1.
            double rms = Math.sqrt(sumSq / count) / halfN;
            out[b] = Math.min(1.0F, (float) (rms / 0.8F));
        }
        return out;
    }

    private static int prevPow2(int x) {
        if (x <= 0) return 1;
        int p = 1;
        while ((p << 1) <= x) p <<= 1;
        return p;
    }
}
