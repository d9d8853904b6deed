package ru.ixsatia.uavconfdetpojo;

import java.util.List;

import lombok.Getter;
import ru.ixsatia.uavconfdetpojo.cplus.UavPlus;

/**
 * Одно обнаружение дрона: a run of same-type scan entries seen from startEpoch to endEpoch.
 * freqMHz is the key frequency of the run (its midpoint entry) and startFreqMHz..endFreqMHz its
 * span in the scan that first found it. Epochs are in seconds.
 */
@Getter
public class DroneDetection {
    /** Тип сигнала */
    SigType sigType;
    /** Время появления, с */
    long startEpoch;
    /** Время последнего наблюдения, с */
    long endEpoch;
    /** Наиболее сильные записи каждого сканирования */
    @UavPlus("ru.ixsatia.uavconfdetpojo.FreqScanResult")
    List<FreqScanResult> freqs;
    /** Частота, МГц */
    float freqMHz;
    /** Начальная частота участка, МГц */
    float startFreqMHz;
    /** Конечная частота участка, МГц */
    float endFreqMHz;

    public DroneDetection(SigType sigType, long startEpoch, long endEpoch, List<FreqScanResult> freqs,
                          float freqMHz, float startFreqMHz, float endFreqMHz) {
        this.sigType = sigType;
        this.startEpoch = startEpoch;
        this.endEpoch = endEpoch;
        this.freqs = freqs;
        this.freqMHz = freqMHz;
        this.startFreqMHz = startFreqMHz;
        this.endFreqMHz = endFreqMHz;
    }

    /**
     * Detection as tracked by DroneDetector, which updates its fields in place. freqs must be
     * mutable. ttl counts scans: hits while a candidate, misses once confirmed; it is transient so
     * a Ttl serialises like a plain DroneDetection.
     */
    public static class Ttl extends DroneDetection {
        transient int ttl;

        public Ttl(SigType sigType, long startEpoch, long endEpoch, List<FreqScanResult> freqs,
                   float freqMHz, float startFreqMHz, float endFreqMHz) {
            super(sigType, startEpoch, endEpoch, freqs, freqMHz, startFreqMHz, endFreqMHz);
        }
    }
}
