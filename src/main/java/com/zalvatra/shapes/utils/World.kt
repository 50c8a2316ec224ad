/*
 * Global paths, volume and a music flag, plus the game that init sets.
 */
package com.zalvatra.shapes.utils

import com.zalvatra.shapes.ShapesGame

object World {
    private var game: ShapesGame? = null

    var assetsPath: String = ""
    val sndPath = "gdx/shapes/snd/"
    val picturePath = "gdx/shapes/"
    var playMusic: Boolean = true
        set(value) {
            field = value
            if (!value) game?.stopMusic()
            else game?.playMusic()
                
        }
    val volume: Float = 1f

    fun init(game: ShapesGame)
    {
        World.game = game
    }
}
