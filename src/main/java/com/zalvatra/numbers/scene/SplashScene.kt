/*
 * Shows a splash image while the main-menu assets load, then opens the main menu. The constructor
 * draws the splash once into the game's shared frame buffer and keeps that result as
 * `bufferTexture`. It also selects the start music and queues the menu atlas and sounds. Each
 * `render` call then just redraws the cached texture full-screen and checks whether loading has
 * finished. When the check passes, it switches to `MainScene` and releases the splash texture.
 */
package com.zalvatra.numbers.scene

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.numbers.ui.Number
import com.zalvatra.numbers.ui.World

class SplashScene(private val game: NumbersGame): Screen {

    private val SCREEN_WIDTH: Float = World.WIDTH.toFloat()
    private val SCREEN_HEIGHT: Float = World.HEIGHT.toFloat()

    /**
     * `setToOrtho(false, ...)` in `init` puts the origin at the bottom-left, with y pointing up,
     * over a virtual area of `World.WIDTH` by `World.HEIGHT` units.
     */
    private val camera = OrthographicCamera(SCREEN_WIDTH, SCREEN_HEIGHT)

    private val splash: Texture
    private val bufferTexture: TextureRegion

    init {
        camera.setToOrtho(false, SCREEN_WIDTH, SCREEN_HEIGHT)
        splash = game.assets.getTexture("splash.jpg", true)

        game.music = game.assets.getMusic("Start_music_L.mp3")

        // Scales the image height so that its width fills `SCREEN_WIDTH` and the aspect ratio is
        // kept, then truncates to a whole unit. For example, a 1080x1920 image on a 720-wide
        // screen gives 1920 / 1.5 = 1280.
        val imgHeight = (splash.height / (splash.width/ SCREEN_WIDTH)).toInt() .toFloat()

        game.createFrameBuffer()
        game.fb.begin()
        game.batch.begin()
        Gdx.gl.glClearColor(1f,1f,1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // Centres the image vertically. If the scaled image is taller than the screen, the y
        // offset is negative and equal amounts are cropped from the top and bottom.
        game.batch.draw(splash, 0f, ((SCREEN_HEIGHT - imgHeight) / 2).toInt().toFloat(), SCREEN_WIDTH, imgHeight)
        game.batch.end()
        game.fb.end()
        bufferTexture = TextureRegion(game.fb.colorBufferTexture)
        // Frame buffer colour textures come out upside down compared with the batch's y-up
        // coordinates, so the region is flipped vertically once here.
        bufferTexture.flip(false, true)

        // Only the atlas that matches the premium flag is queued; the other one is never loaded by
        // this scene.
        if (game.isPremium) {
            game.assets.loadAtlas("main_menu_numbers.atlas", true)
        } else {
            game.assets.loadAtlas("main_menu_free_numbers.atlas", true)
        }

        game.assets.preloadSound("Box_Letter.mp3")

        for (i in 1..15) {
            game.assets.preloadSound("$i.mp3")
        }

        // These three values are placeholders with no spoken sound, so they are skipped. Every
        // other `Number` gets a sound at `main_menu/<number>_main.mp3`, the same path
        // `TransitionScene` later reads with `getSound`.
        fun isEmpty(letter: Number) = letter == Number.EMPTY_TOP || letter == Number.EMPTY_BTM_LEFT || letter == Number.EMPTY_BTM_RIGHT

        for (i in 0 until Number.values().size) {
            val number = Number.values()[i]

            if (!isEmpty(number))
                game.assets.preloadSound("main_menu/${number.number}_main.mp3")
        }
    }

    override fun show() {
    }

    override fun render(delta: Float) {
        camera.update()
        game.batch.setProjectionMatrix(camera.combined)
        game.batch.begin()
        Gdx.gl.glClearColor(1f,1f,1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        game.batch.draw(bufferTexture, 0f, 0f, SCREEN_WIDTH, SCREEN_HEIGHT)
        game.batch.end()

        // Both conditions must hold: the assets are loaded and the game has been started. Until
        // then, this scene keeps drawing the cached splash every frame.
        if (game.assets.mainScreenReady() && game.started) {
            game.setScreen(MainScene(game, true))
            // Runs after `setScreen`, because `dispose` is not called automatically when the
            // screen is replaced.
            dispose()
        }
    }

    override fun resize(width: Int, height: Int) {
    }

    override fun hide() {
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun dispose() {
        // The texture is unloaded from the asset store and also disposed directly; `bufferTexture`
        // belongs to `game.fb` and is left alone.
        game.assets.unloadTexture("splash.jpg", true)
        splash.dispose()
    }
}
