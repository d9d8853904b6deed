package ru.ixsatia.uavpojo.misc;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@AllArgsConstructor
@EqualsAndHashCode
@NoArgsConstructor
public class BlobVersion implements Comparable<BlobVersion>
{
    /**
     * Each of the five levels takes 12 bits, so a level of 0x1000 or more spills into the one
     * above.
     */
    private static int MAX_VERS_LEVELS = 5;
    private static int VERS_COEF = 4096;

    String name; // display name
    String version; // string-formatted version
    String url; // download URL

    @Override
    public int compareTo(BlobVersion other)
    {
        return Long.compareUnsigned(getHwVersionNum(version),getHwVersionNum(other.version));
    }


    /**
     * Converts hw version string to digit for version compare
     * format is first number is major
     * each level is a hex value, levels are separated with one of the chars . : + -
     *
     * @param hwVersion version string
     * @return version coded by VERS_COEF in MAX_VERS_LEVELS levels
     */
    public static long getHwVersionNum(String hwVersion)
    {
        // Missing levels count as 0 and tokens past the fifth are dropped: "1.2" packs to 1*4096^4
        // + 2*4096^3.
        String[] tokens = hwVersion.split("[\\.:+-]");
        // A non-hex major throws, while a non-hex lower level counts as 0.
        long vv = Long.parseLong(tokens[0], 16);
        for (int i = 1; i < MAX_VERS_LEVELS; i++)
        {
            vv = vv * VERS_COEF;
            if (i<tokens.length)
            {
                try
                {
                    vv += Long.parseLong(tokens[i], 16);
                }
                catch (NumberFormatException ignored){}
            }
        }
        return vv;
    }

    /** Reverse operation: coverts versionNum int to string
     *
     * @param versionNum - version in Long coded by COEF MAX_VERS_LEVELS;
     * @return trailing zero levels after the second one are cut off
     */
    public static String getVersionByNum(long versionNum)
    {
        long[] levels=new long[MAX_VERS_LEVELS];

        for (int i = 0; i < levels.length; i++)
        {
            long divisor = (long) Math.pow(VERS_COEF, MAX_VERS_LEVELS - i - 1);
            if (divisor == 0) divisor = 1;
            levels[i] = versionNum / divisor;
            if (i != 0)
            {
                // Only the major keeps its higher bits unmasked.
                levels[i] = levels[i] % VERS_COEF;
            }
        }

        StringBuilder sb = new StringBuilder(Long.toHexString(levels[0]) + "." + Long.toHexString(levels[1]));
        int nonZeroLevel=2;
        outer:
        while (nonZeroLevel < MAX_VERS_LEVELS)
        {
            for (int i = nonZeroLevel; i < MAX_VERS_LEVELS; i++)
            {
                if(levels[i]!=0)
                {
                    sb.append("."+Long.toHexString(levels[nonZeroLevel]));
                    nonZeroLevel++;
                    continue outer;
                }
            }
            break;
        }

        return sb.toString();
    }
}
