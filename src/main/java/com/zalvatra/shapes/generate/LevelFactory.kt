/*
 * Builds a level's frame and shape pairs from its counts by picking distinct shape types not used
 * in previous, distinct sizes, and distinct colours outside the background's colour family, then
 * assigning them round-robin. Afterwards the leading pairs are given random tilts, white frames,
 * or no frame, according to rotated, frameColors and frames.
 */
package com.zalvatra.shapes.generate

import com.badlogic.gdx.math.MathUtils
import com.zalvatra.shapes.assets.ShapeColor
import com.zalvatra.shapes.level.Level
import com.zalvatra.shapes.struct.Paint
import com.zalvatra.shapes.struct.Role
import com.zalvatra.shapes.struct.Shape
import com.zalvatra.shapes.struct.ShapePair
import com.zalvatra.shapes.struct.Size
import com.zalvatra.shapes.struct.Type
import com.zalvatra.shapes.utils.Randomizer

object LevelFactory {

    fun levelToPairs(level: Level, backName: String, previous: List<Shape>): MutableList<ShapePair> {
        val result = ArrayList<ShapePair>()

        // Types already present in previous are excluded, so the new level uses different ones.
        val unusedTypes = Type.values().filter { type -> previous.firstOrNull { it.type == type } == null }
        val shapeTypes = getRandomsInArray(level.shapeTypes, unusedTypes.toTypedArray())
        val sizes = getRandomsInArray(level.sizes, level.sizeTypes.toTypedArray())

        var colors = ArrayList<ShapeColor>()
        // The colour is the background name's prefix before the first underscore, e.g. "blue_dark"
        // gives "blue".
        val color = backName.split("_")[0]
        ShapeColor.Companion.values().forEach { c ->
            when {
                // With exactly one previous shape, its colour is skipped; yellow and orange
                // backgrounds exclude both families.
                previous.size == 1 && previous[0].paint.pattern == c -> {
                }
                (color == "yellow" || color == "orange") -> {
                    if (!c.name.contains("orange") && !c.name.contains("yellow")) colors.add(c)
                }
                !c.name.contains(color) -> colors.add(c)
            }
        }
        // If fewer colours than shapes remain, createPair's modulo repeats them.
        colors = ArrayList(getRandomsInArray(level.shapes, colors.toTypedArray()))

        for (i in 0 until level.shapes) {
            result.add(createPair(shapeTypes, sizes, colors, i))
        }

        for (i in 0 until level.rotated) {
            result[i].shape.rotation = Randomizer.oneOf(arrayOf(
                    MathUtils.random(25f, 75f),
                    MathUtils.random(-75f, -25f)
            ))
        }

        // E.g. 5 shapes with 3 frameColors gives pairs 0 and 1 white frames.
        val noFramesColorCount = level.shapes - level.frameColors
        for (i in 0 until noFramesColorCount) {
            result[i].frame.paint = Paint(ShapeColor.white)
        }

        // E.g. 4 shapes and 3 frames marks only pair 0 as frameless.
        if (level.shapes > level.frames) {
            result.first().noFrame = true

            val count = level.shapes - level.frames
            for (i in 0 until count) {
                result[i].noFrame = true
            }
        }

        return result
    }

    /**
     * Each pick retries until it is new, so the result never repeats a value and holds at most
     * values.size items.
     */
    private fun <T> getRandomsInArray(qty: Int, values: Array<T>): List<T> {
        val result = ArrayList<T>()
        val min = (if (qty < values.size) qty else values.size)
        for (i in 0 until min) {
            var v: T
            do {
                v = Randomizer.oneOf(values)
            } while (result.contains(v))
            result.add(v)
        }
        return result
    }

    private fun createPair(shapeTypes: List<Type>, sizes: List<Size>, colors: List<ShapeColor>, i: Int): ShapePair {
        // Indexes wrap, so shorter type, size or colour lists are reused cyclically.
        val shapeType = shapeTypes[i % shapeTypes.size]
        val size = sizes[i % sizes.size]
        val color = colors[i % colors.size]
        val frame = Shape(shapeType, Paint(color), size, 0f, Role.FRAME)
        val shape = Shape(shapeType, Paint(color), size, 0f, Role.SHAPE)
        return ShapePair(frame, shape)
    }

}
