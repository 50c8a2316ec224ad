/*
 * Lists shadow textures for the eight shape names that Figure also uses, loading each one
 * synchronously through a shared AssetManager with linear filtering; invoke returns the texture
 * once load has run.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.zalvatra.shapes.utils.World

enum class Shadow {
    circle,
    diamond,
    ellipse,
    heart,
    rectangle,
    square,
    star,
    triangle;

    val path: String = World.assetsPath + "shadow/$name.png"

    private fun preload() = manager.load(path, Texture::class.java, param)

    fun load() {
        if (!manager.isLoaded(path)) {
            preload()
            manager.finishLoadingAsset<Texture>(path)
        }
    }

    operator fun invoke(): Texture = manager[path, Texture::class.java]

    companion object {
        /**
         * Must be assigned before load or invoke; reading an unassigned lateinit property throws
         * UninitializedPropertyAccessException.
         */
        lateinit var manager: AssetManager
        val param: TextureLoader.TextureParameter = TextureLoader.TextureParameter()

        init {
            param.magFilter = Texture.TextureFilter.Linear
            param.minFilter = Texture.TextureFilter.Linear
        }
    }
}
