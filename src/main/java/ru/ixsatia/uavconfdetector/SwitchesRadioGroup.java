/*
 * Makes a group of material switches behave like radio buttons, each switch standing for a value
 * of type T. addSwitch installs a change listener on each switch that corrects the other switches
 * after a user tap. programEventMask mutes the callbacks those corrections trigger, and the
 * listener then forwards the event to the group's listeners. getSelected and setSelected read and
 * set the choice by value.
 */
package ru.ixsatia.uavconfdetector;

import android.widget.CompoundButton;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SwitchesRadioGroup<T> {

    private static final String TAG = Constants.Tags.TAG;

    /**
     * Maps each switch to its value; the HashMap gives no defined iteration order.
     */
    final Map<SwitchMaterial, T> switchVals = new HashMap<>();
    /**
     * Set while the group itself changes switches, so the callbacks that follow return at once.
     * setChecked calls the change listener synchronously, which is why setting and clearing the
     * mask around the calls works.
     */
    AtomicBoolean programEventMask = new AtomicBoolean(false);
    /**
     * Called only for changes that reach the end of the switch listener, after the group has made
     * its correction.
     */
    List<CompoundButton.OnCheckedChangeListener> listeners = new ArrayList<>();

    public SwitchesRadioGroup() {}

    public SwitchesRadioGroup(Map<SwitchMaterial, T> swVals) {
        for (SwitchMaterial s : swVals.keySet())
            addSwitch(s, swVals.get(s));
    }

    /**
     * Replaces any change listener already on the switch. If a user change would leave no switch
     * checked, the switch is re-checked and listeners are not told. If a switch becomes checked,
     * all others are unchecked silently, and the external listeners then get the event once.
     */
    public void addSwitch(SwitchMaterial s, T value) {
        switchVals.put(s, value);
        s.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (programEventMask.get())
                return;

            //have only unckecked
            if (switchVals.keySet().stream().noneMatch(SwitchMaterial::isChecked)) {
                programEventMask.set(true);
                buttonView.setChecked(true);
                programEventMask.set(false);
                return;
            }

            //unckeck others
            if (isChecked) {
                programEventMask.set(true);
                for (SwitchMaterial s2 : switchVals.keySet()) {
                    if (s2 == buttonView)
                        continue;
                    s2.setChecked(false);
                }
                programEventMask.set(false);
            }

            //fire listeners
            listeners.forEach(listener -> listener.onCheckedChanged(buttonView, isChecked));
        });
    }

    /**
     * Null when no switch is checked; if several are checked, which value is returned is not
     * defined.
     */
    public T getSelected() {
        return switchVals.keySet().stream()
                .filter(SwitchMaterial::isChecked)
                .map(switchVals::get).findAny()
                .orElse(null);
    }

    /**
     * Checks every switch whose value equals value and unchecks the rest, so a value held by no
     * switch leaves all of them unchecked. External listeners are not notified.
     */
    public void setSelected(T value) {
        programEventMask.set(true);
        for (SwitchMaterial s : switchVals.keySet())
            s.setChecked(switchVals.get(s).equals(value));
        programEventMask.set(false);
    }

    public void addListener(CompoundButton.OnCheckedChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CompoundButton.OnCheckedChangeListener listener) {
        listeners.remove(listener);
    }
}
