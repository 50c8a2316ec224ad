package com.zalvatra.shapes.struct

import com.badlogic.gdx.math.Vector2

/**
 * Describes one shape; the defaults give a Circle frame of Size.M, white, unrotated, with zero
 * bounds.
 */
data class Shape(
    val type: Type = Type.Circle,
    var paint: Paint = Paint(),
    var size: Size = Size.M,
    var rotation: Float = 0f,
    val role: Role = Role.FRAME,
    val bounds: Vector2 = Vector2(0f, 0f)
)
