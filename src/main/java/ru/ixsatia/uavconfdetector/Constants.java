/*
 * Holds the log tag shared by log calls across these classes.
 */
package ru.ixsatia.uavconfdetector;

public class Constants {
    public static class Tags {
        public static final String TAG = "UAV24";
    }
}
