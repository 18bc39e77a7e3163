// Stand-in for the carousel library's zoom listener, which is not served: scales each child by
// its distance from the centre (1 at the centre, 2/3 one item away, 1/2 two items away).
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {
    @Override
    public void transformChild(View child, float offsetFromCentre) {
        float scale = 1f / (1f + 0.5f * Math.abs(offsetFromCentre));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
