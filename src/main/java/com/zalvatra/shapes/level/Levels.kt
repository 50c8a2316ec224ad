/*
 * Builds level sequences by repeating each Level from fixed tiers, and each getter returns a fresh
 * list on every access.
 */
package com.zalvatra.shapes.level

import com.zalvatra.shapes.level.Level.*

object Levels {
    // The loops run over 0..TIMES inclusive, so each level appears 10 times in a row: free has 20
    // items, fromFirst (2+4+6)*10 = 120, fromSecond 100 and fromThird 60.
    private const val TIMES = 9
    val first = listOf(ONE_SHAPE, ONE_SHAPE_ROTATED)
    val second = listOf(TWO_SHAPES, TWO_COLORS, TWO_SHAPES_ROTATED, TWO_SHAPES_ONE_FRAME)
    val third = listOf(
        THREE_SHAPES, THREE_SHAPES_ROTATED, THREE_SIZES, THREE_SHAPES_TWO_FRAMES,
        THREE_SHAPES_TWO_COLORS, THREE_SHAPES_ANY
    )

    val free: List<Level> get() = arrayListOf<Level>().apply {
        first.forEach { level -> for (i in 0..TIMES) add(level) }
    }
    val fromFirst: List<Level> get() = arrayListOf<Level>().apply {
        first.forEach { level -> for (i in 0..TIMES) add(level) }
        second.forEach { level -> for (i in 0..TIMES) add(level) }
        third.forEach { level -> for (i in 0..TIMES) add(level) }
    }
    val fromSecond: List<Level> get() = arrayListOf<Level>().apply {
        second.forEach { level -> for (i in 0..TIMES) add(level) }
        third.forEach { level -> for (i in 0..TIMES) add(level) }
    }
    val fromThird: List<Level> get() = arrayListOf<Level>().apply {
        third.forEach { level -> for (i in 0..TIMES) add(level) }
    }
}
