/*
 * Wraps a single ShapeColor pattern, which defaults to white when omitted.
 */
package com.zalvatra.shapes.struct

import com.zalvatra.shapes.assets.ShapeColor

data class Paint(
    val pattern: ShapeColor = ShapeColor.white
)
