/*
 * A `LinearLayoutManager` that, after each horizontal scroll, rescales every attached child by how
 * far its centre lies from the middle of the list. Children fully at the centre keep full size,
 * and scale falls linearly toward 0.8. The scaling runs only inside `scrollHorizontallyBy`, so
 * children keep their existing scale until the first horizontal scroll.
 */
package com.zalvatra.player.ui.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterZoomLayoutManager extends LinearLayoutManager {

    /**
     * Multiplier on half the width, giving the distance at which the smallest scale is reached. At
     * 1, a child half the list width from centre is at the minimum.
     */
    private final float mShrinkDistance = 1f;

    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        float midpoint = getWidth() / 2.f;
        float d0 = midpoint * mShrinkDistance;
        // Children shrink linearly with their distance from the center, down to 80%
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            float childMidpoint = (getDecoratedRight(child) +
                    getDecoratedLeft(child)) / 2.f;
            float d = Math.abs(midpoint - childMidpoint);
            // Example: width 1000 gives midpoint 500 and `d0` 500. A child centred at 250 has `d`
            // = 250, so scale = 1 − 0.2·250/500 = 0.9. A child centred at 0 or further out gets
            // about 0.8 or less, which the clamp holds at 0.8.
            float scale = 1f - 0.19999999f * d / d0;
            child.setScaleX(Math.min(1f, Math.max(0.8f, scale)));
            child.setScaleY(Math.min(1f, Math.max(0.8f, scale)));
        }
        return scrolled;
    }
}
