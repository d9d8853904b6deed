package ru.ixsatia.uavconfdetector.utils;

import android.graphics.Color;

public final class ColorHelper {

    private ColorHelper() {}

    /**
     * Scales the RGB channels by factor (0.8 gives a colour 20% darker), keeping alpha.
     */
    public static int darken(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }
}
