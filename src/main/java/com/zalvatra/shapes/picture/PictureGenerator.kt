/*
 * Builds a picture-puzzle Level from asset files. createLevel reads a per-resolution JSON layout
 * into Level.Pair entries, then maps each pair's design coordinates onto the screen. For each pair
 * it then calls createSprite for the frame, shape, shadow and mask sprites and createAnimation to
 * load keyframes from an XML motion file. Positions are scaled and centered from a 1920-wide
 * design, and the Y axis and rotation direction are flipped. The conversion has to run before the
 * sprites are made, because createSprite reads the converted location.
 */
package com.zalvatra.shapes.picture

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.XmlReader
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.utils.PositionUtils
import com.zalvatra.shapes.utils.World
import java.io.IOException

object PictureGenerator {

    /**
     * These names are both texture file names and selectors for which Pair sprite field
     * createSprite fills; MASK has no texture of its own.
     */
    private const val FRAME = "frame"
    private const val SHAPE = "shape"
    private const val SHADOW = "shadow"
    private const val MASK = "mask"
    /**
     * Alpha given to each mask sprite after it is created.
     */
    private const val ALPHA = 0.4f

    fun createLevel(name: String): Level {
        val level = Level()
        // Square screens use a 1440-tall design and others 1080; the value also picks the JSON
        // file, such as name_1080.json.
        val targetHeight = if (Screen.isSquare) 1440f else 1080f
        val json = JsonReader().parse(Gdx.files.absolute("${World.assetsPath}picture/$name/${name}_${targetHeight.toInt()}.json"))
        val recipes = mutableListOf<String>()
        json.forEach { value ->
            value?.run {
                // A top-level entry named background holds the background string; every other
                // entry is a group whose children each become one Pair named after the group.
                if (value.name() == "background") {
                    level.background = this.asString()
                } else {
                    recipes.add(value.name())
                    this.forEach { v ->
                        v?.run {
                            val id = get("id").asInt()
                            val width = get("width").asFloat()
                            val height = get("height").asFloat()
                            val color = get("color").asString()
                            val frameCX = get("frame").get("centerX").asFloat()
                            val frameCY = get("frame").get("centerY").asFloat()
                            val frameRotation = get("frame").get("rotation").asFloat()
                            val shapeCX = get("shape").get("centerX").asFloat()
                            val shapeCY = get("shape").get("centerY").asFloat()
                            val shapeRotation = get("shape").get("rotation").asFloat()
                            // mask is optional and becomes an empty string when the key is absent.
                            val mask = if (get("mask") != null) get("mask").asString() else ""
                            level.pairs.add(
                                Level.Pair(
                                    name = value.name(),
                                    id = id,
                                    width = width,
                                    height = height,
                                    color = color,
                                    mask = mask,
                                    frame = Level.Location(
                                        frameCX,
                                        frameCY,
                                        rotation = PositionUtils.normalAbsoluteAngleDegrees(frameRotation)
                                    ),
                                    shape = Level.Location(
                                        shapeCX,
                                        shapeCY,
                                        rotation = PositionUtils.normalAbsoluteAngleDegrees(shapeRotation)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
        level.pairs.forEach { pair ->
            // Fit the 1920-wide design into the screen, centered, with the Y axis flipped
            val scale = minOf(Screen.widthPx / 1920f, Screen.heightPx / targetHeight)
            // Example: a 2400x1080 non-square screen gives scale min(1.25, 1) = 1, paddingX 240
            // and paddingY 0, so a design point (100, 200) lands at (340, 880).
            val paddingX = (Screen.widthPx - 1920f * scale) / 2
            val paddingY = (Screen.heightPx - targetHeight * scale) / 2
            pair.frame.centerX = pair.frame.centerX * scale + paddingX
            pair.frame.centerY = (targetHeight - pair.frame.centerY) * scale + paddingY
            // Flipping Y reverses the turning direction, so the angle is mirrored as 360 minus it
            // and normalized again.
            pair.frame.rotation = PositionUtils.normalAbsoluteAngleDegrees(360f - pair.frame.rotation)
            createSprite(scale, pair, pair.frame, FRAME, name, 0f, pair.color)
            pair.shape.centerX = pair.shape.centerX * scale + paddingX
            pair.shape.centerY = (targetHeight - pair.shape.centerY) * scale + paddingY
            pair.shape.rotation = PositionUtils.normalAbsoluteAngleDegrees(360f - pair.shape.rotation)
            createSprite(scale, pair, pair.shape, SHAPE, name, 0f, pair.color)
            createAnimation(name, pair, scale)
            // The shadow reuses the shape location but grows by heightPx/75 on each side through
            // the border argument.
            createSprite(scale, pair, pair.shape, SHADOW, name, Screen.heightPx / 75f, pair.color)
            // The mask sits on the frame location at 99 percent of the size, drawn in white from
            // the shape texture.
            createSprite(0.99f * scale, pair, pair.frame, MASK, name, 0f, "ffffff")
            pair.maskSprite.setAlpha(ALPHA)
        }
        return level
    }

    /**
     * Loads keyframes for one pair from motion/<group>_frame<id>.xml into pair.animations, keyed
     * by each Keyframe's index attribute. Offsets are multiplied by scale, and y and rotation are
     * negated to match the flipped screen axes.
     */
    private fun createAnimation(name: String, pair: Level.Pair, scale: Float) {
        try {
            val xmlReader = XmlReader()
            val xmlReaderElement = xmlReader.parse(Gdx.files.absolute("${World.assetsPath}picture/$name/motion/${pair.name}_frame${pair.id}.xml"))
            for (i in 0 until xmlReaderElement.childCount) {
                val xmlReaderChild = xmlReaderElement.getChild(i)
                if (xmlReaderChild.name == "Keyframe") {
                    val index = xmlReaderChild.getInt("index", 0)
                    val animation = if (index == 0) {
                        Level.Animation(
                            x = xmlReaderChild.getFloat("x", 0f) * scale,
                            y = -xmlReaderChild.getFloat("y", 0f) * scale,
                            rotation = -xmlReaderChild.getFloat("rotation", 0f),
                            scaleX = xmlReaderChild.getFloat("scaleX", 1f),
                            scaleY = xmlReaderChild.getFloat("scaleY", 1f),
                            alpha = xmlReaderChild.getFloat("alpha", 1f)
                        )
                    } else {
                        // A later keyframe inherits each missing attribute from keyframe index-1,
                        // so a keyframe must come after the one before it. Defaults are first
                        // turned back into file units: with scale 1.5 and a stored x of 15, the
                        // default is 10, which becomes 15 again.
                        var prevAnimation = pair.animations[index - 1]
                        if (prevAnimation == null) {
                            // With no earlier keyframe stored, Level.Animation's own defaults are
                            // used for everything except alpha.
                            prevAnimation = Level.Animation(alpha = xmlReaderChild.getFloat("alpha", 1f))
                        }
                        Level.Animation(
                            x = xmlReaderChild.getFloat("x", prevAnimation.x / scale) * scale,
                            y = -xmlReaderChild.getFloat("y", -prevAnimation.y / scale) * scale,
                            rotation = -xmlReaderChild.getFloat("rotation", -prevAnimation.rotation),
                            scaleX = xmlReaderChild.getFloat("scaleX", prevAnimation.scaleX),
                            scaleY = xmlReaderChild.getFloat("scaleY", prevAnimation.scaleY),
                            alpha = xmlReaderChild.getFloat("alpha", prevAnimation.alpha)
                        )
                    }
                    pair.animations[index] = animation
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the texture for one sprite kind of a pair and sizes the sprite to the pair's scaled
     * size plus border on each side. It rotates the sprite about its center, tints it with the hex
     * color and stores it in the matching Pair field.
     */
    private fun createSprite(
        scale: Float,
        pair: Level.Pair,
        location: Level.Location,
        type: String,
        name: String,
        border: Float,
        color: String
    ) {
        // The mask reuses the shape texture.
        val lType = if (type == MASK) SHAPE else type
        val texture = Texture(Gdx.files.absolute("${World.assetsPath}picture/$name/${pair.name}/$lType.png"))
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        val sprite = Sprite(texture).apply {
            setSize(pair.width * scale + border * 2, pair.height * scale + border * 2)
            // The origin is centered before rotation is set so the sprite turns around its center;
            // setCenter then puts that center at the converted location.
            setOriginCenter()
            rotation = location.rotation
            setCenter(location.centerX, location.centerY)
            this.color = Color.valueOf(color)
        }
        // Any type other than FRAME, SHAPE or MASK is stored as the shadow sprite.
        when (type) {
            FRAME -> pair.frameSprite = sprite
            SHAPE -> pair.shapeSprite = sprite
            MASK -> pair.maskSprite = sprite
            else -> pair.shadowSprite = sprite
        }
    }
}
