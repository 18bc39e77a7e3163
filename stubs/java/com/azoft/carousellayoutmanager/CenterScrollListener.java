// Stand-in for the carousel library's centre scroll listener, which is not served: when a scroll
// comes to rest it scrolls on to put the nearest item exactly in the centre.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (newState == RecyclerView.SCROLL_STATE_IDLE && lm instanceof CarouselLayoutManager) {
            int dx = ((CarouselLayoutManager) lm).getScrollToCentre();
            if (dx != 0) {
                recyclerView.smoothScrollBy(dx, 0);
            }
        }
    }
}
