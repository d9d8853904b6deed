/*
 * Bundles a plot view with its plot type and the touch listener to use on it, and builds a new
 * ViewHandlerFragment around that same view on each call to createFragmentViewHolder.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import ru.ixsatia.uavconfdetector.fragments.ViewHandlerFragment;

public class PlotParam{
    private View plot;
    private PlotsConfig.PlotType plotType;

    private View.OnTouchListener touchListener;

    public PlotParam(View plot, PlotsConfig.PlotType plotType) {
        // The default listener clicks and consumes the event on every ACTION_UP, with no distance
        // check, and leaves every other action unhandled.
        this(plot, plotType,
                (v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                        return true;
                    }
                    return false;
                }
        );

    }

    public PlotParam(View plot, PlotsConfig.PlotType plotType, View.OnTouchListener touchListener) {
        this.plot = plot;
        this.plotType = plotType;
        this.touchListener = touchListener;
    }

    public Fragment createFragmentViewHolder(){
        return new ViewHandlerFragment(plot);
    }

    public View getPlot() {
        return plot;
    }

    public PlotsConfig.PlotType getPlotType() {
        return plotType;
    }


    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }
}
