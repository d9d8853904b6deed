/*
 * Maps each MasterFreqMode to a label for its band: getViewName gives plain MHz digits,
 * getLocalizedViewName the same band in GHz followed by the localized unit text, and several modes
 * share one label.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;

public class MasterFreqModeData {
    public static String getViewName(MasterFreqMode mfm) {
        // Enum switch expression with no default must list every constant, so a new MasterFreqMode
        // fails compilation until it is added here and in the localized method.
        return switch (mfm) {
            case R8D_500 -> "500";
            case R_1200, R8_1200, R8E_1200, R8BGA_1200, R8TT_1200, R8SPB_1200, R8D_1200 -> "1200";
            case R8_2400, R_2400 -> "2400";
            case R8_3300 -> "3300";
            case R8_4500 -> "4500";
            case R_4900, R8_4900 -> "4900";
            case R_5800, R8_5800, R8E_5800, R8EE_5800 -> "5800";
            case R8_7200, R8G12_7200, R8D12_7200 -> "7200";
            case R8_9000 -> "9000";
            case R8_11000 -> "11000";
        };
    }

    public static String getLocalizedViewName(MasterFreqMode mfm, Context context) {
        // The unit is appended with no space, so R8_2400 gives "2.4" followed directly by the ghz
        // resource text.
        String ghz = context.getString(R.string.ghz);
        return switch (mfm) {
            case R8D_500 -> "0.5" + ghz;
            case R_1200, R8_1200, R8E_1200, R8BGA_1200, R8TT_1200, R8SPB_1200, R8D_1200 ->
                    "1.2" + ghz;
            case R8_2400, R_2400 -> "2.4" + ghz;
            case R8_3300 -> "3.3" + ghz;
            case R8_4500 -> "4.5" + ghz;
            case R_4900, R8_4900 -> "4.9" + ghz;
            case R_5800, R8_5800, R8E_5800, R8EE_5800 -> "5.8" + ghz;
            case R8_7200, R8G12_7200, R8D12_7200 -> "7.2" + ghz;
            case R8_9000 -> "9" + ghz;
            case R8_11000 -> "11" + ghz;
        };
    }

}
