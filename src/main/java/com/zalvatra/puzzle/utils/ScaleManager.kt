/*
 * Fits a 768:1024 video aspect to the display's real pixel size, caches the resulting width and
 * height, and copies them into a view's layout params; scaleLayoutParams calls getLayoutParams
 * first so the shared cache is filled before it is read.
 */
package com.zalvatra.puzzle.utils

import android.graphics.Point
import android.util.Log
import android.util.Pair
import android.view.Display
import android.view.View
import kotlin.math.max
import kotlin.math.min

object ScaleManager {

    val VIDEO_HEIGHT: Double = 1024.0
    val VIDEO_WIDTH: Double = 768.0
    private var params: Pair<Int, Int>? = null

    fun getLayoutParams(display: Display): Pair<Int, Int> {
        // After the first call the cached pair is returned for any display.
        if (null != params) return params!!

        val point = Point()
        display.getRealSize(point)
        var (width, height) = point.x.toDouble() to point.y.toDouble()
        // If the long side is over 1.5 times the short side, height is kept: 1080x2400 has ratio
        // 2.22, so width is 2400*0.75 = 1800. Otherwise width is kept: 1200x1600 gives height
        // 1600*1024/768, truncated to 2133.
        if (max(width, height) / min(width, height) > 1.5) {
            width = (VIDEO_WIDTH / VIDEO_HEIGHT) * height
        } else {
            height = (VIDEO_HEIGHT / VIDEO_WIDTH) * width
        }
        params = Pair(width.toInt(), height.toInt())
        return params!!
    }

    fun scaleLayoutParams(display: Display, view: View) {
        getLayoutParams(display)
        Log.d("Screen parameters", "width: ${params?.first}, height: ${params?.second}")
        view.layoutParams = view.layoutParams.apply {
            width = params!!.first
            height = params!!.second
        }
    }
}
