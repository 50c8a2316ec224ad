/*
 * Three size grades, used as the keys of every ShapeSizes table.
 */
package com.zalvatra.shapes.struct

enum class Size {
    L, M, S
}
