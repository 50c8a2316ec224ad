/*
 * Maps each sound effect to an mp3 path and wraps a shared libGDX AssetManager, so a sound can be
 * loaded synchronously, fetched by calling the entry like a function, and unloaded. The
 * companion's manager must be assigned first, and load must come before invoke, because
 * AssetManager.get throws for an asset that is not loaded.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.audio.Sound

enum class ActionSnd {
    Match,
    Waking,
    Missing,
    Waking_voice_1,
    Waking_voice_2,
    laugh_1_voice,
    laugh_2_voice,
    laugh_3_voice,
    laugh_4_voice,
    switch_1, switch_2, switch_3,
    blue_circle, blue_diamond, blue_ellipse, blue_heart, blue_rectangle, blue_square, blue_star, blue_triangle,
    green_circle, green_diamond, green_ellipse, green_heart, green_rectangle, green_square, green_star, green_triangle,
    orange_circle, orange_diamond, orange_ellipse, orange_heart, orange_rectangle, orange_square, orange_star, orange_triangle,
    violet_circle, violet_diamond, violet_ellipse, violet_heart, violet_rectangle, violet_square, violet_star, violet_triangle,
    red_circle, red_diamond, red_ellipse, red_heart, red_rectangle, red_square, red_star, red_triangle,
    yellow_circle, yellow_diamond, yellow_ellipse, yellow_heart, yellow_rectangle, yellow_square, yellow_star, yellow_triangle;

    /**
     * Relative path built from the entry name, e.g. blue_star gives gdx/shapes/snd/blue_star.mp3;
     * unlike most of the other asset enums it has no World.assetsPath prefix.
     */
    val path: String = "gdx/shapes/snd/$name.mp3"

    private fun preload() = manager.load(path, Sound::class.java)

    fun load() {
        // The isLoaded guard stops repeat calls from queuing the same path again;
        // finishLoadingAsset blocks until only this sound is ready.
        if (!manager.isLoaded(path)) {
            preload()
            manager.finishLoadingAsset<Sound>(path)
        }
    }

    fun unload() {
        if (manager.isLoaded(path)) {
            manager.unload(path)
        }
    }

    fun generalSnds(): List<ActionSnd> {
        return listOf(
            Match,
            Waking,
            Missing,
            Waking_voice_1,
            Waking_voice_2,
            laugh_1_voice,
            laugh_2_voice,
            laugh_3_voice,
            laugh_4_voice,
        )
    }

    operator fun invoke(): Sound = manager[path, Sound::class.java]

    companion object {
        lateinit var manager: AssetManager
    }
}
