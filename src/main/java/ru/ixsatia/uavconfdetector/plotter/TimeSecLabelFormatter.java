/*
 * GraphView label formatter that shows X labels as whole units of 1000 between a cached Uptime
 * reading and the plotted value, hides X values up to 10, and passes Y labels to the default
 * formatter.
 */
package ru.ixsatia.uavconfdetector.plotter;

import com.jjoe64.graphview.DefaultLabelFormatter;

import ru.ixsatia.uavconfdetector.utils.Uptime;

public class TimeSecLabelFormatter extends DefaultLabelFormatter {

    long lastUpdateMs;
    long nowSec;

    @Override
    public String formatLabel(double value, boolean isValueX) {
        if (isValueX) {
            if (value <= 10)
                return ""; // не будем показывать первые значения (до 10)
            long nowMs = Uptime.getMs();
            // nowSec is refreshed only when at least 100 ms passed since the previous call, so
            // labels formatted in one quick pass share a reference; example: nowSec 65000 and
            // value 5000 give "60".
            if (nowMs - lastUpdateMs >= 100)
                nowSec = nowMs;
            lastUpdateMs = nowMs;
            return Integer.toString((int) ((nowSec - (long) value) / 1000L)); // возвращаем разницу с now
        }
        return super.formatLabel(value, isValueX);
    }
}
