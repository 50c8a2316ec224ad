package com.zalvatra.shapes.level

/**
 * Declared read-only, though the default instance is a mutable map.
 */
data class Stages(
    val levels: Map<Int, List<Stage>> = mutableMapOf()
)
