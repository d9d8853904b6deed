/*
 * Holds one list as LiveData in a ViewModel, so it outlives configuration changes and observers
 * see each new list.
 */
package ru.ixsatia.uavconfdetector.utils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * ViewModel holding one list as LiveData.
 */
public class SimpleListViewModel<T> extends ViewModel {
    private final MutableLiveData<List<T>> items = new MutableLiveData<>();

    public MutableLiveData<List<T>> getItems() {
        return items;
    }

    /**
     * LiveData.setValue must be called on the main thread; active observers get the new list at
     * once.
     */
    public void setItems(List<T> list) {
        items.setValue(list);
    }
}
