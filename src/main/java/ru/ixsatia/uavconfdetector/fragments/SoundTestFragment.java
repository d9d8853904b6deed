/*
 * Lets the user preview alert sounds: three seek bars pick a signal type and distance level, and
 * two buttons play one-shot overflow and REB sounds. A single BeepTimer holds the current type,
 * level, count and pause, and at most one background thread runs it. Touching a seek bar zeroes
 * the others, so only one signal sounds at a time. Beeping stops on detach.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import java.util.HashMap;

import ru.ixsatia.uavconfdetector.BeepTimer;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.SoundType;

public class SoundTestFragment extends Fragment {
    private static final String TAG = "UAV24";

    SeekBar stSeekBarWifi;
    TextView stLblDistWifi;

    SeekBar stSeekBarDig;
    TextView stLblDistDig;

    SeekBar stSeekBarFpv;
    TextView stLblDistFpv;

    MaterialButton stBtnOverflow;
    MaterialButton stBtnReb;

    BeepTimer beepTimer = new BeepTimer();
    Thread beepThread = null;

    /**
     * Two maps keyed by the same three seek bars: one gives each bar's sound type, the other its
     * distance label.
     */
    final HashMap<SeekBar, SoundType> seekbarSigMap = new HashMap<>();
    final HashMap<SeekBar, TextView> seekbarDistLblMap = new HashMap<>();

    private String[] distance;

    public SoundTestFragment() {
        super(R.layout.fragment_sound_test);

        // With no context yet attached, short symbolic labels stand in for the localized distance
        // words; the array always has four entries.
        Context c = getContext();
        if (c != null) {
            distance = new String[] {
                c.getString(R.string.no),
                c.getString(R.string.far),
                c.getString(R.string.in_between),
                c.getString(R.string.close)
            };
        } else {
            distance = new String[] {"   ", "...", "..", "."};
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sound_test, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        beepTimer.setBeep(false);
    }

    private void initViews(View v) {
        stSeekBarWifi = v.findViewById(R.id.stSeekBarWifi);
        stLblDistWifi = v.findViewById(R.id.stLblDistWifi);
        stSeekBarDig = v.findViewById(R.id.stSeekBarDig);
        stLblDistDig = v.findViewById(R.id.stLblDistDig);
        stSeekBarFpv = v.findViewById(R.id.stSeekBarFpv);
        stLblDistFpv = v.findViewById(R.id.stLblDistFpv);
        stBtnOverflow = v.findViewById(R.id.stBtnOverflow);
        stBtnReb = v.findViewById(R.id.stBtnReb);

        seekbarSigMap.clear();
        seekbarSigMap.put(stSeekBarWifi, SoundType.WIFI);
        seekbarSigMap.put(stSeekBarDig, SoundType.DIG);
        seekbarSigMap.put(stSeekBarFpv, SoundType.FPV);

        seekbarDistLblMap.clear();
        seekbarDistLblMap.put(stSeekBarWifi, stLblDistWifi);
        seekbarDistLblMap.put(stSeekBarDig, stLblDistDig);
        seekbarDistLblMap.put(stSeekBarFpv, stLblDistFpv);

        seekbarSigMap.keySet().forEach(
            (seekBar) -> {
                seekBar.setOnSeekBarChangeListener(seekListener);
            }
        );

        seekBarsReset();

        stBtnOverflow.setOnClickListener(getSoundButtonClickListener(SoundType.OVERFLOW));
        stBtnReb.setOnClickListener(getSoundButtonClickListener(SoundType.REB));
    }

    /**
     * Shared by all three bars; the bar passed in picks the sound type and label through the maps.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            TextView uiItem = seekbarDistLblMap.get(seekBar);
            // Progress indexes the four-entry distance array, so each bar's range must stay within
            // 0 to 3.
            uiItem.setText(distance[progress]);
            // Programmatic resets arrive with fromUser false and only relabel, leaving the timer
            // level as it is.
            if (!fromUser)
                return;
            beepTimer.setLevel(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            SoundType type = seekbarSigMap.get(seekBar);
            beepTimer.setSoundType(type);

            // reset all other seek bars
            seekbarSigMap.keySet().stream()
                .filter((x) -> x != seekBar)
                .forEach((y) -> y.setProgress(0));

            startBeepThread();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    private View.OnClickListener getSoundButtonClickListener(final SoundType soundType) {
        return (e) -> {
            // Pressing the button of the sound already chosen acts as a stop: the type goes back
            // to FPV with pause -1 instead of replaying.
            if (beepTimer.getSoundType() == soundType) {
                beepTimer.setSoundType(SoundType.FPV); // reset
                beepTimer.setPauseMs(-1);
                return;
            }

            seekBarsReset();
            beepTimer.setCount(1);
            beepTimer.setPauseMs(0);
            beepTimer.setSoundType(soundType);

            startBeepThread();
        };
    }

    private void seekBarsReset() {
        // Posted to each bar's message queue so the reset runs on the UI thread after any pending
        // layout.
        seekbarSigMap.keySet().forEach(
            (seekBar) -> seekBar.post(() -> seekBar.setProgress(0))
        );
    }

    /**
     * Beeping is switched on first, so a thread that is still running keeps going; a new thread is
     * only made when none exists or the last one has ended.
     */
    private void startBeepThread() {
        beepTimer.setBeep(true);
        if (beepThread == null || !beepThread.isAlive()) {
            beepThread = new Thread(beepTimer);
            beepThread.start();
        }
    }
}
