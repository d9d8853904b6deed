/*
 * Turns pinch gestures on a plot view into changes of the Plotter's visible borders on the X axis,
 * the Y axis or both, as the axis value allows. Each scale step is converted from pixels to axis
 * units, applied around the gesture focus and clamped to that axis's constraint. When anything
 * changed, the view is invalidated and listeners are notified.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import ru.ixsatia.uavconfdetpojo.ui.Plotter;

public class PlotScaleHelper extends AbstractPlotBordersHelper{
    private final ScaleGestureDetector scaleDetector;

    public PlotScaleHelper(
            View drawableView,
            Plotter plotter,
            Axis axis, Supplier<Map.Entry<Double, Double>>
            xConstraint, Supplier<Map.Entry<Double, Double>> yConstraint) {
        super(drawableView, plotter, axis, xConstraint, yConstraint);
        scaleDetector = new ScaleGestureDetector(drawableView.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                boolean needRedraw = false;

                if (axis != Axis.Y)
                    needRedraw |= scaleAxis(detector.getFocusX(), (detector.getCurrentSpanX() - detector.getPreviousSpanX()), plotter.getCoefXDoubleToPix(), getXConstraint(), plotter.getBordersX(), plotter::setBordersX);
                if (axis != Axis.X)
                    needRedraw |= scaleAxis(detector.getFocusY(), (detector.getCurrentSpanY() - detector.getPreviousSpanY()), plotter.getCoefYDoubleToPix(), getYConstraint(), plotter.getBordersY(), plotter::setBordersY);

                if (needRedraw) {
                    drawableView.invalidate();
                    notifyListeners();
                }

                // Returning true marks each step as handled, so the detector measures the next
                // span change from this event and the deltas stay incremental.
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        attachTouchHandler();
    }

    @Override
    protected boolean handleTouch(View v, MotionEvent event) {
        return scaleDetector.onTouchEvent(event);
    }

    private boolean scaleAxis(float focusPix, float deltaSpanPix, double coefDoubleToPix, Map.Entry<Double, Double> axisConstraints, Map.Entry<Double, Double> axisBorders, BiConsumer<Double, Double> setAxisBorders) {
        if (coefDoubleToPix != 0 && axisConstraints != null && axisBorders != null) {
            double bordersMin = min(axisBorders);
            double bordersMax = max(axisBorders);
            double span = bordersMax - bordersMin;
            if (span <= 0) return false;

            double scalePAD = 1d / coefDoubleToPix;
            // The focus pixel is mapped to an axis value counted from bordersMin, using the axis
            // units per pixel held in scalePAD.
            double focusAD = focusPix * scalePAD + bordersMin;
            double deltaSpanAD = deltaSpanPix * scalePAD;

            // The span change is split between the two ends in proportion to their distance from
            // the focus, which keeps the focus at the same relative place. With borders 0..100,
            // coefDoubleToPix 2, focus 50 px and a spread of 20 px, focusAD is 25 and deltaSpanAD
            // 10, giving 2.5..92.5: spreading the fingers narrows the range and zooms in.
            double newMinAD = Math.max(min(axisConstraints), bordersMin + (focusAD - bordersMin) / span * deltaSpanAD);
            double newMaxAD = Math.min(max(axisConstraints), bordersMax - (bordersMax - focusAD) / span * deltaSpanAD);
            // A step that would collapse or invert the range after clamping is discarded.
            if (newMaxAD - newMinAD <= 0) return false;

            if (Double.compare(newMinAD, bordersMin) != 0 || Double.compare(newMaxAD, bordersMax) != 0) {
                setAxisBorders.accept(newMinAD, newMaxAD);
                return true;
            }
        }
        return false;
    }
}
