package ru.ixsatia.uavconfdetector.utils;

import android.view.View;
import android.view.ViewGroup;

import ru.ixsatia.uavconfdetector.plotter.ViewHolderPage;

/**
 * A page of {@link FlexiblePagerAdapter}: it creates its view, binds it, and names its view type
 * (pages with the same type share views). Attach and detach are optional.
 */
public interface BasePage {

    View createView(ViewGroup parent);

    void bindView(View view);

    String getViewType();

    default void attachView(View view) {
    }

    default void detachView(View view) {
    }

    /**
     * Wraps an already built view as a page of its own.
     */
    static BasePage holdView(View view) {
        return new ViewHolderPage(view);
    }
}
