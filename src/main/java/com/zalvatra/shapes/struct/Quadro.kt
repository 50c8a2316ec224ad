package com.zalvatra.shapes.struct

/**
 * Four values kept together, like Pair and Triple. The screens keep a pair's sprites in it:
 * border, shape, shadow and mask.
 */
data class Quadro<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
)
