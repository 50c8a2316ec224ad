package com.zalvatra.player.subscription.utils

import android.app.Activity
import android.graphics.Point

/**
 * The real size of the activity's display in pixels, system bars included.
 */
class Screen(activity: Activity) {
    val width: Int
    val height: Int

    /**
     * Width over height: about 1.78 on a 16:9 landscape screen, 1.33 on 4:3.
     */
    val ratio: Float
        get() = width.toFloat() / height.toFloat()

    init {
        val size = Point()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealSize(size)
        width = size.x
        height = size.y
    }
}
