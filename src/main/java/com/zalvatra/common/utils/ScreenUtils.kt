/*
 * Tells tablets from phones by the screen size class in the resource configuration.
 */
package com.zalvatra.common.utils

import android.content.Context
import android.content.res.Configuration

object ScreenUtils {
    /**
     * True on large and extra-large screens.
     */
    fun isTablet(context: Context): Boolean {
        // Size classes are ordered, so one comparison takes large and xlarge; undefined (0) is no
        // tablet.
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
