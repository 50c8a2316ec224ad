/*
 * Creates Paint objects from a given ShapeColor or from a random one.
 */
package com.zalvatra.shapes.generate

import com.badlogic.gdx.math.MathUtils
import com.zalvatra.shapes.assets.ShapeColor
import com.zalvatra.shapes.struct.Paint

object PaintFactory {

    fun getRandomPaint(): Paint = getPaint(getRandomPaintType())

    fun getPaint(pattern: ShapeColor) = Paint(pattern)

    fun getRandomPaintType(): ShapeColor {
        // MathUtils.random(n) is inclusive, so the index runs from 1 to size-1 and the first value
        // is never picked.
        return ShapeColor.values().let { it[MathUtils.random(it.size - 2) + 1] }
    }
}
