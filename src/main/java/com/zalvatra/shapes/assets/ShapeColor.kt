/*
 * Pairs colour names with libGDX Colors built from RGBA8888 ints; the companion values() returns
 * five entries in its own order, without white.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.graphics.Color

enum class ShapeColor(val code: Color) {
    white(Color.WHITE),
    blue(Color(0x00BAFFFF)),
    /**
     * Hex literals above Int.MAX_VALUE are Long in Kotlin, hence toInt().
     */
    orange(Color(0xFFA600FF.toInt())),
    red(Color(0xFF3F0BFF.toInt())),
    violet(Color(0xCE00F3FF.toInt())),
    yellow(Color(0xFFF000FF.toInt()));

    companion object {
        fun values() = arrayOf(blue, yellow, orange, red, violet)
    }
}
