/*
 * Builds matched frame and drag shapes that share type, paint, size and rotation. The random
 * variant uses a random type and paint, medium size, and a tilt between -30 and 30 degrees.
 */
package com.zalvatra.shapes.generate

import com.badlogic.gdx.math.MathUtils
import com.zalvatra.shapes.struct.Paint
import com.zalvatra.shapes.struct.Role
import com.zalvatra.shapes.struct.Shape
import com.zalvatra.shapes.struct.ShapePair
import com.zalvatra.shapes.struct.Size
import com.zalvatra.shapes.struct.Type

object ShapeFactory {

    /**
     * MathUtils.random(size - 1) is inclusive, so any type can be chosen.
     */
    fun getRandomTypeShape(): Type = Type.values().let { it[MathUtils.random(it.size -1)] }

    fun generateRandomShapePair() =
            generateShapePair(getRandomTypeShape(), PaintFactory.getRandomPaint(), Size.M, MathUtils.random(-30f, 30f))


    /**
     * Both shapes receive the same Paint instance.
     */
    fun generateShapePair(type: Type, paint: Paint, size: Size, rotate: Float): ShapePair =
            ShapePair(generateFrameShape(type, paint, rotate, size), generateDragShape(type, paint, rotate, size))

    private fun generateDragShape(type: Type, paint: Paint, rotate: Float, size: Size) =
            Shape(type, paint, size, rotate, Role.SHAPE)

    private fun generateFrameShape(type: Type, paint: Paint, rotate: Float, size: Size) =
            Shape(type, paint, size, rotate, Role.FRAME)

}
