/*
 * Spaces RecyclerView items so that, in a two-column grid, the gap between columns is wider than
 * the outer margins.
 */
package com.zalvatra.puzzle.ui

import android.graphics.Rect

import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(private val mHorizontalSpacing: Int) : RecyclerView.ItemDecoration() {
    private val mVerticalSpacing: Int = mHorizontalSpacing

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        // Items with no position keep their offsets unchanged.
        if (itemPosition == RecyclerView.NO_POSITION) return

        outRect.top = mVerticalSpacing * 2
        outRect.bottom = mVerticalSpacing * 2

        // With spacing 4, an even item gets left 4 and right 8 and an odd item left 8 and right 4,
        // so columns sit 16 apart with 4 at the edges.
        if (itemPosition % 2 == 1) {
            outRect.right = mHorizontalSpacing
            outRect.left = mHorizontalSpacing * 2
        } else {
            outRect.right = mHorizontalSpacing * 2
            outRect.left = mHorizontalSpacing
        }
    }
}
