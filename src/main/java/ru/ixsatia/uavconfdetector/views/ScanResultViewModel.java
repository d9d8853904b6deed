/*
 * Holds the latest scan and fine result messages as LiveData for observers. The on* methods use
 * postValue, so they can be called from any thread. Observers receive values on the main thread,
 * and values posted faster than that can collapse to the last one.
 */
package ru.ixsatia.uavconfdetector.views;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.ixsatia.uavconfdetpojo.msg.FineResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

/**
 * Свойства и методы для доступа к результатам сканирования для дальнейшего просмотра
 */

public class ScanResultViewModel extends ViewModel {

    private MutableLiveData<ScanResultMsg> scanResult = new MutableLiveData<>();
    private MutableLiveData<FineResultMsg> fineResult = new MutableLiveData<>();

    public LiveData<ScanResultMsg> getScanResult() { return scanResult; }

    public LiveData<FineResultMsg> getFineResult() { return fineResult; }

    public void onScanResult(ScanResultMsg msg) { scanResult.postValue(msg); }

    public void onFineResult(FineResultMsg msg) { fineResult.postValue(msg); }
}
