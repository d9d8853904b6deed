/*
 * Keeps the plot type chosen for each MasterFreqMode and turns the whole mapping to and from JSON
 * with Gson; null or blank text gives an empty mapping.
 */
package ru.ixsatia.uavconfdetector.plotter;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.NoArgsConstructor;
import ru.ixsatia.uavconfdetpojo.MasterFreqMode;

@NoArgsConstructor
public class PlotsConfig {
    public static final String PREF_KEY = "PLOT_CONFIG_MAP";

    /**
     * Gson uses this field's name as the JSON key; when the JSON has no such field, the empty map
     * set here stays in place.
     */
    Map<MasterFreqMode, PlotsConfig.PlotType> plotConfig = new HashMap<>();

    public PlotsConfig(Map<MasterFreqMode, PlotsConfig.PlotType> plotConfig) {
        // The given map is stored itself, and savePlotType later changes it in place.
        this.plotConfig = plotConfig;
    }


    public enum PlotType{
        SPECTRUM, FREQS, HISTORY
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static PlotsConfig fromString(String plotsConfigStr) {
        if(plotsConfigStr == null || plotsConfigStr.isBlank())
            return new PlotsConfig();

        return new Gson().fromJson(plotsConfigStr, PlotsConfig.class);
    }

    public Optional<PlotType> getPlotTypeByMode(MasterFreqMode masterFreqMode) {
        PlotType t = plotConfig.get(masterFreqMode);
        if(t != null) return Optional.of(t);
        return Optional.empty();
    }

    public void savePlotType(MasterFreqMode masterFreqMode, PlotType plotType) {
        plotConfig.put(masterFreqMode, plotType);
    }
}
