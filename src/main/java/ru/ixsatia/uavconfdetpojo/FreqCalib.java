package ru.ixsatia.uavconfdetpojo;

import lombok.Getter;

/**
 * Калибровочная таблица диапазона (ConfigFreqCalibMsg): values[i] belongs to freqs[i], so both
 * arrays have the same length.
 */
@Getter
public class FreqCalib {
    /** Частоты, МГц */
    float[] freqs;
    /** Калибровочные значения */
    int[] values;

    public FreqCalib(float[] freqs, int[] values) {
        this.freqs = freqs;
        this.values = values;
    }
}
