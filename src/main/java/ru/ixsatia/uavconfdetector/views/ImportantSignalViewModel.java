/*
 * Holds the latest FreqScanResult in LiveData; updateSignal replaces it, and observers of
 * getSignal receive the new value.
 */
package ru.ixsatia.uavconfdetector.views;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;

public class ImportantSignalViewModel extends AndroidViewModel {
    MutableLiveData<FreqScanResult> signal;

    public ImportantSignalViewModel(Application application) {
        super(application);

        signal = new MutableLiveData<FreqScanResult>();
    }


    public LiveData<FreqScanResult> getSignal() {
        return signal;
    }

    public void updateSignal(FreqScanResult signalResult) {
        // setValue is LiveData's main-thread setter; calling it from another thread throws.
        signal.setValue(signalResult);
    }
}
