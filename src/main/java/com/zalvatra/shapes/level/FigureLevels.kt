/*
 * Defines fixed figure layouts as enum entries, each carrying an ordered list of ShapePair values
 * in which the first Shape has Role.FRAME and the second has Role.SHAPE. Both entries currently
 * hold three identical pairs of red, large Star shapes with 100x100 bounds, so picking either
 * entry yields the same data until the lists are edited. The lists are built once when the enum
 * initializes and are shared by every reader of an entry.
 */
package com.zalvatra.shapes.level

import com.badlogic.gdx.math.Vector2
import com.zalvatra.shapes.assets.ShapeColor
import com.zalvatra.shapes.struct.Paint
import com.zalvatra.shapes.struct.Role
import com.zalvatra.shapes.struct.Shape
import com.zalvatra.shapes.struct.ShapePair
import com.zalvatra.shapes.struct.Size
import com.zalvatra.shapes.struct.Type

/**
 * Because enum constants are singletons, any code that mutates a Shape or the Vector2 stored here
 * changes it for every later use of that entry, including after a level restarts.
 */
enum class FigureLevels(val shapes: List<ShapePair>) {

    /**
     * Three pairs, each with a FRAME shape listed before its SHAPE partner; add or remove pairs
     * here to change how many the figure has.
     */
    CAT(
        listOf(
            ShapePair(
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.FRAME,
                    bounds = Vector2(100f, 100f)
                ),
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.SHAPE,
                    bounds = Vector2(100f, 100f)
                )
            ),
            ShapePair(
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.FRAME,
                    bounds = Vector2(100f, 100f)
                ),
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.SHAPE,
                    bounds = Vector2(100f, 100f)
                )
            ),
            ShapePair(
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.FRAME,
                    bounds = Vector2(100f, 100f)
                ),
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.SHAPE,
                    bounds = Vector2(100f, 100f)
                )
            )
        )
    ),
    /**
     * Same structure and values as CAT: three FRAME and SHAPE pairs of red Star shapes at size L
     * with 100x100 bounds.
     */
    DOG(
        listOf(
            ShapePair(
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.FRAME,
                    bounds = Vector2(100f, 100f)
                ),
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.SHAPE,
                    bounds = Vector2(100f, 100f)
                )
            ),
            ShapePair(
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.FRAME,
                    bounds = Vector2(100f, 100f)
                ),
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.SHAPE,
                    bounds = Vector2(100f, 100f)
                )
            ),
            ShapePair(
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.FRAME,
                    bounds = Vector2(100f, 100f)
                ),
                Shape(
                    Type.Star,
                    Paint(ShapeColor.red),
                    Size.L,
                    0f,
                    role = Role.SHAPE,
                    bounds = Vector2(100f, 100f)
                )
            )
        )
    )
}
