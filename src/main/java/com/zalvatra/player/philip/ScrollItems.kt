/*
 * Shows three icons side by side for positions `centerPosition-1`, `centerPosition` and
 * `centerPosition+1`, with icons supplied by GameManager. scrollStart and reDraw lay the three
 * views out in slots one view-width apart. scroll moves them by a distance scaled through
 * setBigWidth. A view pushed past either edge jumps to the other side, shifts `centerPosition` by
 * one and receives the next icon. Because `scale` starts at 0, scroll has no effect until
 * setBigWidth is called.
 */
package com.zalvatra.player.philip

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout

import com.zalvatra.player.R

class ScrollItems(context: Context, attributes: AttributeSet): RelativeLayout(context, attributes) {
    /**
     * Starts at 1 to match the icons 0, 1 and 2 set in init.
     */
    private var centerPosition = 1
    /**
     * Read as a dimension in pixels; it serves as both the right edge for wrapping and the jump
     * distance.
     */
    private var width: Float
    private var bigWidth = 1f
    private var scale = 0f
    init{
        inflate(context, R.layout.scroll_items, this)
        width = context.resources.getDimension(R.dimen.toolbar_button_width_long)
        findViewById<ImageView>(R.id.maskItem)
            .x += findViewById<ImageView>(R.id.maskItem).width * 0.1f
        findViewById<ImageView>(R.id.leftItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(0))
        findViewById<ImageView>(R.id.centerItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(1))
        findViewById<ImageView>(R.id.rightItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(2))
        findViewById<ImageView>(R.id.leftItem).visibility = VISIBLE
        findViewById<ImageView>(R.id.centerItem).visibility = VISIBLE
        findViewById<ImageView>(R.id.rightItem).visibility = VISIBLE
    }
    fun getBigWidth(): Float{
        return bigWidth
    }
    fun setBigWidth(bw: Float){
        // With width 300 and bw 900, scale is 0.333, so scroll(90) moves each view 30 px left.
        scale = width / bw
    }

    fun scrollStart(item: Int){
        show(true)
        // The given item ends up in the left slot, so scrollStart(4) shows items 4, 5 and 6.
        centerPosition = item+1
        findViewById<ImageView>(R.id.leftItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition-1))
        findViewById<ImageView>(R.id.leftItem)
            .x = 0f
        findViewById<ImageView>(R.id.centerItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition))
        findViewById<ImageView>(R.id.centerItem)
            .x = findViewById<ImageView>(R.id.centerItem).width.toFloat()
        findViewById<ImageView>(R.id.rightItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition+1))
        findViewById<ImageView>(R.id.rightItem)
            .x = findViewById<ImageView>(R.id.centerItem).width.toFloat()*2
    }

    /**
     * Redraws the same slots and icons without moving `centerPosition`, for example after an item
     * was opened.
     */
    fun reDraw() {
        Log.d("ScrollItems", "redraw")
        findViewById<ImageView>(R.id.leftItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition-1))
        findViewById<ImageView>(R.id.leftItem)
            .x = 0f
        findViewById<ImageView>(R.id.centerItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition))
        findViewById<ImageView>(R.id.centerItem)
            .x = findViewById<ImageView>(R.id.centerItem).width.toFloat()
        findViewById<ImageView>(R.id.rightItem)
            .setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition+1))
        findViewById<ImageView>(R.id.rightItem)
            .x = findViewById<ImageView>(R.id.centerItem).width.toFloat()*2
    }
    fun scroll(dist: Int){
        // The sign flip makes a positive distance move the views to the left.
        val scaledDistance = -dist*scale
        moveItem(findViewById(R.id.leftItem), scaledDistance)
        moveItem(findViewById(R.id.centerItem), scaledDistance)
        moveItem(findViewById(R.id.rightItem), scaledDistance)
    }

    fun show(show: Boolean) {
        if(show){
            findViewById<RelativeLayout>(R.id.rootItems).visibility = VISIBLE
        }else if(!show) {
            findViewById<RelativeLayout>(R.id.rootItems).visibility = GONE
        }
    }

    private fun moveItem(item: ImageView, dist: Float){
        item.x += dist
        // A view leaves on the right past `width`, or on the left once it is fully off-screen (x
        // below minus its own width).
        if(item.x>width){
            rightOverScroll(item)
        }
        else if(item.x< -item.width){
            leftOverScroll(item)
        }
    }

    private fun leftOverScroll(item: ImageView){
        // The view left on the left, so the centre advances, and the view jumps right to show the
        // new right-hand item.
        centerPosition += 1
        item.setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition+1))
        item.x += width
    }

    private fun rightOverScroll(item: ImageView){
        // The mirror case: the centre steps back, and the view moves left to show the new
        // left-hand item.
        centerPosition += -1
        item.setImageDrawable(GameManager.getInstance(context).getIcon(centerPosition-1))
        item.x -= width
    }

}
