/*
 * Adapts an already built view to BasePage, handing back that same instance from createView
 * whatever the parent, with nothing to bind.
 */
package ru.ixsatia.uavconfdetector.plotter;

import android.view.View;
import android.view.ViewGroup;

import ru.ixsatia.uavconfdetector.utils.BasePage;

public class ViewHolderPage implements BasePage {

    protected final View view;

    public ViewHolderPage(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    @Override
    public View createView(ViewGroup parent) {
        return view;
    }

    @Override
    public void bindView(View view) {
        // nothing
    }

    @Override
    public String getViewType() {
        // Joins the class name with this view's hashCode, so two pages wrapping different views of
        // one class get different type strings unless their hash codes collide.
        return view.getClass().getCanonicalName() + "@" + view.hashCode();
    }
}
