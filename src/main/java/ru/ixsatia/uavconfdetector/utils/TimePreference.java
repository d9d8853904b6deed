/*
 * Preference row that shows a duration as a short text of day, hour, minute and second parts.
 * setPreferenceValue formats and stores the text, and each bind copies it into the row's view, so
 * a value set before the first bind still appears.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.ixsatia.uavconfdetector.R;

public class TimePreference extends Preference {
    /**
     * Starts as "0" until setPreferenceValue runs; inside that method's lambda the name refers to
     * the unit count instead.
     */
    String value = "0";
    TextView text;

    public TimePreference(Context context) {
        super(context);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // A recycled row may bring another view, so it is looked up and set on every bind.
        text = (TextView) holder.findViewById(R.id.plain_text_preference_text_view);
        text.setText(value);
    }

    /**
     * Each unit is its total count minus the larger units already taken. Example: 90061 seconds
     * give 1 day, 25 - 24 = 1 hour, 1501 - 1500 = 1 minute and 90061 - 90060 = 1 second.
     */
    public void setPreferenceValue(Long seconds) {
        StringBuilder sb = new StringBuilder();

        int daysUnits = (int) TimeUnit.SECONDS.toDays(seconds);
        int hoursUnits = (int) TimeUnit.SECONDS.toHours(seconds) - (daysUnits * 24);
        int minutesUnits = (int) TimeUnit.SECONDS.toMinutes(seconds) - (daysUnits * 24 + hoursUnits) * 60;
        int secondsUnits = (int) (seconds - ((daysUnits * 24 + hoursUnits) * 60 + minutesUnits) * 60);

        List.of(
            Map.entry(daysUnits, R.string.d_pnt),
            Map.entry(hoursUnits, R.string.h_pnt),
            Map.entry(minutesUnits, R.string.min_pnt),
            Map.entry(secondsUnits, R.string.sec_pnt)
        )
            .forEach(e -> {
                Integer value = e.getKey();
                Integer unit = e.getValue();

                // Zero units are left out, so 3600 seconds shows only the hour part and 0 seconds
                // gives empty text.
                if (value == 0)
                    return;

                // Length is checked before appending, so the text may pass 10 characters, but once
                // it reaches 10 the smaller units are dropped.
                if (sb.length() < 10)
                    sb.append(" " + value + getContext().getString(unit));
            });

        value = sb.toString();

        // Before the first bind there is no view; the stored text is shown when the row binds.
        if (text != null)
            text.setText(value);
    }
}
