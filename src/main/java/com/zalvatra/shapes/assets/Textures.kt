/*
 * Each constant names a PNG under World.assetsPath's texture folder, loaded synchronously through
 * the shared manager with linear filtering. Assign manager before calling load, and call load
 * before invoke.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.zalvatra.shapes.utils.World

enum class Textures {
    z_pupil;

    val path: String = World.assetsPath + "texture/" + name + ".png"

    private fun preload() {
        manager.load(path, Texture::class.java, param)
    }

    fun load() {
        if (!manager.isLoaded(path)) {
            preload()
            manager.finishLoadingAsset<Texture>(path)
        }
    }

    operator fun invoke(): Texture {
        // AssetManager.get throws when the asset has not finished loading, so load must run first.
        return manager.get(path, Texture::class.java)
    }

    companion object {
        lateinit var manager: AssetManager

        val param: TextureLoader.TextureParameter = TextureLoader.TextureParameter().apply {
            magFilter = Texture.TextureFilter.Linear
            minFilter = Texture.TextureFilter.Linear
        }
    }

}
