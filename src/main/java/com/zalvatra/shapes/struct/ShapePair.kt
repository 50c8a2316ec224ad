/*
 * Couples a frame Shape with its shape Shape, plus the done and noFrame flags.
 */
package com.zalvatra.shapes.struct

import com.zalvatra.shapes.utils.Randomizer

data class ShapePair(
    val frame: Shape,
    val shape: Shape,
    var done: Boolean = false,
    var noFrame: Boolean = false
) {
    /**
     * Because it is declared in the body, id is left out of equals, hashCode and copy, so a copy
     * gets a fresh random id.
     */
    var id: Int = Randomizer.helper.nextInt()
}
