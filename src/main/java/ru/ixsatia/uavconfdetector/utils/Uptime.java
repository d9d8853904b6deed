/*
 * Milliseconds elapsed since this class was first initialised.
 */
package ru.ixsatia.uavconfdetector.utils;

public class  Uptime {
    static long startTime = System.currentTimeMillis();

    public static long getMs() {
        return System.currentTimeMillis() - startTime;
    }
}
