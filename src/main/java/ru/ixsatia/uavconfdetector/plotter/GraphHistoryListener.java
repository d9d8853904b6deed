/*
 * Redraws a GraphView each time a History arrives. It clears the old series, builds new series for
 * the configured mode and label, and adds each one to the graph.
 */
package ru.ixsatia.uavconfdetector.plotter;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;

import java.util.function.Consumer;

import ru.ixsatia.uavconfdetector.History;
import ru.ixsatia.uavconfdetector.utils.SeriesFromHistory;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;

public class GraphHistoryListener implements Consumer<History> {

    private GraphView graphView;
    private MasterFreqMode mode;
    private String label;

    public GraphHistoryListener(GraphView graphView, MasterFreqMode mode, String label) {
        this.graphView = graphView;
        this.mode = mode;
        this.label = label;
    }

    @Override
    public void accept(History history) {
        graphView.removeAllSeries();
        Viewport viewport = graphView.getViewport();
        // The viewport X bounds are overwritten for each series, so after the loop they match the
        // X extent of the last series added.
        SeriesFromHistory.getSeries(history, mode, -105, 1, label).forEach(it -> {
            viewport.setMinX(it.series.getLowestValueX());
            viewport.setMaxX(it.series.getHighestValueX());
            graphView.addSeries(it.series);
            graphView.onDataChanged(false, false);
        });
    }
}
