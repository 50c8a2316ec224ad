/*
 * Lists border textures, each base shape plus _s, _m and _l variants, and loads them through a
 * shared AssetManager with linear filtering; invoke returns a texture only after load has finished
 * for that entry.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.zalvatra.shapes.utils.World

enum class Border {
    circle, circle_s, circle_m, circle_l, diamond, diamond_s, diamond_m, diamond_l,
    ellipse, ellipse_s, ellipse_m, ellipse_l, heart, heart_s, heart_m, heart_l,
    rectangle, rectangle_s, rectangle_m, rectangle_l, square, square_s, square_m, square_l,
    star, star_s, star_m, star_l, triangle, triangle_s, triangle_m, triangle_l;

    val path: String = World.assetsPath + "border/$name.png"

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
        /**
         * One parameter object shared by every Border load; AssetManager reads it when a texture
         * is first loaded, so later edits do not affect textures already loaded.
         */
        val param: TextureLoader.TextureParameter = TextureLoader.TextureParameter()

        init {
            param.magFilter = Texture.TextureFilter.Linear
            param.minFilter = Texture.TextureFilter.Linear
        }
    }
}
