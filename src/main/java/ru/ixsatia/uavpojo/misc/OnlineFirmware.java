/*
 * Firmware entry that adds an inclusive hardware version range to the name, version and URL
 * inherited from BlobVersion, and tests whether a given hardware version falls inside that range.
 */
package ru.ixsatia.uavpojo.misc;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Firmware with information about target hardware it could be installed to
 */
@ToString
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class OnlineFirmware extends BlobVersion
{

    String minHwVersion;
    String maxHwVersion;

    public OnlineFirmware(String minHwVersion, String maxHwVersion, String name, String version, String url)
    {
        super(name, version, url);
        this.minHwVersion = minHwVersion;
        this.maxHwVersion = maxHwVersion;
    }

    /**
     * All three strings go through getHwVersionNum, so a range of 1.0 to 2.0 accepts 1.8 but
     * rejects 2.1; these comparisons are signed, unlike compareTo.
     */
    public boolean isCompatible(String hwVersion)
    {
        long minValue = BlobVersion.getHwVersionNum(minHwVersion);
        long maxValue = BlobVersion.getHwVersionNum(maxHwVersion);
        long hwValue = BlobVersion.getHwVersionNum(hwVersion);
        return hwValue >= minValue && hwValue <= maxValue;
    }


}
