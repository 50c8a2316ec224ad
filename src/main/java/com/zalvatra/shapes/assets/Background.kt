/*
 * Lists full-screen background images and creates each one as a standalone Texture straight from
 * an absolute file path, without the AssetManager used by the other asset enums. Each load call
 * builds a new Texture, so the caller owns it and must dispose it.
 */
package com.zalvatra.shapes.assets

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.zalvatra.shapes.utils.World

enum class Background {
    blue_one, blue_two, blue_three, blue_four, blue_five, blue_six, blue_seven, blue_eight, blue_nine,
    blue_ten, blue_eleven, blue_twelve, blue_thirteen,
    green_one, green_two, green_three, green_four, green_five, green_six, green_seven, green_eight, green_nine,
    green_ten, green_eleven, green_twelve, green_thirteen,
    orange_one, orange_two, orange_three, orange_four, orange_five, orange_six, orange_seven, orange_eight, orange_nine,
    orange_ten, orange_eleven, orange_twelve, orange_thirteen,
    pink_one, pink_two, pink_three, pink_four, pink_five, pink_six, pink_seven, pink_eight, pink_nine,
    pink_ten, pink_eleven, pink_twelve, pink_thirteen,
    violet_one, violet_two, violet_three, violet_four, violet_five, violet_six, violet_seven, violet_eight, violet_nine,
    violet_ten, violet_eleven, violet_twelve, violet_thirteen,
    yellow_one, yellow_three, yellow_four, yellow_five, yellow_six, yellow_seven, yellow_eight, yellow_nine,
    yellow_ten, yellow_eleven, yellow_twelve, yellow_thirteen;

    /**
     * For example, green_five maps to World.assetsPath + texture/green_five.jpg;
     * Gdx.files.absolute treats that string as an absolute path.
     */
    val path: String = World.assetsPath + "texture/$name.jpg"

    fun load(): Texture {
        val texture = Texture(Gdx.files.absolute(path))
        // Linear filtering for both minification and magnification smooths scaled drawing without
        // needing mipmaps.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        return texture
    }
}
