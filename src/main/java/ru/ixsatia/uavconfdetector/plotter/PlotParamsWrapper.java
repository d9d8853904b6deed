/*
 * Holds a set of PlotParam and finds one by plot type; when several share a type, findFirst over a
 * set returns any one of them.
 */
package ru.ixsatia.uavconfdetector.plotter;

import java.util.Optional;
import java.util.Set;

public class PlotParamsWrapper {
    private Set<PlotParam> plotParams;

    public PlotParamsWrapper() {}

    public PlotParamsWrapper(PlotParam...plotParams) {
        // Set.of rejects null entries and the same instance given twice.
        this.plotParams = Set.of(plotParams);
    }

    public PlotParamsWrapper(Set<PlotParam> plotParams) {
        this.plotParams = plotParams;
    }

    public Set<PlotParam> getPlotParams() {
        return plotParams;
    }

    public Optional<PlotParam> getPlotParamByType(PlotsConfig.PlotType plotType) {
        return plotParams.stream()
                .filter(plot -> plot.getPlotType().equals(plotType))
                .findFirst();
    }
}
