/*
 * Spacing for a list laid out along one axis. The first item gets the first constructor value on
 * its left, the last item gets it on its right, and every item gets the second value on its top
 * and bottom.
 */
package com.zalvatra.player.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecorator extends RecyclerView.ItemDecoration {
    private int mPadding;
    private int mPaddingH;

    public SpacingItemDecorator(int padding, int paddingHorizontal) {
        this.mPadding = padding;
        this.mPaddingH = paddingHorizontal;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int itemPosition = parent.getChildAdapterPosition(view);

        if (itemPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // The total comes from `RecyclerView.State`, so it reflects the item count for the current
        // layout pass.
        int count = state.getItemCount();

        // With a single item, position 0 takes this branch, so it gets the left padding but no
        // right padding.
        if (itemPosition == 0) {
            outRect.set(mPadding, mPaddingH, 0, mPaddingH);
        } else if (count > 0 && itemPosition == count - 1) {
            outRect.set(0, mPaddingH, mPadding, mPaddingH);
        } else {
            outRect.set(0, mPaddingH, 0, mPaddingH);
        }
    }
}
