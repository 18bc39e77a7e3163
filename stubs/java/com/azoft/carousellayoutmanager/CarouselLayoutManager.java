// Stand-in for the carousel layout manager library (com.azoft.carousellayoutmanager), which is
// not served: a small RecyclerView layout manager that lays equal-sized items out in one row with
// the focused item in the centre, scrolls by pixels, and hands each laid-out child with its
// distance from the centre (in items) to the post-layout listener.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;

    /** Told of each child after layout and after every scroll step. */
    public interface PostLayoutListener {
        /** offsetFromCentre: 0 for the centred item, -1 for the one left of it, ... */
        void transformChild(View child, float offsetFromCentre);
    }

    private PostLayoutListener postLayoutListener;
    /** How far item 0 has scrolled left of the centre, in pixels. */
    private int scrollOffset;
    private int itemWidth;
    private int itemHeight;

    public CarouselLayoutManager(int orientation) {
        if (orientation != HORIZONTAL) {
            throw new IllegalArgumentException("only HORIZONTAL is supported");
        }
    }

    public void setPostLayoutListener(PostLayoutListener listener) {
        postLayoutListener = listener;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            scrollOffset = 0;
            return;
        }
        if (itemWidth == 0) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            itemWidth = getDecoratedMeasuredWidth(first);
            itemHeight = getDecoratedMeasuredHeight(first);
            removeAndRecycleView(first, recycler);
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset(state.getItemCount())));
        fill(recycler, state.getItemCount());
    }

    private int maxOffset(int count) {
        return Math.max(0, (count - 1) * itemWidth);
    }

    private void fill(RecyclerView.Recycler recycler, int count) {
        detachAndScrapAttachedViews(recycler);
        if (itemWidth <= 0) {
            return;
        }
        int cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        float center = scrollOffset / (float) itemWidth;
        int side = cx / itemWidth + 1;
        int first = Math.max(0, (int) Math.floor(center) - side);
        int last = Math.min(count - 1, (int) Math.ceil(center) + side);
        for (int i = first; i <= last; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child);
            int h = getDecoratedMeasuredHeight(child);
            int left = cx + i * itemWidth - scrollOffset - w / 2;
            int top = cy - h / 2;
            layoutDecorated(child, left, top, left + w, top + h);
            if (postLayoutListener != null) {
                postLayoutListener.transformChild(child, i - center);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<RecyclerView.ViewHolder>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (itemWidth <= 0 || getChildCount() == 0) {
            return 0;
        }
        int next = Math.max(0, Math.min(scrollOffset + dx, maxOffset(state.getItemCount())));
        int consumed = next - scrollOffset;
        scrollOffset = next;
        fill(recycler, state.getItemCount());
        return consumed;
    }

    /** The adapter position of the item nearest the centre. */
    public int getCentredPosition() {
        if (itemWidth <= 0) {
            return 0;
        }
        return Math.round(scrollOffset / (float) itemWidth);
    }

    /** The scroll (in pixels) that brings the nearest item exactly to the centre. */
    public int getScrollToCentre() {
        return getCentredPosition() * itemWidth - scrollOffset;
    }
}
