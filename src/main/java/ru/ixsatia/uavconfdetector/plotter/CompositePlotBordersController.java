/*
 * Makes several PlotBordersControllers act as one. Border changes and listener registration go to
 * each added controller in the order they were added. A scroll query returns true as soon as any
 * controller allows that direction. A listener added here is registered on every child, so it can
 * be called once for each child that reports a change.
 */
package ru.ixsatia.uavconfdetector.plotter;

import java.util.ArrayList;
import java.util.List;

public class CompositePlotBordersController implements PlotBordersController {
    private final List<PlotBordersController> controllers = new ArrayList<>();
    
    /**
     * Returns this so calls can be chained. Duplicates are not filtered, so a controller added
     * twice receives every call twice.
     */
    public CompositePlotBordersController add(PlotBordersController controller) {
        controllers.add(controller);
        return this;
    }
    
    @Override
    public void setBorders(Double minX, Double maxX, Double minY, Double maxY) {
        controllers.forEach(it -> it.setBorders(minX, maxX, minY, maxY));
    }
    
    @Override
    public void addOnBorderChangeListener(OnBordersChangedListener l) {
        controllers.forEach(it -> it.addOnBorderChangeListener(l));
    }
    
    @Override
    public void removeOnBorderChangeListener(OnBordersChangedListener l) {
        controllers.forEach(it -> it.removeOnBorderChangeListener(l));
    }
    
    @Override
    public boolean canScrollHorizontally(int direction) {
        for (PlotBordersController controller : controllers) {
            if (controller.canScrollHorizontally(direction)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean canScrollVertically(int direction) {
        for (PlotBordersController controller : controllers) {
            if (controller.canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }
}
