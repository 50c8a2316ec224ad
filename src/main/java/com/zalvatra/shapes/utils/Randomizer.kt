/*
 * Random picks from lists and arrays that share one Random; the Background overloads redraw until
 * a pick passes a filter.
 */
package com.zalvatra.shapes.utils

import com.zalvatra.shapes.assets.Background
import java.util.Random

object Randomizer {
    val helper = Random()

    fun <T> oneOf(objects: List<T>): T {
        return objects[helper.nextInt(objects.size)]
    }

    fun <T> oneOf(objects: Array<T>): T {
        return objects[helper.nextInt(objects.size)]
    }

    /**
     * The prefix is the path text before the first underscore, so for a path like "sky_2" any
     * candidate whose path contains "sky" is redrawn.
     */
    fun oneOf(values: Array<Background>, back: Background): Background {
        val prefix = back.path.split("_")[0]
        var pick = oneOf(values)
        while (pick.path.contains(prefix)) {
            pick = oneOf(values)
        }
        return pick
    }

    fun oneOf(values: Array<Background>, back: Background, colorNames: List<String>): Background {
        var pick = oneOf(values)
        // Redraws while the pick is back itself or its path contains any of the colorNames.
        while (pick == back || colorNames.find{
                pick.path.contains(it)
        } != null) {
            pick = oneOf(values)
        }
        return pick
    }
}
