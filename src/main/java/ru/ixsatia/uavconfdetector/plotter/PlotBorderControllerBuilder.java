/*
 * Collects settings for a plot's scroll and scale gesture helpers and assembles them into one
 * CompositePlotBordersController. Calling scroll(...) or scale(...) hands that helper's config
 * object to a consumer for editing and marks the helper as enabled. build() then creates a
 * PlotScaleHelper and/or a PlotScrollHelper from the view, the plotter and the two range
 * suppliers, copies the configured values into them, and adds them to the composite. A helper
 * whose method was never called is left out of the result.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import ru.ixsatia.uavconfdetpojo.ui.Plotter;

/**
 * Пошаговый конфигуратор для {@link CompositePlotBordersController} с
 * <b>helpers</b>:
 * <ol>
 *     <li>{@link PlotScrollHelper}</li>
 *     <li>{@link PlotScaleHelper}</li>
 * </ol>
 *
 * <b>Минимальный пример:</b>
 * <pre>{@code
 * // Можно так:
 * PlotBorderControllerBuilder builder =  new PlotBorderControllerBuilder(...);
 * builder.scroll().scale();
 *
 * // А можно так, если нужна конфигурация:
 * builder
 *     .scroll()
 *     .scale(
 *         scaleConfig -> scaleConfig
 *             .canScrollVertically(y -> y < 2)
 *              // Остальное - по-умолчанию
 *     );
 * }</pre>
 */
public final class PlotBorderControllerBuilder {

    private final View view;

    private final Plotter plotter;

    /**
     * Suppliers of the X and Y value ranges as min/max entries. They are passed unchanged to every
     * helper, so both helpers read the same ranges.
     */
    private final Supplier<Map.Entry<Double, Double>> xRangeSupplier;
    private final Supplier<Map.Entry<Double, Double>> yRangeSupplier;

    /**
     * Each config is created once per builder and reused. Repeated scroll(...) or scale(...) calls
     * therefore edit the same object, and earlier settings persist unless they are overwritten.
     */
    private final ScrollConfig scrollConfig = new ScrollConfig();
    private final ScaleConfig scaleConfig = new ScaleConfig();

    /**
     * Only these flags decide whether build() creates a helper. Settings stored in a config are
     * ignored while its flag is false.
     */
    private boolean scrollEnabled = false;
    private boolean scaleEnabled = false;

    public PlotBorderControllerBuilder(View view, Plotter plotter, Supplier<Map.Entry<Double, Double>> xRangeSupplier, Supplier<Map.Entry<Double, Double>> yRangeSupplier) {
        this.view = view;
        this.plotter = plotter;
        this.xRangeSupplier = xRangeSupplier;
        this.yRangeSupplier = yRangeSupplier;
    }

    public PlotBorderControllerBuilder scroll() {
        // Enables scrolling with the defaults: a consumer that does nothing leaves ScrollConfig as
        // it is.
        return scroll(scrollConfig -> {});
    }

    public PlotBorderControllerBuilder scroll(Consumer<ScrollConfig> scrollConfigConsumer) {
        // The consumer runs right away, before the flag is set. If it throws on the first call,
        // scrolling stays disabled.
        scrollConfigConsumer.accept(scrollConfig);
        scrollEnabled = true;

        return this;
    }

    public PlotBorderControllerBuilder scale() {
        return scale(scaleConfig -> {});
    }

    public PlotBorderControllerBuilder scale(Consumer<ScaleConfig> scaleConfigConsumer) {
        scaleConfigConsumer.accept(scaleConfig);
        scaleEnabled = true;

        return this;
    }

    public PlotBordersController build() {
        // Each build() call makes a fresh composite and fresh helpers from the current config, so
        // one builder can produce several independent controllers.
        var compositePlotBordersController = new CompositePlotBordersController();

        // The scale helper is added before the scroll helper, so the composite receives them in
        // that order.
        if (scaleEnabled) {
            var scaleHelper = new PlotScaleHelper(view, plotter, scaleConfig.axis, xRangeSupplier, yRangeSupplier);

            // Predicates are passed only when set. A null config value leaves the helper with
            // whatever default it has.
            if (scaleConfig.canScrollHorizontally != null) {
                scaleHelper.setCanScrollHorizontally(scaleConfig.canScrollHorizontally);
            }

            if (scaleConfig.canScrollVertically != null) {
                scaleHelper.setCanScrollVertically(scaleConfig.canScrollVertically);
            }

            compositePlotBordersController.add(scaleHelper);
        }

        if (scrollEnabled) {
            var scrollHelper = new PlotScrollHelper(view, plotter, scrollConfig.axis, xRangeSupplier, yRangeSupplier);
            // Inversion flags are always copied; they are primitives that default to false.
            scrollHelper.setInvertX(scrollConfig.invertX);
            scrollHelper.setInvertY(scrollConfig.invertY);

            // Tap callbacks, like the predicates below, are passed only when non-null.
            if (scrollConfig.onSingleTap != null) {
                scrollHelper.setOnSingleTap(scrollConfig.onSingleTap);
            }

            if (scrollConfig.onDoubleTap != null) {
                scrollHelper.setOnDoubleTap(scrollConfig.onDoubleTap);
            }

            if (scrollConfig.canScrollHorizontally != null) {
                scrollHelper.setCanScrollHorizontally(scrollConfig.canScrollHorizontally);
            }

            if (scrollConfig.canScrollVertically != null) {
                scrollHelper.setCanScrollVertically(scrollConfig.canScrollVertically);
            }

            compositePlotBordersController.add(scrollHelper);
        }

        return compositePlotBordersController;
    }

    /**
     * Пошаговый конфигуратор
     * {@link PlotScrollHelper}
     */
    public static final class ScrollConfig {

        /**
         * Defaults are both axes, no inversion, and no callbacks or predicates.
         */
        private AbstractPlotBordersHelper.Axis axis = AbstractPlotBordersHelper.Axis.BOTH;
        private boolean invertX = false;
        private boolean invertY = false;
        private Consumer<MotionEvent> onSingleTap;
        private Consumer<MotionEvent> onDoubleTap;
        private IntPredicate canScrollHorizontally;
        private IntPredicate canScrollVertically;

        private ScrollConfig() { }

        public AbstractPlotBordersHelper.Axis getAxis() {
            return axis;
        }

        public boolean isInvertX() {
            return invertX;
        }

        public boolean isInvertY() {
            return invertY;
        }

        /**
         * Setters return this, so settings can be chained inside the consumer passed to
         * scroll(...).
         */
        public ScrollConfig axis(AbstractPlotBordersHelper.Axis axis) {
            this.axis = axis;
            return this;
        }

        public ScrollConfig invertX(boolean invertX) {
            this.invertX = invertX;
            return this;
        }

        public ScrollConfig invertY(boolean invertY) {
            this.invertY = invertY;
            return this;
        }

        public ScrollConfig onSingleTap(Consumer<MotionEvent> onSingleTap) {
            this.onSingleTap = onSingleTap;
            return this;
        }

        public ScrollConfig onDoubleTap(Consumer<MotionEvent> onDoubleTap) {
            this.onDoubleTap = onDoubleTap;
            return this;
        }

        public ScrollConfig canScrollHorizontally(IntPredicate canScrollHorizontally) {
            this.canScrollHorizontally = canScrollHorizontally;
            return this;
        }

        public ScrollConfig canScrollVertically(IntPredicate canScrollVertically) {
            this.canScrollVertically = canScrollVertically;
            return this;
        }
    }

    /**
     * Пошаговый конфигуратор
     * {@link PlotScaleHelper}
     */
    public static final class ScaleConfig {

        /**
         * Axis defaults to BOTH. The predicates stay null until set, and build() skips them while
         * they are null.
         */
        private AbstractPlotBordersHelper.Axis axis = AbstractPlotBordersHelper.Axis.BOTH;
        private IntPredicate canScrollHorizontally;
        private IntPredicate canScrollVertically;

        private ScaleConfig() { }

        public AbstractPlotBordersHelper.Axis getAxis() {
            return axis;
        }

        public IntPredicate getCanScrollHorizontally() {
            return canScrollHorizontally;
        }

        public IntPredicate getCanScrollVertically() {
            return canScrollVertically;
        }

        public ScaleConfig canScrollHorizontally(IntPredicate canScrollHorizontally) {
            this.canScrollHorizontally = canScrollHorizontally;
            return this;
        }

        public ScaleConfig canScrollVertically(IntPredicate canScrollVertically) {
            this.canScrollVertically = canScrollVertically;
            return this;
        }

        public ScaleConfig axis(AbstractPlotBordersHelper.Axis axis) {
            this.axis = axis;
            return this;
        }
    }
}
