/*
 * Grid layout manager that, with a single span, scales each child on every horizontal scroll by
 * its distance from the parent's centre and reports progress to an optional ScrollItems listener;
 * with more spans it behaves as a plain GridLayoutManager.
 */
package com.zalvatra.player.ui.view

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalvatra.player.philip.ScrollItems
import kotlin.math.abs

class GridCenterZoomLayoutManager(context : Context,spanCount: Int, orientation: Int, reverseLayout: Boolean) :
   GridLayoutManager(context,
        spanCount,orientation,reverseLayout) {

    // 缩放距离相对于 1/2 parent 宽度的比例
    private val mShrinkDistance = 1f
    private var scrollItems:ScrollItems?=null
    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if(spanCount>1){
            return super.scrollHorizontallyBy(dx, recycler, state)
        }

        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        var mid = width / 2.0f
        var d0 = mShrinkDistance * mid
        // 是否有子项正好居中
        var centred=false
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child != null) {
                val childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0f
                val d = abs(mid - childMid)
                // Scale falls linearly from 1 at the centre to 0.8 at distance d0; with width
                // 1000, d0 = 500, a child centred at 250 gets 1 - 0.2·250/500 = 0.9, and anything
                // 500 or more away stays at 0.8.
                val scale = Math.min(1f, Math.max(0.8f, -0.2f * d / d0 + 1f))
                child.scaleX = scale
                child.scaleY = scale
                // Only an exact float match counts as centred; then scroll(scrolled) is skipped
                // for this pass.
                if( d ==0.0f){
                    scrollItems?.scrollStart(getPosition(child))
                    centred=true
                }
            }
        }
        if(!centred)
            scrollItems?.scroll(scrolled)
        return scrolled
    }


    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // Settling with item 0 as the last fully visible one also reports position 0.
        if(state == RecyclerView.SCROLL_STATE_IDLE && findLastCompletelyVisibleItemPosition()==0){
            scrollItems?.scrollStart(0)
        }
    }

    fun setScrollItems(scrollItems: ScrollItems?) {
        this.scrollItems = scrollItems
    }

}
