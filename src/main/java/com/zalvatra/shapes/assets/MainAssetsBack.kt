/*
 * Two jpg textures under texture/main, loaded synchronously through a shared AssetManager with
 * linear filtering and fetched by invoking the entry once loaded.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.zalvatra.shapes.utils.World

enum class MainAssetsBack {
    background,
    background_1080;

    /**
     * background_1080 maps to World.assetsPath + texture/main/background_1080.jpg; the extension
     * differs from MainAssets, which reads png files from the same folder.
     */
    val path: String = World.assetsPath + "texture/main/$name.jpg"

    private fun preload() = manager.load(path, Texture::class.java, param)

    fun load() {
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
