/*
 * Alternates a view between two states on a background thread until stopped, then restores a
 * default state. The state callbacks run on that background thread. Waits use this object's
 * monitor, so stop can cut a pause short.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.view.View;

import java.util.function.Consumer;

public class ViewBlinker {
    View view;
    Consumer<View> toDefaultState;
    long msTimeFirstState;
    Consumer<View> toFirstState;
    long msTimeSecondState;
    Consumer<View> toSecondState;
    volatile boolean blink = false;
    volatile Thread worker;

    public ViewBlinker(View view, Consumer<View> toDefaultState, long msTimeFirstState, Consumer<View> toFirstState, long msTimeSecondState, Consumer<View> toSecondState) {
        this.view = view;
        this.toDefaultState = toDefaultState;
        this.msTimeFirstState = msTimeFirstState;
        this.toFirstState = toFirstState;
        this.msTimeSecondState = msTimeSecondState;
        this.toSecondState = toSecondState;
    }

    public void start() {
        if (blink)
            return;

        blink = true;

        Thread thread = new Thread(() -> {
            while (running()) {
                toFirstState.accept(view);

                try {
                    // The timed wait returns early when stop calls notifyAll; running is rechecked
                    // under the lock so a stop that came just before is not slept through.
                    synchronized (this) {
                        if (running())
                            wait(msTimeFirstState);
                    }
                } catch (InterruptedException ie) {
                    break;
                }

                if (running()) {
                    toSecondState.accept(view);

                    try {
                        synchronized (this) {
                            if (running())
                                wait(msTimeSecondState);
                        }
                    } catch (InterruptedException ie) {
                        break;
                    }
                } else {
                    break;
                }
            }

            // Only the thread still registered as worker restores the default, so an old thread
            // that outlives a stop and restart exits without touching the view.
            if (worker == Thread.currentThread())
                toDefaultState.accept(view);
        });
        worker = thread;
        thread.start();
    }

    /**
     * A thread keeps going only while blinking is on and it is still the current worker; once
     * start replaces worker, the previous thread ends at its next check.
     */
    private boolean running() {
        return blink && worker == Thread.currentThread();
    }

    public void stop() {
        blink = false;

        synchronized (this) {
            notifyAll();
        }
    }
}
