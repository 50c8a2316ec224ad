/*
 * Bundles, for each shape kind, its figure, border and shadow assets, a FaceRect, its ShapeSizes
 * table and a float h, so code holding a Type reaches all of them through one value. Collision
 * checks read sizes by the shape's Size and by Size.L, and every table holds all three Size keys,
 * so those lookups find a value.
 */
package com.zalvatra.shapes.struct

import com.zalvatra.shapes.assets.Border
import com.zalvatra.shapes.assets.Figure
import com.zalvatra.shapes.assets.Shadow

enum class Type(val figure: Figure, val border: Border, val shadow: Shadow, val face: FaceRect, val sizes: Map<Size, Float>, val h: Float) {
    Circle(Figure.circle, Border.circle, Shadow.circle, FaceRect.CIRCLE, ShapeSizes.circle, 220f),
    Square(Figure.square, Border.square, Shadow.square, FaceRect.SQUARE, ShapeSizes.square, 195f),
    Triangle(Figure.triangle, Border.triangle, Shadow.triangle, FaceRect.TRIANGLE, ShapeSizes.triangle, 213f),
    Ellipse(Figure.ellipse, Border.ellipse, Shadow.ellipse, FaceRect.ELLIPSE, ShapeSizes.ellipse, 293f),
    Heart(Figure.heart, Border.heart, Shadow.heart, FaceRect.HEART, ShapeSizes.heart, 206f),
    Star(Figure.star, Border.star, Shadow.star, FaceRect.STAR, ShapeSizes.star, 250f),
    Diamond(Figure.diamond, Border.diamond, Shadow.diamond, FaceRect.DIAMOND, ShapeSizes.diamond, 305f),
    Rectangle(Figure.rectangle, Border.rectangle, Shadow.rectangle, FaceRect.RECTANGLE, ShapeSizes.rectangle, 148f)
}
