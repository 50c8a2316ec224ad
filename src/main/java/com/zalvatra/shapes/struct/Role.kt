/*
 * Tags a Shape as either the frame or the shape of a pair.
 */
package com.zalvatra.shapes.struct

enum class Role {
    FRAME, SHAPE
}
