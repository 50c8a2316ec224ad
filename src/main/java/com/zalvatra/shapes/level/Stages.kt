/*
 * Groups Stage lists under Int keys in a mutable map that starts empty.
 */
package com.zalvatra.shapes.level

data class Stages(
    val levels: MutableMap<Int, MutableList<Stage>> = mutableMapOf()
)
