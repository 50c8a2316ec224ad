/*
 * Defines six eye variants that share the same centre and radius values and differ only in number,
 * which is always ordinal plus one.
 */
package com.zalvatra.shapes.struct

enum class Eye(
    val number: Int,
    val leftCenter: Float,
    val rightCenter: Float,
    val leftRadius: Float,
    val rightRadius: Float
) {
    ONE(1, -0.25f, 0.25f, 0.4f, 0.5f),
    TWO(2, -0.25f, 0.25f, 0.4f, 0.5f),
    THREE(3, -0.25f, 0.25f, 0.4f, 0.5f),
    FOUR(4, -0.25f, 0.25f, 0.4f, 0.5f),
    FIVE(5, -0.25f, 0.25f, 0.4f, 0.5f),
    SIX(6, -0.25f, 0.25f, 0.4f, 0.5f)
}
