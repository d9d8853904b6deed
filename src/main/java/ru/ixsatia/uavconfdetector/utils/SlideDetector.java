package ru.ixsatia.uavconfdetector.utils;

import android.view.MotionEvent;
import android.view.View;

import java.util.function.Consumer;

/**
 * Обрабатывает события касания и слайда, выдает когда был слайд вверх, вниз, влево или вправо
 * Для использования необходимо установить setListener чтобы ему возыращался ноправление слайда (см Dir)
 * При установке setTouchListener - другого слушателя, который сам может обрабатывать события
 */
public class SlideDetector implements View.OnTouchListener {
    private static final String TAG = "UAV24";
    Consumer<Dir> listener; //для того, чтобы выдать ему какое направление произошло
    View.OnTouchListener touchListener; //для того чтобы может передтаь другому touch слушателю
    float downX = 0, downY = 0;
    long downTime = 0;
    private static final long MAX_SLIDE_TIME_MS = 500; //слайд должен не должен быть долгим

    /**
     * listener may be null; then unrecognized slides go only to touchListener.
     */
    public SlideDetector(Consumer<Dir> listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Multi-touch events are not handled; returning false leaves them to the view.
        if (event.getPointerCount() != 1) {
            return false; //если касание не одним пальцем
        }
        // Returning true for DOWN is what keeps the view delivering the rest of the gesture,
        // including UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            downTime = event.getEventTime();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // downTime is 0 only before the first DOWN; it is not cleared after UP.
            if (downTime == 0) {
                return false;
            }
            // Gestures longer than MAX_SLIDE_TIME_MS are not passed to touchListener either.
            if ((event.getEventTime() - downTime) > MAX_SLIDE_TIME_MS) {
                return false; // был слишком долгий
            }
            Dir dir = Dir.byDxDy(event.getX() - downX, event.getY() - downY);
            if (dir != null) {
                if (listener != null) {
                    listener.accept(dir);
                    return true;
                }
            }
            // touchListener gets the UP only when no direction was found or no listener is set.
            // Its return value is ignored and true is returned.
            if (touchListener != null) {
                //передадим это событие стандартной обработке
                touchListener.onTouch(v, event);
                return true;
            }
        }
        return false;
    }

    public void setListener(Consumer<Dir> listener) {
        this.listener = listener;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Описывает в какую сторону произошел слайд на экране
     */
    public enum Dir {
        /**
         * Слайд вверх
         */
        UP,
        /**
         * Слаей вниз
         */
        DOWN,
        /**
         * Слайд в лево
         */
        LEFT,
        /**
         * слайд в право
         */
        RIGHT;

        /**
         * Позволяет определить направление слайда по приращению координат dx и dy (обычно из события on touch
         * @param dx приращение по x
         * @param dy приращение по y
         * @return если можно однозначно определить то либо {@link Dir#UP} либо {@link Dir#DOWN} либо {@link Dir#LEFT} либо {@link Dir#RIGHT} иначе null
         */
        public static Dir byDxDy(float dx, float dy) {
            // One axis must be more than c times the other: dx 50, dy 10 gives RIGHT, and dx 30,
            // dy 10 gives null. With dy 0 the division yields infinity, so the slide is
            // horizontal. With both at 0 it yields NaN and the result is null.
            float c = 4;
            if (Math.abs(dx) / Math.abs(dy) > c) {
                // лево или право
                return dx > 0 ? Dir.RIGHT : Dir.LEFT;
            } else if (Math.abs(dy) / Math.abs(dx) > c) {
                //вертикально
                return dy > 0 ? Dir.DOWN : Dir.UP;
            }
            return null; // смесь dx dy
        }
    }

}
