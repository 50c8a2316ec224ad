/*
 * Holds one level's data as plain data classes: a background plus a list of pairs, each with its
 * size, color, mask, two locations, four sprites, keyed animations and done and used flags.
 */
package com.zalvatra.shapes.picture

import com.badlogic.gdx.graphics.g2d.Sprite

data class Level (var background: String = "", val pairs: MutableList<Pair> = mutableListOf()) {

    /**
     * Only mask lacks a default, so every construction must pass it; each sprite defaults to a new
     * Sprite instance.
     */
    data class Pair(
        var name: String = "",
        val id: Int = 1,
        val width: Float = 1f,
        val height: Float = 1f,
        val color: String = "",
        var mask: String,
        val frame: Location = Location(),
        val shape: Location = Location(),
        var frameSprite: Sprite = Sprite(),
        var shapeSprite: Sprite = Sprite(),
        var shadowSprite: Sprite = Sprite(),
        var maskSprite: Sprite = Sprite(),
        val animations: MutableMap<Int, Animation> = mutableMapOf(),
        var done: Boolean = false,
        var used: Boolean = false
    ) {
        /**
         * True only when mask holds no characters.
         */
        fun showMask(): Boolean = mask.isEmpty()
    }

    data class Location(var centerX: Float = 1f, var centerY: Float = 1f, var rotation: Float = 1f)

    /**
     * Defaults give no offset or rotation, unit scale and full alpha.
     */
    data class Animation(val x: Float = 0f, val y: Float = 0f, val rotation: Float = 0f, val scaleX: Float = 1f, val scaleY: Float = 1f, val alpha: Float = 1f)

}
