/*
 * Pans a plot's visible borders with one-finger drags and handles taps, using a GestureDetector
 * fed from handleTouch. Drags shift the Plotter's borders on the axes the axis value allows,
 * keeping the range width and holding it inside the axis constraint. A single tap goes to an
 * optional callback. A double tap goes to its own callback when set, and otherwise resets the
 * borders to automatic.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ru.ixsatia.uavconfdetpojo.ui.Plotter;

public class PlotScrollHelper extends AbstractPlotBordersHelper {
    private final GestureDetector gestureDetector;
    private Consumer<MotionEvent> onSingleTap;
    private Consumer<MotionEvent> onDoubleTap;
    private boolean invertY = false;
    private boolean invertX = false;

    public PlotScrollHelper(
            View drawableView,
            Plotter plotter,
            Axis axis, Supplier<Map.Entry<Double, Double>>
            xConstraint, Supplier<Map.Entry<Double, Double>> yConstraint) {
        super(drawableView, plotter, axis, xConstraint, yConstraint);
        gestureDetector = new GestureDetector(drawableView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture flowing to the detector,
                // which scroll and tap detection depend on.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only after the double-tap timeout passes with no second tap, so it
                // never runs for the first tap of a double tap.
                if (onSingleTap != null) {
                    onSingleTap.accept(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean needRedraw = false;

                // distanceX and distanceY are the previous position minus the current one, and the
                // invert flags flip that sign per axis.
                if (axis != Axis.Y)
                    needRedraw |= scrollX(invertX ? -distanceX : distanceX);
                if (axis != Axis.X)
                    needRedraw |= scrollY(invertY ? -distanceY : distanceY);

                if (needRedraw) {
                    drawableView.invalidate();
                    notifyListeners();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A custom double-tap callback replaces the reset entirely, leaving the borders
                // and the view to it.
                if (onDoubleTap != null) {
                    onDoubleTap.accept(e);
                    return true;
                }
                if (axis == Axis.X)
                    plotter.setAutoBordersX();
                else if (axis == Axis.Y)
                    plotter.setAutoBordersY();
                else
                    plotter.setAutoBorders();
                drawableView.invalidate();
                // Here listeners run later through the view's message queue, not at once as after
                // a scroll.
                drawableView.post(PlotScrollHelper.this::notifyListeners);
                return true;
            }
        });
        attachTouchHandler();
    }

    public void setOnSingleTap(Consumer<MotionEvent> onSingleTap) {
        this.onSingleTap = onSingleTap;
    }

    public void setOnDoubleTap(Consumer<MotionEvent> onDoubleTap) {
        this.onDoubleTap = onDoubleTap;
    }

    @Override
    protected boolean handleTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private boolean scrollX(float dxpix) {
        double coefXDoubleToPix = plotter.getCoefXDoubleToPix();
        if (coefXDoubleToPix == 0)
            return false;
        Map.Entry<Double, Double> xConstraint = getXConstraint();
        if (xConstraint == null)
            return false;
        Map.Entry<Double, Double> bordersX = plotter.getBordersX();
        double bordersXMin = bordersX.getKey();
        double bordersXMax = bordersX.getValue();
        return applyScroll(dxpix, coefXDoubleToPix, bordersXMin, bordersXMax, xConstraint, plotter::setBordersX);
    }

    private boolean scrollY(float dypix) {
        double coefYDoubleToPix = plotter.getCoefYDoubleToPix();
        if (coefYDoubleToPix == 0)
            return false;
        Map.Entry<Double, Double> yConstraint = getYConstraint();
        if (yConstraint == null)
            return false;
        Map.Entry<Double, Double> bordersY = plotter.getBordersY();
        double bordersYMin = bordersY.getKey();
        double bordersYMax = bordersY.getValue();
        return applyScroll(dypix, coefYDoubleToPix, bordersYMin, bordersYMax, yConstraint, plotter::setBordersY);

    }

    private boolean applyScroll(float pixDelta, double coefficient, double currentMin, double currentMax, Map.Entry<Double, Double> constraint, BiConsumer<Double, Double> borderSetter) {
        // When the visible range is as wide as the constraint or wider, there is nothing to pan,
        // so the move is refused.
        double range = currentMax - currentMin;
        if (range >= constraint.getValue() - constraint.getKey())
            return false;

        double shiftAD = pixDelta / coefficient;
        double newMin = currentMin + shiftAD;
        double newMax = currentMax + shiftAD;

        // Clamping moves the window back inside the constraint while keeping its width. With
        // constraint 0..100, borders 10..30, a coefficient of 4 px per unit and a delta of -60 px,
        // the shift is -15, giving -5..15, which is clamped to 0..20.
        if (newMin < constraint.getKey()) {
            newMin = constraint.getKey();
            newMax = newMin + range;
        } else if (newMax > constraint.getValue()) {
            newMax = constraint.getValue();
            newMin = newMax - range;
        }

        // An unchanged window returns false, so no redraw or notification is made.
        if (Double.compare(newMin, currentMin) == 0 && Double.compare(newMax, currentMax) == 0)
            return false;

        borderSetter.accept(newMin, newMax);
        return true;
    }

    public void setInvertY(boolean invertY) {
        this.invertY = invertY;
    }

    public void setInvertX(boolean invertX) {
        this.invertX = invertX;
    }
}
