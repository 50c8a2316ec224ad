package com.zalvatra.player.subscription.parallax

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager that scrolls in both directions: a drag across its orientation moves the
 * list along it by the same distance, and the RecyclerView reports it as scrolled across, so
 * onScrolled receives both dx and dy.
 */
class BothLinearLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) :
        LinearLayoutManager(context, orientation, reverseLayout) {

    override fun canScrollHorizontally(): Boolean = true

    override fun canScrollVertically(): Boolean = true

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return if (orientation == HORIZONTAL) super.scrollHorizontallyBy(dx, recycler, state)
        else super.scrollVerticallyBy(dx, recycler, state)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return if (orientation == VERTICAL) super.scrollVerticallyBy(dy, recycler, state)
        else super.scrollHorizontallyBy(dy, recycler, state)
    }
}
