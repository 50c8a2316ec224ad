/*
 * Animates a horizontal slide from the previous screen's image to a preview of the next number's
 * page, then hands control to `ScratchScene`. The constructor builds a private frame buffer the
 * size of `previousTexture`'s backing texture and draws the preview into it. It then starts a
 * 1.1-second `Back.INOUT` tween that moves `posHolder.x` from `SCREEN_WIDTH` to 0. Each `render`
 * advances `game.tween` and draws both images offset by that x, so they move together. When the
 * tween completes, it plays the number's sound, switches screens and schedules `dispose`.
 */
package com.zalvatra.numbers.scene

import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenCallback
import aurelienribon.tweenengine.equations.Back

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.numbers.tween.SpriteAccessor
import com.zalvatra.numbers.ui.Number
import com.zalvatra.numbers.ui.World
import com.zalvatra.numbers.utils.Utils

//next letter side animation
class TransitionScene(private val game: NumbersGame,
                      private val n: Number,
                      private val previousTexture: TextureRegion,
                      w: Int,
                      h: Int
): Screen {

    /**
     * This sprite is never drawn; it only holds the x value the tween animates, and `render` reads
     * that value.
     */
    private val posHolder = Sprite()
    /**
     * The virtual view is 75% of the world size, and both images are stretched to it. The frame
     * buffer, by contrast, uses the pixel size of `previousTexture`.
     */
    private val SCREEN_WIDTH = (World.WIDTH * .75f).toInt()
    private val SCREEN_HEIGHT = (World.HEIGHT * .75f).toInt()

    private val camera = OrthographicCamera(SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())
    private val fb: FrameBuffer
    private val nextTexture: TextureRegion
    private val soundLetter: Sound

    init {
        camera.setToOrtho(false, SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())
        val builder = GLFrameBuffer.FrameBufferBuilder(previousTexture.texture.width, previousTexture.texture.height)
        builder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444)
        fb = builder.build()

        // Has to run after `fb` is built, because `createNextTexture` renders into `fb`. `w` and
        // `h` set the layout size inside the buffer.
        nextTexture = createNextTexture(w, h)
        nextTexture.flip(false, true)

        soundLetter = game.assets.getSound("main_menu/${n.number}_main.mp3")

        posHolder.x = SCREEN_WIDTH.toFloat()
        Tween
            .to(posHolder, SpriteAccessor.POSITION_X, 1.1f)
            .target(0f)
            .ease(Back.INOUT)
            .setCallback { i, tween ->
                if (i == TweenCallback.COMPLETE) {
                    soundLetter.play(1f)
                    game.setScreen(ScratchScene(game, n))
                    // The completion callback fires inside `game.tween.update`, which is in the
                    // middle of `render`, and `render` then still draws `nextTexture`. Posting the
                    // `dispose` defers freeing that texture until this frame's drawing has
                    // finished.
                    Gdx.app.postRunnable { dispose() }
                }
            }
            .start(game.tween)
    }

    override fun render(delta: Float) {
        camera.update()
        game.batch.projectionMatrix = camera.combined

        Gdx.gl.glClearColor(1f,1f,1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        // The tween is updated before drawing so this frame uses the current offset.
        game.tween.update(delta)
        game.batch.begin()
        // The previous image sits exactly one view width to the left of the next one. At the start
        // (x = `SCREEN_WIDTH`), the previous image fills the view and the next is off to the
        // right. At x = 0, the next image fills the view.
        game.batch.draw(previousTexture, posHolder.x - SCREEN_WIDTH, 0f, SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())
        game.batch.draw(nextTexture, posHolder.x, 0f, SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())
        game.batch.end()
    }

    override fun resize(width: Int, height: Int) { }
    override fun show() { }
    override fun hide() { }
    override fun pause() { }
    override fun resume() { }

    override fun dispose() {
        fb.end()
        fb.dispose()
        // `nextTexture` wraps `fb`'s colour texture.
        nextTexture.texture.dispose()
    }

    /**
     * Lays out a full page inside `width` by `height` and draws it into `fb`. The number image is
     * left-aligned and the mask right-aligned, both centred vertically. The home and next buttons
     * sit in the top-left and top-right corners, with size and inset taken from `World`'s button
     * helpers for this height. The background is cleared to white first.
     */
    private fun createNextTexture(width: Int, height: Int): TextureRegion {
        val img = Sprite(game.assets.getTexture("${n.number}.png", Utils.isFreeLetter(n)))
        World.scale(img, width)
        img.setPosition(0f, (height.toFloat() - img.height) / 2)

        val imgMask = Sprite(game.assets.getTexture("${n.number}_mask.png", Utils.isFreeLetter(n)))
        World.scale(imgMask, width)
        imgMask.setPosition(width.toFloat() - imgMask.width, (height.toFloat() - imgMask.height) / 2)

        val home = Sprite(game.assets.getTexture("home_btn.png", true))
        home.setSize(World.getBtnSize(height), World.getBtnSize(height))
        home.setOriginCenter()
        home.setCenter(World.getBtnPos(height), height.toFloat() - World.getBtnPos(height))

        val next = Sprite(game.assets.getTexture("next_btn.png", true))
        next.setSize(World.getBtnSize(height), World.getBtnSize(height))
        next.setOriginCenter()
        next.setCenter(width.toFloat() - World.getBtnPos(height), height.toFloat() - World.getBtnPos(height))

        fb.begin()
        game.batch.begin()
        Gdx.gl.glClearColor(1f,1f,1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        img.draw(game.batch)
        imgMask.draw(game.batch)
        home.draw(game.batch)
        next.draw(game.batch)
        game.batch.end()
        fb.end()
        return TextureRegion(fb.colorBufferTexture)
    }
}
