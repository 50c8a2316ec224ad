/*
 * Names texture atlases by entry and manages them through a shared AssetManager: load queues one
 * atlas and blocks until it finishes, invoke returns the loaded TextureAtlas, and unload releases
 * it. Loads skip paths that are already loaded, so calling load twice queues the file once. After
 * the first two, entries follow a size_shape_suffix pattern.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.zalvatra.shapes.utils.World

enum class Atlas {
    faces,
    borders,
    small_circle_c, small_circle_w, small_diamond_c, small_diamond_w, small_ellipse_c, small_ellipse_w,
    small_heart_c, small_heart_w, small_rectangle_c, small_rectangle_w, small_square_c, small_square_w,
    small_star_c, small_star_w, small_triangle_c, small_triangle_w,
    medium_circle_c, medium_circle_w, medium_diamond_c, medium_diamond_w, medium_ellipse_c, medium_ellipse_w,
    medium_heart_c, medium_heart_w, medium_rectangle_c, medium_rectangle_w, medium_square_c, medium_square_w,
    medium_star_c, medium_star_w, medium_triangle_c, medium_triangle_w,
    large_circle_c, large_circle_w, large_diamond_c, large_diamond_w, large_ellipse_c, large_ellipse_w,
    large_heart_c, large_heart_w, large_rectangle_c, large_rectangle_w, large_square_c, large_square_w,
    large_star_c, large_star_w, large_triangle_c, large_triangle_w;

    /**
     * Resolved under World.assetsPath, e.g. medium_heart_w becomes World.assetsPath +
     * atlas/medium_heart_w.atlas.
     */
    val path: String = World.assetsPath + "atlas/$name.atlas"

    private fun preload() = manager.load(path, TextureAtlas::class.java)

    fun load() {
        if (!manager.isLoaded(path)) {
            preload()
            manager.finishLoadingAsset<TextureAtlas>(path)
        }
    }

    fun unload() {
        // Guarded by isLoaded, so unloading an atlas that was never loaded, or was already
        // unloaded, does nothing.
        if (manager.isLoaded(path)) {
            manager.unload(path)
        }
    }

    /**
     * Throws from AssetManager.get unless load has completed for this path.
     */
    operator fun invoke(): TextureAtlas = manager[path, TextureAtlas::class.java]

    companion object {
        /**
         * Must be assigned before any load, unload or invoke.
         */
        lateinit var manager: AssetManager
        val param: TextureLoader.TextureParameter = TextureLoader.TextureParameter()

        init {
            param.magFilter = Texture.TextureFilter.Linear
            param.minFilter = Texture.TextureFilter.Linear
        }
    }
}
