/*
 * Lists the png textures under texture/main and loads them one at a time through a shared
 * AssetManager, blocking until the requested texture is ready; invoke returns that texture
 * afterwards.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.zalvatra.shapes.utils.World

enum class MainAssets {
    inside1,
    inside2,
    inside3,
    inside4,
    inside5,
    icon1,
    icon2,
    icon3,
    icon4,
    icon5,
    icon_mask;

    val path: String = World.assetsPath + "texture/main/$name.png"

    private fun preload() = manager.load(path, Texture::class.java, param)

    fun load() {
        // Checking isLoaded first means repeated load calls neither queue the path again nor
        // block.
        if (!manager.isLoaded(path)) {
            preload()
            manager.finishLoadingAsset<Texture>(path)
        }
    }

    operator fun invoke(): Texture = manager[path, Texture::class.java]

    companion object {
        lateinit var manager: AssetManager
        val param: TextureLoader.TextureParameter = TextureLoader.TextureParameter()

        init {
            param.magFilter = Texture.TextureFilter.Linear
            param.minFilter = Texture.TextureFilter.Linear
        }
    }
}
