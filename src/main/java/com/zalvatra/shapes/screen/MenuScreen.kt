/*
 * Shows a menu of five icons over a scaled background and sends taps on them to other screens.
 * show() loads the background, sizes the camera to the screen in pixels, makes this object the
 * gesture listener and builds the sprites from one of two layout maps, chosen by Screen.isSquare.
 * render() draws the background, then each icon with its overlay, and for non-premium users a
 * shared mask on every key above 1. tap() maps the touch into camera space and hit-tests the icon
 * bounds. It then either starts the premium purchase or pulses the overlay and switches screen,
 * while the end flag blocks other taps until the pulse finishes.
 */
package com.zalvatra.shapes.screen

import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenCallback
import aurelienribon.tweenengine.equations.Quad
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.zalvatra.shapes.ShapesGame
import com.zalvatra.shapes.assets.MainAssets
import com.zalvatra.shapes.assets.MainAssetsBack
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.tween.SpriteAccessor
import com.zalvatra.shapes.utils.KtxGestureDetector
import ktx.app.KtxScreen
import kotlin.math.max
import kotlin.math.min

class MenuScreen(private val game: ShapesGame) : KtxGestureDetector(), KtxScreen {

    private val touch: Vector3 = Vector3()
    private val point: Vector2 = Vector2()
    private val camera = OrthographicCamera()

    private lateinit var back: Sprite

    /**
     * Icon centres in a 1920x1080 design space. Each key also picks the assets named icon<k> and
     * inside<k> and decides which screen tap() opens.
     */
    private val coordinatesLong = mapOf(
        1 to Vector2(400f, 780f),
        2 to Vector2(980f, 780f),
        3 to Vector2(1555f, 780f),
        4 to Vector2(676f, 270f),
        5 to Vector2(1250f, 270f)
    )
    /**
     * Icon centres for the 1920x1440 design space used when Screen.isSquare is true.
     */
    private val coordinatesSquare = mapOf(
        1 to Vector2(364f, 976f),
        2 to Vector2(975f, 976f),
        3 to Vector2(1575f, 976f),
        4 to Vector2(654f, 415f),
        5 to Vector2(1270f, 415f)
    )

    /**
     * Maps each key to an (icon, overlay) pair: the icon's bounds are hit-tested in tap(), and the
     * overlay is the sprite that pulses.
     */
    private val sprites: MutableMap<Int, Pair<Sprite, Sprite>> = mutableMapOf()
    private var mask: Sprite? = null

    /**
     * Set while a tap is being handled; cleared by the premium branch or by the tween callback.
     */
    private var end = false

    override fun show() {
        Gdx.app.log("MenuScreen", "show()")
        MainAssetsBack.background.load()
        back = Sprite(MainAssetsBack.background())

        camera.setToOrtho(false, Screen.widthPx, Screen.heightPx)
        camera.update()

        Gdx.input.inputProcessor = GestureDetector(this)

        game.playMusic()

        if (Screen.isSquare) createSprites(coordinatesSquare)
        else createSprites(coordinatesLong)
    }

    private fun createSprites(
        pos: Map<Int, Vector2>
    ) {
        val designHeight = if (Screen.isSquare) 1_440f else 1_080f
        val designWidth = 1_920f
        // The design space is fitted inside the screen at 90%, then centred. On 2400x1080 this
        // gives min(1.25, 1.0) * 0.9 = 0.9, offsetX = (2400 - 1728) / 2 = 336 and offsetY = (1080
        // - 972) / 2 = 54, so the design point (400, 780) lands at (696, 756).
        val scale = min(
            Screen.widthPx / designWidth,
            Screen.heightPx / designHeight
        ) * 0.9f

        val offsetX = (Screen.widthPx - (designWidth * scale)) / 2f
        val offsetY = (Screen.heightPx - (designHeight * scale)) / 2f

        pos.forEach { (k, v) ->
            val icon = MainAssets.valueOf("icon$k")
            icon.load()
            val mask = MainAssets.valueOf("inside$k")
            mask.load()
            sprites[k] = Pair(Sprite(icon()), Sprite(mask()))
            sprites[k]?.first?.setScale(scale)
            sprites[k]?.first?.setCenter(v.x * scale + offsetX, v.y * scale + offsetY)
            sprites[k]?.second?.setScale(scale)
            sprites[k]?.second?.setCenter(v.x * scale + offsetX, v.y * scale + offsetY)
        }

        // A single mask sprite is shared by all locked icons; only its scale is set here, and
        // render() positions it for each icon every frame.
        mask = Sprite(MainAssets.icon_mask.apply { load() }()).apply {
            setScale(scale)
        }

        // Taking the larger ratio makes the background cover the whole screen; on 2400x1080,
        // max(1.25, 0.75) = 1.25, so parts of it may be cropped.
        val scaleBack = max(Screen.widthPx / 1_920f, Screen.heightPx / 1_440f)
        back.setSize(
            back.width * scaleBack,
            back.height * scaleBack
        )
        back.setOriginCenter()
        back.setCenter(Screen.widthPx / 2f, Screen.heightPx / 2f)
    }

    override fun render(delta: Float) {
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)

        camera.update()

        game.batch.begin()
        back.draw(game.batch)
        sprites.forEach { entry ->
            entry.value.first.draw(game.batch)
            entry.value.second.draw(game.batch)
            // Locked sections get the mask overlay for non-premium users
            if (game.bridge?.isPremium == false && entry.key > 1) {
                mask?.setPosition(entry.value.first.x, entry.value.first.y)
                mask?.draw(game.batch)
            }
        }
        game.batch.end()

        if (Gdx.input.isKeyPressed(Input.Keys.BACK)) {
        }
    }

    override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
        touch.set(x, y, 0f)
        // Converts the touch from screen pixels, with y pointing down, into camera coordinates
        // with y pointing up, which is the space the sprites use.
        camera.unproject(touch)
        point.set(touch.x, touch.y)

        sprites.forEach { entry ->
            if (entry.value.first.boundingRectangle.contains(point)) {
                if (end) {
                    // Because forEach is inline, this return leaves tap() itself, ignoring taps
                    // while a pulse is still running.
                    return true
                }
                end = true
                Gdx.app.log("CLICKED", end.toString())

                // Locked icons start the purchase flow instead, and end is cleared right away so
                // the menu stays usable.
                if (entry.key > 1 && game.bridge?.isPremium == false) {
                    game.bridge?.onBuyPremium()
                    end = false
                    return true
                }

                // Grows the overlay by 0.1 of its scale over 0.15 s, then yoyos back once, so the
                // pulse lasts about 0.3 s before the callback fires.
                Tween
                    .to(entry.value.second, SpriteAccessor.SCALE_XY, 0.15f)
                    .targetRelative(0.1f, 0.1f)
                    .repeatYoyo(1, 0f)
                    .setCallback { type, _ ->
                        end = false
                        if (type != TweenCallback.COMPLETE) return@setCallback

                        // Every tween is killed before leaving, and the screen change is posted to
                        // run later rather than from inside the tween manager's update.
                        game.tween.killAll()
                        Gdx.app.postRunnable {
                            // Key 4 opens the picture screen and key 5 the physics screen; keys 1
                            // to 3 open the study screen with their key.
                            when (entry.key) {
                                4 -> game.changeScreenToPicture(null)
                                5 -> game.changeScreenToPhysics()
                                else -> game.changeScreenToStudy(entry.key)
                            }
                        }
                    }
                    .ease(Quad.INOUT)
                    .start(game.tween)

                return true
            }
        }
        // A tap that hits no icon is still reported as handled.
        return true
    }

    override fun hide() {
        Gdx.app.log("MenuScreen", "show()")
    }

}
