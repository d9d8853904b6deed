/*
 * Holds one scanned frequency reading: the frequency in MHz, the signal level, a visibility flag
 * and the detected SigType. Exact equality and hashing compare all four fields, while softEquals
 * lets the signal level drift within a tolerance.
 */
package ru.ixsatia.uavconfdetpojo;

import java.util.Objects;

import lombok.Getter;
import ru.ixsatia.uavconfdetpojo.cplus.UavPrecision;

@Getter
public class FreqScanResult {
    @UavPrecision(value = 1)
    float freqMHz;
    @UavPrecision(value = 1)
    float rssi;
    boolean visible;
    SigType type;

    public FreqScanResult(float freqMHz, float rssi, boolean visible, SigType type) {
        this.freqMHz = freqMHz;
        this.rssi = rssi;
        this.visible = visible;
        this.type = type;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // floatToIntBits makes NaN readings equal each other and keeps 0.0 and -0.0 apart, which
        // matches how equals compares them.
        hash = 79 * hash + Float.floatToIntBits(freqMHz);
        hash = 79 * hash + Float.floatToIntBits(rssi);
        hash = 79 * hash + (visible ? 1 : 0);
        hash = 79 * hash + Objects.hashCode(type);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain one;
        // softEquals below does accept subclasses.
        if (getClass() != obj.getClass())
            return false;
        FreqScanResult other = (FreqScanResult) obj;
        if (Float.floatToIntBits(freqMHz) != Float.floatToIntBits(other.freqMHz))
            return false;
        if (Float.floatToIntBits(rssi) != Float.floatToIntBits(other.rssi))
            return false;
        if (visible != other.visible)
            return false;
        return type == other.type;
    }

    /**
     * Uses a tolerance of 1, so an rssi of -60.0 against -61.0 matches, but -60.0 against -61.5
     * does not.
     */
    public boolean softEquals(Object obj) {
        return softEquals(obj, 1);
    }

    /**
     * Like equals, but rssi values may differ by up to rssiRangeComparable.
     */
    public boolean softEquals(Object obj, int rssiRangeComparable) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FreqScanResult))
            return false;
        FreqScanResult other = (FreqScanResult) obj;
        if (Float.floatToIntBits(freqMHz) != Float.floatToIntBits(other.freqMHz))
            return false;
        // The tolerance is inclusive on both sides. Two results that are soft-equal can still have
        // different hashCode values, so soft matching does not fit hash-based collections.
        if (rssi - other.rssi > rssiRangeComparable || rssi - other.rssi < -1 * rssiRangeComparable)
            return false;
        if (visible != other.visible)
            return false;
        if (type != other.type)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "FreqScanResult{" + "freqMHz=" + freqMHz + ", rssi=" + rssi + ", visible=" + visible + ", type=" + type + '}';
    }
}
