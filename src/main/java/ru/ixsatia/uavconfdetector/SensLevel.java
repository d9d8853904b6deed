/*
 * Sensitivity levels holding attenuation values. next() cycles LOW, MIDDLE, HIGH and back to LOW,
 * and UNKNOWN.next() gives LOW.
 */
package ru.ixsatia.uavconfdetector;

public enum SensLevel {
    UNKNOWN(0), LOW(6), MIDDLE(3), HIGH(0);

    int atten;

    SensLevel(int atten) {
        this.atten = atten;
    }

    public int getAtten() {
        return atten;
    }

    public SensLevel next() {
        final SensLevel[] sensLevels = SensLevel.values();
        final int nextPos = ordinal() + 1;
        return sensLevels[nextPos < sensLevels.length ? nextPos : 1];
    }

    public static SensLevel byAtten(final int atten) {
        final SensLevel[] sensLevels = SensLevel.values();
        // Starting at index 1 skips UNKNOWN, so atten 0 returns HIGH. Unmatched values return
        // UNKNOWN.
        for (int i = 1; i < sensLevels.length; i++) {
            if (sensLevels[i].getAtten() == atten) {
                return sensLevels[i];
            }
        }
        return UNKNOWN;
    }
}
