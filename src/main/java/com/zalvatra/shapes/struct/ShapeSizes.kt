/*
 * Per-shape tables giving a float for each Size grade; Type attaches one table to each shape kind,
 * and in every table the value falls from L to M to S.
 */
package com.zalvatra.shapes.struct

object ShapeSizes {
    /**
     * Collision scaling divides the L entry by the current one, so a small square gets 0.27 /
     * 0.138 ≈ 1.96 before the extra factor is applied.
     */
    val square = mapOf(
        Size.L to 0.27f,
        Size.M to 0.215f,
        Size.S to 0.138f
    )

    val circle = mapOf(
        Size.L to 0.305f,
        Size.M to 0.243f,
        Size.S to 0.157f
    )

    val triangle = mapOf(
        Size.L to 0.296f,
        Size.M to 0.236f,
        Size.S to 0.151f
    )

    val star = mapOf(
        Size.L to 0.347f,
        Size.M to 0.276f,
        Size.S to 0.177f
    )

    val heart = mapOf(
        Size.L to 0.286f,
        Size.M to 0.229f,
        Size.S to 0.150f
    )

    val diamond = mapOf(
        Size.L to 0.424f,
        Size.M to 0.338f,
        Size.S to 0.216f
    )

    val rectangle = mapOf(
        Size.L to 0.205f,
        Size.M to 0.162f,
        Size.S to 0.105f
    )

    val ellipse = mapOf(
        Size.L to 0.407f,
        Size.M to 0.324f,
        Size.S to 0.208f
    )
}
