/*
 * Exposes the legend type and maximum legend count as a single LiveData value. The constructor
 * loads them from the default preferences, and updateFromPrefs can be called again after the
 * preferences change. updateLegenderConfig maps a type name to LegenderType and publishes a new
 * LegenderConfig on every call.
 */
package ru.ixsatia.uavconfdetector.views;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import ru.ixsatia.uavconfdetpojo.ui.legend.LegenderType;

/**
 * ViewModel для управления настройками спектральной легенды.
 * Использует SharedPreferences как постоянное хранилище настроек.
 */
public class SpectrumLegenderViewModel extends AndroidViewModel {

    private final MutableLiveData<LegenderConfig> legenderConfig = new MutableLiveData<>();

    /**
     * An immutable pair. A fresh instance is published on every update, even when the values are
     * the same as before.
     */
    public static class LegenderConfig {
        private final LegenderType type;
        private final int maxCount;

        public LegenderConfig(LegenderType type, int maxCount) {
            this.type = type;
            this.maxCount = maxCount;
        }

        public LegenderType getType() {
            return type;
        }

        public int getMaxCount() {
            return maxCount;
        }

        @NonNull
        @Override
        public String toString() {
            return "LegenderConfig{" +
                    "type=" + type +
                    ", maxCount=" + maxCount +
                    '}';
        }
    }

    public SpectrumLegenderViewModel(@NonNull Application application) {
        super(application);
        // Loading here means getLegenderConfig already holds a value when it is first observed.
        updateFromPrefs();
    }

    public LiveData<LegenderConfig> getLegenderConfig() {
        return legenderConfig;
    }

    public void updateLegenderConfig(@NonNull String typeName, int maxCount) {
        LegenderType type = LegenderType.getByName(typeName);
        if (type == null) {
            // fallback для неизвестного имени типа
            type = LegenderType.NO;
        }
        // setValue must run on the main thread, so updateLegenderConfig and updateFromPrefs may
        // only be called from it.
        legenderConfig.setValue(new LegenderConfig(type, maxCount));
    }

    public void updateFromPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // A missing key defaults to the name of ALL_FREQS. A stored name that getByName does not
        // recognise becomes NO in updateLegenderConfig.
        String typeName = prefs.getString("cfgLegenderType", LegenderType.ALL_FREQS.name());
        // The count is stored as a string and parsed below. A missing key yields "5".
        String maxCountStr = prefs.getString("cfgLegendsMaxCount", String.valueOf(5));
        int maxCount;
        try {
            // Text that is not a number, such as "abc", falls back to 5. The value is not
            // range-checked, so 0 or a negative number passes through as is.
            maxCount = Integer.parseInt(maxCountStr);
        } catch (NumberFormatException e) {
            maxCount = 5;
        }
        updateLegenderConfig(typeName, maxCount);
    }
}
