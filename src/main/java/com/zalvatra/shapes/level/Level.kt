/*
 * Lists level presets as counts of frames, shapes, shape types, sizes, frame colors and rotated
 * shapes, plus the Size values they allow.
 */
package com.zalvatra.shapes.level

import com.badlogic.gdx.math.MathUtils
import com.zalvatra.shapes.struct.Size

enum class Level(
    val frames: Int,
    var shapes: Int,
    val shapeTypes: Int = 1,
    val sizes: Int = 1,
    val frameColors: Int = 0,
    val rotated: Int = 0,
    val sizeTypes: Set<Size>
) {
    /**
     * Every entry passes all seven arguments in order, so the default values in the constructor
     * are never applied.
     */
    ONE_SHAPE(1, 1, 1, 1, 0, 0, setOf(Size.L)),
    ONE_SHAPE_ROTATED(1, 1, 1, 1, 0, 1, setOf(Size.L)),
    TWO_SHAPES(2, 2, 2, 1, 0, 0, setOf(Size.L)),
    TWO_COLORS(2, 2, 1, 1, 2, 0, setOf(Size.L)),
    TWO_SHAPES_ROTATED(2, 2, 2, 1, 2, 2, setOf(Size.L)),
    TWO_SHAPES_ONE_FRAME(1, 2, 2, 1, 0, 0, setOf(Size.L)),
    THREE_SHAPES(3, 3, 3, 1, 0, 0, setOf(Size.M)),
    THREE_SHAPES_ROTATED(3, 3, 3, 1, 0, 3, setOf(Size.M)),
    THREE_SIZES(3, 3, 3, 2, 0, 0, setOf(Size.M, Size.L)),
    THREE_SHAPES_TWO_FRAMES(2, 3, 3, 1, 0, 0, setOf(Size.M)),
    THREE_SHAPES_TWO_COLORS(3, 3, 2, 2, 3, 0, setOf(Size.M, Size.L)),
    THREE_SHAPES_ANY(3, 4, 4, 2, 4, 3, setOf(Size.M, Size.L)),
    /**
     * MathUtils.random(3, 7) runs once when the enum initializes and gives an inclusive value from
     * 3 to 7, so the count is fixed for the whole run unless the var is reassigned.
     */
    PHYSICS_SHAPES(0, MathUtils.random(3, 7), 8, 1, 0, 0, setOf(Size.M));
}
