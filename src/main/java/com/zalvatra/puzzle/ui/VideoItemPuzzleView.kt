/*
 * A RelativeLayout whose child image, found by id after inflation, can be resized to a given
 * preview width and height, after which both the image and this layout relayout.
 */
package com.zalvatra.puzzle.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalvatra.puzzle.R

class VideoItemPuzzleView: RelativeLayout {

    private var imageView: ImageView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        imageView = findViewById(R.id.video_item_image_view)
    }

    /**
     * Before onFinishInflate runs, imageView is null, so only this layout's relayout is requested.
     */
    fun setPreviewSize(itemWidth: Int, itemHeight: Int) {
        imageView?.layoutParams?.width = itemWidth
        imageView?.layoutParams?.height = itemHeight
        imageView?.requestLayout()
        requestLayout()
    }
}
