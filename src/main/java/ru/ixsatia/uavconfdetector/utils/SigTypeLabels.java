/*
 * Turns a SigType into user-facing text through Android string resources: one private switch picks
 * the full label, another a one-letter short label, and the public methods resolve the chosen id
 * with the given Context.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetpojo.SigType;

public class SigTypeLabels {

    private static int getStringRes(SigType sigType) {
        // Enum switch expression with no default, so a new SigType constant fails compilation
        // until it gets a label here and in the short form.
        return switch (sigType) {
            case NONE -> R.string.dont_detect;
            case DIG -> R.string.digital;
            case BLOCK -> R.string.block;
            case ALL -> R.string.all;
            case WIFI -> R.string.wi_fi_std;
            case WIFINS -> R.string.wi_fi_mod;
            case FPV -> R.string.fpv;
            case UNKNOWN -> R.string.unknown;
        };
    }

    private static int getShortStringRes(SigType sigType) {
        return switch (sigType) {
            case NONE -> R.string.N; //Not detect
            case DIG -> R.string.D; //Digital
            case BLOCK -> R.string.B; //Block
            case ALL -> R.string.A; //All
            case WIFI -> R.string.W; // WiFi
            case WIFINS -> R.string.M; // moda
            case FPV -> R.string.F;
            case UNKNOWN -> R.string.U;
        };
    }

    public static String getLocalized(SigType sigType, Context context) {
        return context.getString(getStringRes(sigType));
    }

    public static String getShortLocalized(SigType sigType, Context context) {
        return context.getString(getShortStringRes(sigType));
    }
}
