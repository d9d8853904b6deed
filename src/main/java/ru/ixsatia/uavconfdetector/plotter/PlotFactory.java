/*
 * Builds the app's three kinds of plot views with a preset look and preset labels: a matrix
 * histogram view, a spectrum bar chart, and a GraphView for history values. Each method creates a
 * fresh view on the stored context and styles the plotter that view exposes. When a MasterFreqMode
 * is given, the method also sets the placeholder text shown for missing data.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.content.Context;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.Viewport;

import ru.ixsatia.uavconfdetector.History;
import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.AndroidBarChartPlotter;
import ru.ixsatia.uavconfdetector.views.HistView;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;
import ru.ixsatia.uavconfdetpojo.ui.JBarChartPlotter;
import ru.ixsatia.uavconfdetpojo.ui.JMatrixPlotter;
import ru.ixsatia.uavconfdetpojo.ui.Plotter;
import ru.ixsatia.uavconfdetpojo.ui.Range;

/**
 * {@code PlotFactory} – реализация паттерна фабрика, включающая в себя методы,
 * строящие графики с заранее заданными настройками.
 */
public class PlotFactory {
    /**
     * Used both to create the views and to resolve color and string resources.
     */
    private final Context context;

    public PlotFactory(Context context) {
        this.context = context;
    }

    /**
     * Возвращает двумерную гистограмму с цветами ячеек,
     * соответствующими уровню их насыщенности
     * @return представление гистограммы
     */
    public HistView createMatrixPlot(MasterFreqMode masterFreqMode) {
        var histView = new HistView(context, masterFreqMode);
        JMatrixPlotter jMatrixPlotter = histView.getJPlotter();
        // Both axes round tick values with Range.round before turning them into text.
        jMatrixPlotter.setFormaterX(value -> String.valueOf(Range.round(value.doubleValue())));
        jMatrixPlotter.setFormaterY(value -> String.valueOf(Range.round(value.doubleValue())));
        jMatrixPlotter.setGrid(true);
        jMatrixPlotter.setGridColor(0xDDDDDD);

        // With a null mode no placeholder messages are set, and the plotter keeps its own.
        if (masterFreqMode != null) {
            setPlotMsg(jMatrixPlotter, masterFreqMode);
        }

        return histView;
    }

    /**
     * Возвращает спектр (гистограмму). Без атрибутов разметки
     * @return представление спектра
     */
    public AndroidBarChartPlotter createSpectPlot() {
        // Passes null, so the spectrum gets no placeholder messages.
        return createSpectPlot(null);
    }

    /**
     * Возвращает спектр (гистограмму). Без атрибутов разметки
     * @return представление спектра
     */
    public AndroidBarChartPlotter createSpectPlot(MasterFreqMode masterFreqMode) {
        var androidBarChartPlotter = new AndroidBarChartPlotter(context, null);
        JBarChartPlotter jBarChartPlotter = androidBarChartPlotter.getJPlotter();
        jBarChartPlotter.setBackgroundColor(context.getColor(R.color.primary_container));

        if (masterFreqMode != null) {
            setPlotMsg(jBarChartPlotter, masterFreqMode);
        }

        return androidBarChartPlotter;
    }

    /**
     * Возвращает график истории; ось OX охватывает
     * всю длину истории
     * @param history история значений
     * @return представление графика
     */
    public GraphView createFreqPlot(History history) {
        var graphView = new GraphView(context);
        graphView.setBackgroundColor(0xFF41505F);
        // Background and label colors are ARGB ints with full alpha, so the white labels draw over
        // an opaque background.
        GridLabelRenderer gridLabelRenderer = graphView.getGridLabelRenderer();
        gridLabelRenderer.setHorizontalLabelsColor(0xFFFFFFFF);
        gridLabelRenderer.setVerticalLabelsColor(0xFFFFFFFF);
        gridLabelRenderer.setLabelHorizontalHeight(10);
        gridLabelRenderer.setLabelVerticalWidth(65);

        Viewport viewport = graphView.getViewport();
        viewport.setXAxisBoundsManual(true);
        viewport.setMinX(0);
        // The X bounds are fixed manually to history indices; for example, a history of length 100
        // spans 0 to 99.
        viewport.setMaxX(history.getHistoryLen() - 1);

        LegendRenderer legendRenderer = graphView.getLegendRenderer();
        legendRenderer.setVisible(true);
        // The legend is pinned to position 0,0 rather than placed automatically.
        legendRenderer.setFixedPosition(0, 0);
        legendRenderer.setTextColor(0xFFFFFFFF);

        return graphView;
    }

    private void setPlotMsg(Plotter plotter, MasterFreqMode masterFreqMode) {
        // The same resource string, formatted with the mode's view name, is used both when there
        // is no data and when the data is null.
        plotter.setNoDataMsg(context.getString(R.string.range_ps_turned_off, masterFreqMode.getViewName()));
        plotter.setNullDataMsg(context.getString(R.string.range_ps_turned_off, masterFreqMode.getViewName()));
    }
}
