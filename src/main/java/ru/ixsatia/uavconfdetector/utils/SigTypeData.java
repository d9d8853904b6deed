/*
 * Maps a SigType to its display label: FPV and Wi-Fi are fixed strings, and the other named types
 * come from string resources through the given Context.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.SigType;

public class SigTypeData {
    public static String getLocalizedViewName(SigType type, Context context){
        String sigType;
        switch (type){
            case NONE -> sigType = context.getString(R.string.dont_detect);
            case FPV -> sigType = "FPV";
            case WIFI -> sigType = "Wi-Fi";
            case DIG -> sigType = context.getString(R.string.digital);
            case BLOCK -> sigType = context.getString(R.string.block);
            case ALL -> sigType = context.getString(R.string.all);
            // Any other value shows the five_dash resource.
            default -> sigType = context.getString(R.string.five_dash);
        }
        return sigType;
    }
}
