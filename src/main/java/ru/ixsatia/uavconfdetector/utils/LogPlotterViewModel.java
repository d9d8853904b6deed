/*
 * Holds the latest scan result matrix for the plotter in a LiveData, so it survives configuration
 * changes; setValue must be called on the main thread.
 */
package ru.ixsatia.uavconfdetector.utils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.ixsatia.uavconfdetpojo.ui.ScanResultMatrixData;

public class LogPlotterViewModel extends ViewModel {
    private final MutableLiveData<ScanResultMatrixData> plotterData = new MutableLiveData<>();

    public MutableLiveData<ScanResultMatrixData> getPlotterData() {
        return plotterData;
    }

    public void setPlotterData(ScanResultMatrixData data) {
        plotterData.setValue(data);
    }
}
