/*
 * Creates SigTypeViewModel instances that share one MsgTransport, for ViewModelProvider, because
 * the view model's constructor needs that argument.
 */
package ru.ixsatia.uavconfdetector.views;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class SigTypeViewModelFactory implements ViewModelProvider.Factory {
    private final MsgTransport transport;

    public SigTypeViewModelFactory(MsgTransport transport) {
        this.transport = transport;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a request for a supertype such as ViewModel itself. Any
        // other class is rejected with an exception.
        if (modelClass.isAssignableFrom(SigTypeViewModel.class)) {
            //noinspection unchecked
            return (T) new SigTypeViewModel(transport);
        }
        throw new IllegalArgumentException("Unknown ViewModel: " + modelClass);
    }
}
