/*
 * Holds a point count and a flat x,y coordinate array; the defaults give 3 points with no
 * coordinates.
 */
package com.zalvatra.shapes.level

data class Stage(
    val number: Int = 3,
    val coordinates: Array<Float> = arrayOf()
)
