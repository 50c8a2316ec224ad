/*
 * Maps collision sounds to mp3 paths and loads each one synchronously through a shared
 * AssetManager, skipping paths already loaded; invoke then returns the Sound, which requires load
 * to have run.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.audio.Sound

enum class HitSnd {
    hit_B_voice,
    hit_S_voice,
    hit_M_voice,
    hit_2_voice,
    hit_shapes,
    hit_wall;

    val path: String = "gdx/shapes/snd/$name.mp3"

    private fun preload() = manager.load(path, Sound::class.java)

    fun load() {
        if (!manager.isLoaded(path)) {
            preload()
            manager.finishLoadingAsset<Sound>(path)
        }
    }

    operator fun invoke(): Sound = manager[path, Sound::class.java]

    companion object {
        lateinit var manager: AssetManager
    }
}
