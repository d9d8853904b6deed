/*
 * RecyclerView adapter over a list of BasePage objects, where each page creates and binds its own
 * view and is told when that view is attached or detached. View types are strings from the pages,
 * mapped to ints in typeKeys in first-seen order. onCreateViewHolder maps the int back and asks
 * the first page of that type to create the view, which the page at the position then binds. Every
 * list change goes through a method that sends the matching notify call.
 */
package ru.ixsatia.uavconfdetector.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FlexiblePagerAdapter extends RecyclerView.Adapter<FlexiblePagerAdapter.PageHolder> {

    /**
     * The index in this list is the int view type; the list only grows, so an int keeps its
     * meaning for the adapter's whole life.
     */
    private final List<String> typeKeys = new ArrayList<>();

    private List<BasePage> pages = new ArrayList<>();

    /**
     * Copies the new list and diffs it against the old one on the calling thread. Pages match only
     * when they are the same object, so a different object at a position is reported as a removal
     * and an insertion, never as a change.
     */
    public void setPages(List<? extends BasePage> pages) {
        final List<BasePage> prevPages = this.pages;
        this.pages = new ArrayList<>(pages);
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return prevPages.size();
            }

            @Override
            public int getNewListSize() {
                return FlexiblePagerAdapter.this.pages.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return prevPages.get(oldItemPosition) == FlexiblePagerAdapter.this.pages.get(newItemPosition);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return prevPages.get(oldItemPosition) == FlexiblePagerAdapter.this.pages.get(newItemPosition);
            }
        }).dispatchUpdatesTo(this);
    }

    public void addPage(BasePage page) {
        pages.add(page);
        notifyItemInserted(pages.size() - 1);
    }

    /**
     * An out-of-range pos throws from the list before any notify call.
     */
    public void addPage(int pos, BasePage page) {
        pages.add(pos, page);
        notifyItemInserted(pos);
    }

    /**
     * Out-of-range positions are ignored, as in replacePage.
     */
    public void removePage(int pos) {
        if (pos < 0 || pos >= pages.size()) return;
        pages.remove(pos);
        notifyItemRemoved(pos);
    }

    public void replacePage(int pos, BasePage page) {
        if (pos < 0 || pos >= pages.size()) return;
        pages.set(pos, page);
        notifyItemChanged(pos);
    }

    /**
     * Returns a copy, so edits to it do not reach the adapter.
     */
    public List<BasePage> getPages() {
        return new ArrayList<>(pages);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, pages of types map, list, map get the view types 0, 1, 0.
        String type = pages.get(position).getViewType();
        int typePos = typeKeys.indexOf(type);
        if (typePos == -1) {
            typeKeys.add(type);
            return typeKeys.size() - 1;
        }
        return typePos;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BasePage repr = findRepresentativeFor(viewType);
        View v = repr.createView(parent);
        // Every page view is sized to fill the parent.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int pos) {
        BasePage page = pages.get(pos);
        page.bindView(holder.itemView);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull PageHolder holder) {
        super.onViewAttachedToWindow(holder);
        final long pos = holder.getAdapterPosition();
        // The position is NO_POSITION while the adapter has pending updates or the item is gone;
        // the page is then not notified.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        BasePage page = pages.get((int) pos);
        page.attachView(holder.itemView);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull PageHolder holder) {
        super.onViewDetachedFromWindow(holder);
        final long pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        BasePage page = pages.get((int) pos);
        page.detachView(holder.itemView);
    }

    /**
     * Throws IllegalStateException if no current page has the string for this view type.
     */
    private BasePage findRepresentativeFor(int viewType) {
        String key = typeKeys.get(viewType);
        return pages.stream()
                .filter(p -> p.getViewType().equals(key))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No page found for viewType " + viewType));
    }

    public static class PageHolder extends RecyclerView.ViewHolder {

        public PageHolder(View inflate) {
            super(inflate);
        }

    }
}
