/*
 * Adds spacing around items, but only when the `RecyclerView` uses a `GridLayoutManager`; for
 * other layout managers the offsets are left untouched. Each side gets twice the horizontal
 * spacing. The vertical inset depends only on whether the adapter position is even or odd, not on
 * the span or row.
 */
package com.zalvatra.player.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int mHorizontalSpacing;
    private int mVerticalSpacing;

    /**
     * The first argument becomes horizontal spacing and the second vertical.
     */
    public GridSpacingDecoration(int horizontalSpacing, int verticalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
        mVerticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }

        int itemPosition = parent.getChildAdapterPosition(view);

        // Views being removed, or not yet bound to the adapter, report `NO_POSITION` and get no
        // offsets.
        if (itemPosition == RecyclerView.NO_POSITION) {
            return;
        }

        outRect.left = 2 * mHorizontalSpacing;
        outRect.right = 2 * mHorizontalSpacing;
        // Example: vertical spacing 20 gives top and bottom of 10 for even positions and 5 for odd
        // ones. Integer division makes a spacing of 3 give 1 for even positions and 0 for odd
        // ones.
        if (itemPosition % 2 == 1) {
            outRect.top = mVerticalSpacing / 4;
            outRect.bottom = mVerticalSpacing / 4;
        } else {
            outRect.top = mVerticalSpacing / 2;
            outRect.bottom = mVerticalSpacing / 2;

        }
    }
}
