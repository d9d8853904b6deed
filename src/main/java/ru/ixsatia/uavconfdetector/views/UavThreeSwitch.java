/*
 * Extends the custom switch with three states, OFF, FIRST and SECOND, kept in switchState.
 * isChecked treats any state other than OFF as checked. setChecked(true) sets FIRST, while
 * setChecked(false) moves FIRST to SECOND and SECOND to OFF. A caller that passes !isChecked()
 * each time therefore cycles OFF → FIRST → SECOND → OFF. Each setChecked call relabels the switch
 * and notifies the optional state listener, whereas setSwitchState changes state without the
 * listener. The mark is a half dot for FIRST and the parent's full dot for SECOND.
 */
package ru.ixsatia.uavconfdetector.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.function.BiConsumer;

public class UavThreeSwitch extends UavSwitch {

    /**
     * Empty by default, so the text stays unchanged until a three-element array is set. Its order
     * must match the State ordinals.
     */
    protected String[] labels = {};
    protected State switchState = State.OFF;
    protected BiConsumer<UavThreeSwitch, State> onSwitchStateListener = null;

    public UavThreeSwitch(Context context) {
        super(context);

    }

    public UavThreeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public UavThreeSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public State getSwitchState() {
        return switchState;
    }

    public void setSwitchState(State switchState) {
        // Only a real change relabels and redraws. Neither the listener nor the inherited checked
        // flag is updated here.
        boolean changeState = this.switchState != switchState;
        this.switchState = switchState;
        if (changeState) {
            updateStateLabel();
            this.invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return this.switchState != State.OFF;
    }

    @Override
    public void setChecked(boolean checked) {
        // true always resets to FIRST, even from SECOND. false turns FIRST into SECOND and still
        // passes true to the parent, or it turns SECOND into OFF. From OFF, false changes nothing.
        if (checked)  {
            switchState = State.FIRST;
            checked = true;
        } else if( switchState== State.FIRST) {
            switchState = State.SECOND;
            checked = true;
        }else if(switchState== State.SECOND) {
            switchState = State.OFF;
        }
        updateStateLabel();
        // The listener is read under the same lock its setters use. It runs before
        // super.setChecked, so it sees the new switchState while the inherited flag still holds
        // the old value.
        synchronized (this) {
            if (onSwitchStateListener != null) onSwitchStateListener.accept(this, switchState);
        }
        super.setChecked(checked);
    }

    protected void updateStateLabel() {
        // Labels are applied only when there is exactly one per state. A null array or one of the
        // wrong length leaves the text as it is.
        if(labels != null && labels.length == State.values().length) {
            setText(labels[switchState.ordinal()]);
        }
    }

    public void setOnSwitchStateListener(BiConsumer<UavThreeSwitch, State> listener) {
        synchronized (this) {
            onSwitchStateListener = listener;
        }
    }

    public void removeOnSwitchStateListener() {
        synchronized (this) {
            // Java locks are reentrant, so setOnSwitchStateListener can take the same lock again
            // without blocking.
            setOnSwitchStateListener(null);
        }
    }

    @Override
    protected void drawChecked(Canvas canvas, int availableWidth, int availableHeight) {
        // FIRST fills the arc from 0° to 180°, which on Android's y-down canvas is the lower half
        // of the dot. SECOND draws the parent's full dot, and OFF draws nothing.
        switch (switchState) {
            case FIRST:
                float r = availableHeight / 4.0f;
                canvas.drawArc(r, r, 3 * r, 3 * r, 0f, 180f, false, checkPaint);
                break;
            case SECOND:
                super.drawChecked(canvas, availableWidth, availableHeight);
                break;
            case OFF:break;
        }
    }

    public enum State {
        OFF,
        FIRST,
        SECOND
    }
}
