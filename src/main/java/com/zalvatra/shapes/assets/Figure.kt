/*
 * Lists the eight plain shape textures and loads each one once, synchronously, through a shared
 * AssetManager with linear filtering; invoke fetches the loaded texture and fails if load has not
 * run first.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.zalvatra.shapes.utils.World

enum class Figure {
    circle,
    diamond,
    ellipse,
    heart,
    rectangle,
    square,
    star,
    triangle;

    /**
     * E.g. star resolves to World.assetsPath + shapes/star.png; Shadow uses the same eight names
     * under shadow/.
     */
    val path: String = World.assetsPath + "shapes/$name.png"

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
