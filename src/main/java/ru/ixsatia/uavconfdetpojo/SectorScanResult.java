package ru.ixsatia.uavconfdetpojo;

import lombok.Getter;

/**
 * Результат сканирования в секторе (SectorResultMsg): one scan entry and the sector it was seen
 * in.
 */
@Getter
public class SectorScanResult {
    /** Результат сканирования */
    FreqScanResult result;
    /** Начало сектора, градусы */
    int startAngle;
    /** Конец сектора, градусы */
    int endAngle;

    public SectorScanResult(FreqScanResult result, int startAngle, int endAngle) {
        this.result = result;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }
}
