/*
 * Lets several touch listeners share one view, which takes a single OnTouchListener. One
 * dispatcher is kept in the view's tag and installed on the first getOrCreate call, and it
 * forwards each event to every added listener in the order they were added.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.ixsatia.uavconfdetector.R;

public class TouchDispatcher implements View.OnTouchListener {

    private static final int TAG_KEY = R.id.plot_touch_dispatcher;

    /**
     * Repeated calls for the same view return the stored instance, so listeners added earlier are
     * not lost.
     */
    public static TouchDispatcher getOrCreate(View plot) {
        Object tag = plot.getTag(TAG_KEY);
        if (tag instanceof TouchDispatcher) {
            return (TouchDispatcher) tag;
        }
        TouchDispatcher d = new TouchDispatcher();
        plot.setTag(TAG_KEY, d);
        plot.setOnTouchListener(d);   // вешаем диспетчер ОДИН раз
        return d;
    }

    private final List<View.OnTouchListener> listeners = new ArrayList<>();

    public void add(View.OnTouchListener l) {
        listeners.add(l);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        for (View.OnTouchListener l : listeners) {
            // The non-short-circuit |= lets each listener see the event even after another
            // consumed it; the result is true if any of them returned true.
            consumed |= l.onTouch(v, event);
        }
        return consumed;
    }
}
