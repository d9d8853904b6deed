/*
 * Wraps a view that is already built in a fragment. onCreateView returns the view given to the
 * constructor, or null when the no-argument constructor was used.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ViewHandlerFragment extends Fragment {

    View view;

    public ViewHandlerFragment() {
    }

    public ViewHandlerFragment(View view) {
        this.view = view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

}
