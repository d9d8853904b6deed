/*
 * Holds package-private intent action, channel and class-name strings plus a notification id; the
 * private constructor blocks instantiation.
 */
package ru.ixsatia.uavconfdetector.bluetooth;

class Constants {
    static final String INTENT_ACTION_DISCONNECT = "com.jjoe64.graphview.Disconnect";
    static final String NOTIFICATION_CHANNEL = "com.jjoe64.graphview.Channel";
    static final String INTENT_CLASS_MAIN_ACTIVITY = "com.jjoe64.graphview.MainActivity";

    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    private Constants() {}
}
