/*
 * Builds tinted libGDX sprites for shapes, their borders, masks and shadows, and places a level's
 * pairs on screen. Sprites are sized as a fraction of screen height and keep their texture's
 * aspect ratio. locateSprites places each pair's frame first and then each shape, at random picks
 * from the given best points, and starts over after any collision. After too many steps it hands
 * over to locateSpritesSaved, which reuses stored or built-in coordinate stages. In the sprite
 * map, first is the frame, second the shape, third the shadow and fourth the mask, and both
 * placement methods clear the pair list and sprite map once the holders are filled.
 */
package com.zalvatra.shapes.generate

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.zalvatra.shapes.assets.Border
import com.zalvatra.shapes.assets.ShapeColor
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.level.Level
import com.zalvatra.shapes.level.Stage
import com.zalvatra.shapes.level.StagesHandler
import com.zalvatra.shapes.struct.PairHolder
import com.zalvatra.shapes.struct.Quadro
import com.zalvatra.shapes.struct.Shape
import com.zalvatra.shapes.struct.ShapePair
import com.zalvatra.shapes.utils.PositionUtils
import com.zalvatra.shapes.utils.Randomizer
import com.zalvatra.shapes.utils.StorageUtils
import kotlin.math.min

object SpriteFactory {

    private const val LOG = "SpriteFactory"
    /**
     * Transparency given to mask sprites in getMaskSprite, while shape and border sprites are
     * fully opaque.
     */
    private const val ALPHA = 0.4f

    /**
     * Cap on how many rounds locateSpritesSaved spends on stored stages before it uses a built-in
     * one.
     */
    private const val maxAttemptsForSaved = 10
    /**
     * Shared cap: total steps in locateSprites, and random tries per sprite in canFindPosition.
     */
    private const val maxAttempts = 1000

    fun getShapeSprite(shape: Shape): Sprite {
        shape.type.figure.load()
        return getMaskedSprite(shape.type.figure(), shape.paint.pattern, getShapeHeight(shape)).apply {
            rotation = shape.rotation
            setAlpha(1f)
        }
    }

    fun getBorderSprite(frame: Shape): Sprite {
        val type = frame.type.name.lowercase()
        val size = frame.size.name.lowercase()
        // The Border constant name is built from the lowercased type and size names, so type
        // CIRCLE and size BIG give circle_big; valueOf throws IllegalArgumentException when no
        // such constant exists.
        val border = Border.valueOf("${type}_$size")
        border.load()
        return getMaskedSprite(border(), frame.paint.pattern, getShapeHeight(frame)).apply {
            rotation = frame.rotation
            setAlpha(1f)
        }
    }

    fun getMaskSprite(frame: Shape): Sprite {
        frame.type.figure.load()
        return getMaskedSprite(frame.type.figure(), ShapeColor.white, getShapeHeight(frame)).apply {
            rotation = frame.rotation
            setAlpha(ALPHA)
        }
    }

    fun getShadowSprite(frame: Shape): Sprite {
        frame.type.shadow.load()
        val shadow = frame.type.shadow()

        val height = getShapeHeight(frame)
        val width = height / shadow.height * shadow.width

        return Sprite(shadow).apply {
            // Width keeps the shadow texture's aspect ratio, and extra grows both sides by 20% of
            // the smaller one: height 200 on a 100x50 texture gives width 400, extra 40 and a size
            // of 440x240.
            val extra = min(width, height) * 0.2f
            setSize(width + extra, height + extra)
        }
    }

    private fun getShapeHeight(shape: Shape): Float {
        return shape.type.sizes[shape.size].let {
            // sizes maps the shape's size to a fraction of screen height, so 0.15 on a 1080 px
            // screen gives 162 px; a missing entry falls back to 0.2.
            if (it != null) Screen.heightPx * it else Screen.heightPx * 0.2f
        }
    }

    private fun getMaskedSprite(mask: Texture, pattern: ShapeColor, height: Float): Sprite {
        // Width follows the texture's aspect ratio: height 162 on a 256x128 texture gives 324.
        val width = height / mask.height * mask.width
        return Sprite(mask).apply {
            setSize(width, height)
            // The tint comes from the pattern's color code; getMaskSprite passes white, so the
            // figure keeps its texture colors.
            color = Color(pattern.code)
        }
    }

    fun locateSprites(
        generatedPairs: MutableList<ShapePair>,
        generatedSprites: MutableMap<Int, Quadro<Sprite, Sprite, Sprite, Sprite>>,
        holders: MutableMap<Int, PairHolder>,
        bestPoints: List<Vector2>,
        level: Level,
        backName: String,
        previous: List<Shape>
    ): Boolean {
        Gdx.app.log(LOG, "start generation")
        val started = System.currentTimeMillis()
        var attempt = 0
        // Holders are rebuilt from scratch, and any failed placement clears them again, so sprites
        // placed earlier stop counting as obstacles.
        holders.clear()
        var current = 0
        // current runs over 2 * size steps. Below size it places the frame of pair current, and
        // above that the shape of pair current - size. attempt counts every step across restarts,
        // successful or not, so 4 pairs need at least 8 attempts.
        do {
            if (++attempt > maxAttempts) {
                Gdx.app.log(LOG, "generation FAILED, using saved, time ${(System.currentTimeMillis() - started)}")
                return locateSpritesSaved(generatedPairs, generatedSprites, holders, level, backName, previous)
            }
            // first pass places frames, second pass places shapes
            if (current < generatedPairs.size) {
                val pair = generatedPairs[current]
                val id = pair.id
                // The holder is created in the frame pass even for frameless pairs, so the shape
                // pass can set fields on it.
                holders[id] = PairHolder(pair)
                if (!pair.noFrame) {
                    val frame = generatedSprites[id]?.first
                    if (frame != null) {
                        if (canFindPosition(frame, Screen.frameBounds, 1.15f, holders, bestPoints)) {
                            holders[id]?.frameSprite = frame
                            // The mask sprite goes with the frame, not with the shape.
                            generatedSprites[id]?.fourth?.let { holders[id]?.maskSprite = it }
                        } else {
                            holders.clear()
                            current = 0
                            continue
                        }
                    }
                }
            } else {
                val pair = generatedPairs[current - generatedPairs.size]
                val id = pair.id
                val image = generatedSprites[id]?.second
                if (image != null) {
                    if (canFindPosition(image, Screen.shapeBounds, 1.15f, holders, bestPoints)) {
                        holders[id]?.shapeSprite = image
                        // position records the shape's lower-left corner after canFindPosition has
                        // centered it.
                        holders[id]?.position?.set(image.x, image.y)
                        holders[id]?.shadow = generatedSprites[id]?.third
                    } else {
                        holders.clear()
                        current = 0
                        continue
                    }
                }
            }
            current++
        } while (current < 2 * generatedPairs.size)
        // Inputs are cleared only after a full placement, and the stage built from the holders is
        // stored through StorageUtils.
        generatedSprites.clear()
        generatedPairs.clear()
        Gdx.app.log(LOG, "generation SUCCESS, time ${(System.currentTimeMillis() - started)}, attempts $attempt")
        StorageUtils.saveStage(StagesHandler.getStage(holders))
        return true
    }

    private fun locateSpritesSaved(
        generatedPairs: MutableList<ShapePair>,
        generatedSprites: MutableMap<Int, Quadro<Sprite, Sprite, Sprite, Sprite>>,
        holders: MutableMap<Int, PairHolder>,
        level: Level,
        backName: String,
        previous: List<Shape>
    ): Boolean {
        val started = System.currentTimeMillis()
        var attempt = 0
        Gdx.app.log(LOG, "start locating saved")
        holders.clear()

        var count = 0
        // count is the number of sprites to place, one for a frameless pair and two otherwise.
        // Three pairs with one frameless give 5, so the stage needs 10 coordinates.
        generatedPairs.forEach { pair -> if (pair.noFrame) count++ else count += 2 }

        var cfx = 1f
        var cfy = 1f
        do {
            // Stored stages are used during the first maxAttemptsForSaved rounds. Otherwise a
            // built-in stage keyed by count is scaled from a 1920-wide base and a 1440- or
            // 1080-high base.
            val stage: Stage? = if (attempt < maxAttemptsForSaved && StorageUtils.haveStage(count)) {
                StorageUtils.getStage(count)
            } else {
                cfx = Screen.widthPx / 1920f
                val fallback = if (Screen.isSquare) {
                    cfy = Screen.heightPx / 1440
                    StagesHandler.square[count]
                } else {
                    Gdx.app.log(LOG, "saved FAILED, using default, time ${(System.currentTimeMillis() - started)}")
                    cfy = Screen.heightPx / 1080
                    StagesHandler.long[count]
                }
                // Pushing attempt to 11 ends the loop after this round, since the increment below
                // makes it 12, which fails the check against maxAttemptsForSaved + 1.
                attempt = maxAttemptsForSaved + 1
                fallback
            }

            if (stage != null) {
                // coordinates are stored as x, y pairs and consumed from the end
                var num = count
                // num counts down from count, and each sprite reads x at 2*num-2 and y at 2*num-1.
                // With count 5, the first pair's frame reads indices 8 and 9 and its shape reads 6
                // and 7.
                generatedPairs.forEach { pair ->

                    holders[pair.id] = PairHolder(pair)
                    if (!pair.noFrame) {
                        val y = stage.coordinates[2 * num - 1] * cfy
                        val x = stage.coordinates[2 * num - 2] * cfx

                        generatedSprites[pair.id]?.first?.setCenter(x, y)
                        num--
                    }

                    val y = stage.coordinates[2 * num - 1] * cfy
                    val x = stage.coordinates[2 * num - 2] * cfx
                    generatedSprites[pair.id]?.second?.setCenter(x, y)
                    num--

                    generatedSprites[pair.id]?.let {
                        holders[pair.id]?.frameSprite = it.first
                        holders[pair.id]?.shapeSprite = it.second
                        holders[pair.id]?.shadow = it.third
                        holders[pair.id]?.maskSprite = it.fourth
                        holders[pair.id]?.position?.set(it.second.x, it.second.y)
                    }
                }
            }
            attempt++
        } while (PositionUtils.hasInterceptions(generatedSprites) && attempt < maxAttemptsForSaved + 1)
        generatedSprites.clear()
        generatedPairs.clear()
        Gdx.app.log(LOG, "saved SUCCESS, time ${(System.currentTimeMillis() - started)}, attempts $attempt")
        return true
    }

    private fun canFindPosition(
        sprite: Sprite,
        bounds: Rectangle,
        cfx: Float,
        holders: MutableMap<Int, PairHolder>,
        bestPoints: List<Vector2>
    ): Boolean {
        var num = 0
        do {
            // Gives up after maxAttempts random picks, which makes locateSprites restart from the
            // first frame.
            if (++num > maxAttempts) {
                return false
            }
            val point = Randomizer.oneOf(bestPoints)
            // The center is offset from the picked point by 5% of screen width and height, so it
            // moves 96 px right on a 1920 px wide screen; cfx is passed unchanged to the overlap
            // test.
            sprite.setCenter(point.x + Screen.widthPx * 0.05f, point.y + Screen.heightPx * 0.05f)
        } while (PositionUtils.hasInterception(sprite, bounds, cfx, holders))
        return true
    }

    private fun recreatePairs(
        level: Level,
        generatedPairs: MutableList<ShapePair>,
        backName: String,
        previous: List<Shape>
    ): List<ShapePair> {
        // generatedPairs is refilled in place from LevelFactory and returned, with border, shape
        // and shadow sprites built for each pair.
        generatedPairs.clear()
        val map = LinkedHashMap<Int, Triple<Sprite, Sprite, Sprite>>()
        generatedPairs.addAll(
            LevelFactory.levelToPairs(
                level,
                backName,
                previous
            )
                .also { pairs ->
                    pairs.forEach {
                        map[it.id] = Triple(
                            getBorderSprite(it.frame),
                            getShapeSprite(it.shape),
                            getShadowSprite(it.shape)
                        )
                    }
                }
        )
        return generatedPairs
    }
}
