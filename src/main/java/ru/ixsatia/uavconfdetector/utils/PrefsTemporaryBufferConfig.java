/*
 * Supplies TemporaryBuffer retention in minutes from SharedPreferences, using the int stored under
 * key or defaultMinutes when the key is absent, read again on every call.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class PrefsTemporaryBufferConfig implements TemporaryBuffer.Config {
    private final SharedPreferences sharedPreferences;
    private final String key;
    private final int defaultMinutes;

    public PrefsTemporaryBufferConfig(SharedPreferences sharedPreferences, String key, int defaultMinutes) {
        this.sharedPreferences = sharedPreferences;
        this.key = key;
        this.defaultMinutes = defaultMinutes;
    }

    @Override
    public TimeUnit getTimeUnit() {
        return TimeUnit.MINUTES;
    }

    @Override
    public long getRetention() {
        return sharedPreferences.getInt(key, defaultMinutes);
    }
}
