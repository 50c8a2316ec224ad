/*
 * Image view that clips whatever it draws to a rectangle whose corners are rounded by 18 pixels.
 */
package com.zalvatra.puzzle.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class RoundedImageView : AppCompatImageView {
    private var path: Path? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        // The path is built once, from the width and height at the first draw, and reused for
        // every later draw.
        if (path == null) {
            path = Path()
            val rect = RectF(0F, 0F, width.toFloat(), height.toFloat())
            path!!.addRoundRect(rect, 18F, 18F, Path.Direction.CW)
        }
        // Clipping before super.onDraw keeps the image itself inside the rounded shape.
        canvas.clipPath(path!!)
        super.onDraw(canvas)
    }

    companion object {
        private const val TAG = "RoundedImageView"
    }
}
