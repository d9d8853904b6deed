/*
 * Base class for controllers that keep a Plotter's visible X and Y borders in step with an Android
 * View. It answers scroll queries against allowed data ranges, applies border changes, and passes
 * border changes on to registered listeners. Subclasses implement handleTouch, hook it up with
 * attachTouchHandler, and call notifyListeners after a gesture moves the borders. setBorders
 * raises a suppress flag while it writes, so a notifyListeners call made during it returns early.
 * Because of this, two plots whose listeners call each other's setBorders do not bounce updates
 * back and forth. Each range supplier returns a (min, max) entry, and a null supplier or null
 * result turns off scrolling on that axis.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import ru.ixsatia.uavconfdetpojo.ui.Plotter;

public abstract class AbstractPlotBordersHelper implements PlotBordersController {
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside onBordersChanged
     * without a ConcurrentModificationException, because the loop in notifyListeners iterates over
     * a snapshot.
     */
    private final List<OnBordersChangedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This flag is true only while setBorders runs, and notifyListeners checks it.
     */
    private final AtomicBoolean suppressNotify = new AtomicBoolean(false);

    protected final View view;
    protected final Plotter plotter;
    protected final Axis axis;
    protected final Supplier<Map.Entry<Double, Double>> xRangeSupplier;
    protected final Supplier<Map.Entry<Double, Double>> yRangeSupplier;

    /**
     * These optional predicates, when set, fully replace the range-based default check, including
     * the Axis check.
     */
    private IntPredicate canScrollHorizontally;
    private IntPredicate canScrollVertically;

    protected AbstractPlotBordersHelper(View view,
                                        Plotter plotter,
                                        Axis axis,
                                        Supplier<Map.Entry<Double, Double>> xRangeSupplier,
                                        Supplier<Map.Entry<Double, Double>> yRangeSupplier) {
        this.view = view;
        this.plotter = plotter;
        this.axis = axis;
        this.xRangeSupplier = xRangeSupplier;
        this.yRangeSupplier = yRangeSupplier;
    }

    @Override
    public void addOnBorderChangeListener(OnBordersChangedListener l) {
        listeners.add(l);
    }

    @Override
    public void removeOnBorderChangeListener(OnBordersChangedListener l) {
        listeners.remove(l);
    }

    /**
     * Every entry handled here is a (min, max) pair: the key is the minimum and the value is the
     * maximum. Unboxing a null in either one throws NullPointerException.
     */
    protected static double min(Map.Entry<Double, Double> xy) {
        return xy.getKey();
    }

    protected static double max(Map.Entry<Double, Double> xy) {
        return xy.getValue();
    }

    /**
     * A negative i asks about moving toward smaller X values, and any other value asks about
     * moving toward larger ones. Example: borders 10..20 and constraint 0..100 give a span of 10,
     * which is less than 100. Then i = -1 returns true because 10 > 0, and i = 1 returns true
     * because 20 < 100.
     */
    @Override
    public boolean canScrollHorizontally(int i) {
        if (canScrollHorizontally != null) {
            return canScrollHorizontally.test(i);
        }
        if (axis == Axis.Y) {
            return false;
        }
        Map.Entry<Double, Double> xConstraint = xRangeSupplier != null ? xRangeSupplier.get() : null;
        if (xConstraint == null) {
            return false;
        }
        Map.Entry<Double, Double> targetXBorder = plotter.getBordersX();
        double targetRangeX = max(targetXBorder) - min(targetXBorder);
        double constraintRangeX = max(xConstraint) - min(xConstraint);
        // If the visible span already covers the whole allowed span, or more, there is nowhere to
        // scroll in either direction.
        if (targetRangeX >= constraintRangeX) {
            return false;
        }
        if (i < 0) {
            return min(targetXBorder) > min(xConstraint);
        }
        return max(targetXBorder) < max(xConstraint);
    }

    @Override
    public boolean canScrollVertically(int i) {
        if (canScrollVertically != null) {
            return canScrollVertically.test(i);
        }
        if (axis == Axis.X) {
            return false;
        }
        Map.Entry<Double, Double> yConstraint = yRangeSupplier != null ? yRangeSupplier.get() : null;
        if (yConstraint == null) {
            return false;
        }
        Map.Entry<Double, Double> targetYBorder = plotter.getBordersY();
        double targetRangeY = max(targetYBorder) - min(targetYBorder);
        double constraintRangeY = max(yConstraint) - min(yConstraint);
        if (targetRangeY >= constraintRangeY) {
            return false;
        }
        if (i < 0) {
            return min(targetYBorder) > min(yConstraint);
        }
        return max(targetYBorder) < max(yConstraint);
    }

    public void setCanScrollHorizontally(IntPredicate canScrollHorizontally) {
        this.canScrollHorizontally = canScrollHorizontally;
    }

    public void setCanScrollVertically(IntPredicate canScrollVertically) {
        this.canScrollVertically = canScrollVertically;
    }

    @Override
    public void setBorders(Double minX, Double maxX, Double minY, Double maxY) {
        suppressNotify.set(true);
        try {
            if (minX != null && maxX != null) {
                plotter.setBordersX(minX, maxX);
            }
            if (minY != null && maxY != null) {
                plotter.setBordersY(minY, maxY);
            }
            view.invalidate();
        } finally {
            suppressNotify.set(false);
        }
    }

    /**
     * Listeners get the borders as the plotter reports them at this moment. The call does nothing
     * inside setBorders, when no listeners are registered, or when either axis has no borders yet.
     */
    protected void notifyListeners() {
        if (suppressNotify.get() || listeners.isEmpty()) {
            return;
        }
        Map.Entry<Double, Double> xb = plotter.getBordersX();
        Map.Entry<Double, Double> yb = plotter.getBordersY();
        if (xb == null || yb == null) {
            return;
        }
        double minX = min(xb);
        double maxX = max(xb);
        double minY = min(yb);
        double maxY = max(yb);
        for (OnBordersChangedListener l : listeners) {
            l.onBordersChanged(minX, maxX, minY, maxY);
        }
    }

    /**
     * Nothing in this class calls this method, so a subclass must call it for handleTouch to
     * receive events from the view's dispatcher.
     */
    protected final void attachTouchHandler() {
        TouchDispatcher.getOrCreate(view).add(this::handleTouch);
    }

    protected abstract boolean handleTouch(View view, MotionEvent event);

    public Map.Entry<Double, Double> getXConstraint() {
        return xRangeSupplier != null ? xRangeSupplier.get() : null;
    }

    public Map.Entry<Double, Double> getYConstraint() {
        return yRangeSupplier != null ? yRangeSupplier.get() : null;
    }

    /**
     * X disables vertical scrolling and Y disables horizontal scrolling in the default checks.
     * BOTH allows both.
     */
    public enum Axis {
        X,
        Y,
        BOTH
    }
}
