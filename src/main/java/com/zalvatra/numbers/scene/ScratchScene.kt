/*
 * Runs a scratch-card screen for one number. The number's letter sits at the left; at the right,
 * an image and its line drawing are covered by a mask held in an offscreen framebuffer, and
 * dragging a finger erases that mask with a brush texture. After each touch release the mask's
 * alpha is sampled, and once enough is clear the sprites fade out and the game moves to
 * CountScene. The Home and Next buttons and the Back key only set screenState. The following
 * render call then draws that frame into game.fb, keeps it as frameTexture and hands off to
 * changeScreen. The tween manager is advanced only in render, so every tween callback runs there.
 */
package com.zalvatra.numbers.scene

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenCallback
import aurelienribon.tweenengine.equations.Quad
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.Screen
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.BufferUtils
import com.zalvatra.core.event.VideoBackEvent
import com.zalvatra.core.event.VideoEvent
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.numbers.tween.NumberPathAnimationHolder
import com.zalvatra.numbers.tween.SpriteAccessor
import com.zalvatra.numbers.ui.Number
import com.zalvatra.numbers.ui.World
import com.zalvatra.numbers.utils.Utils

class ScratchScene(private val game: NumbersGame, private val number: Number) : Screen {
    companion object {
        /**
         * Number of random mask pixels read per check; it is also the divisor of the cleared
         * percentage.
         */
        private const val PIXELS_TO_CHECK = 500
    }

    /**
     * The logical screen is three quarters of the World size. The camera, the button layout and
     * the mask framebuffer mapping all use these two values.
     */
    private val SCREEN_WIDTH = (World.WIDTH * 0.75f).toInt()
    private val SCREEN_HEIGHT = (World.HEIGHT * 0.75f).toInt()

    private val letter = Sprite(game.assets.getTexture("${number.number}.png", Utils.isFreeLetter(number)))
    private val touchPosition = Vector3()
    /**
     * Shrinks the brush texture to screen units. For example, with SCREEN_WIDTH 1440 this is
     * 1.333, so a 200-pixel brush becomes 150 units.
     */
    private val scale = 1920f / SCREEN_WIDTH

    /**
     * Places the letter at the left edge, centred vertically, with its origin at the middle of its
     * bottom edge so that any scaling pivots there.
     */
    init {
        World.scale(letter, SCREEN_WIDTH)

        letter.setPosition(0f, (SCREEN_HEIGHT - letter.height) / 2)
        letter.setOrigin(letter.width / 2, 0f)
    }

    /**
     * These fields are initialised after the first init block, so they capture the letter's scaled
     * y and height. The step is 160 per 1080 of letter height: a letter 540 high gives 80.
     */
    private val letterPosition = letter.y
    private val letterPositionStep = letter.height / 1080 * 160
    private val homeBtn = Sprite(game.assets.getTexture("home_btn.png", true))
    private val nextBtn = Sprite(game.assets.getTexture("next_btn.png", true))
    private val camera = OrthographicCamera(SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())

    /**
     * letterSound counts taps to rotate the three sounds, and letterAnimating blocks taps during
     * the letter animation. Any screenState other than CURRENT_SCREEN makes render capture a frame
     * and leave. done stops input, erasing and rendering.
     */
    private var letterSound = 0
    private var letterAnimating = false
    private var screenState = NumbersGame.CURRENT_SCREEN
    private var done = false

    /**
     * Screenshot sprite, null until the mask is cleared; render's safe call skips it until then.
     */
    private var screen: Sprite? = null
    private val scratchSound: Music?
    private val image: Sprite
    private val line: Sprite
    /**
     * These are assigned by createMask in the second init block and stay non-null until dispose.
     */
    private var scratchFBO: FrameBuffer? = null
    private var scratchRegion: TextureRegion? = null
    private var clearBrush: TextureRegion? = null
    private var clearSize = 0f
    /**
     * The last frame captured from game.fb, passed on to TransitionScene or MainScene.
     */
    private var frameTexture: TextureRegion? = null

    private val triple1 = game.assets.getSound("three_times/${number.number}_${number.name.lowercase()}_1.mp3")
    private val triple2 = game.assets.getSound("three_times/${number.number}_${number.name.lowercase()}_2.mp3")
    private val triple3 = game.assets.getSound("three_times/${number.number}_${number.name.lowercase()}_3.mp3")
    private val tapSnd = game.assets.getSound("Taping.mp3")

    init {
        // Both buttons are square and sit in the top corners, inset by World.getBtnPos from the
        // side and top edges.
        homeBtn.setSize(World.getBtnSize(SCREEN_HEIGHT), World.getBtnSize(SCREEN_HEIGHT))
        homeBtn.setOriginCenter()
        homeBtn.setCenter(
            World.getBtnPos(SCREEN_HEIGHT),
            SCREEN_HEIGHT - World.getBtnPos(SCREEN_HEIGHT)
        )

        nextBtn.setSize(World.getBtnSize(SCREEN_HEIGHT), World.getBtnSize(SCREEN_HEIGHT))
        nextBtn.setOriginCenter()
        nextBtn.setCenter(
            SCREEN_WIDTH - World.getBtnPos(SCREEN_HEIGHT),
            SCREEN_HEIGHT - World.getBtnPos(SCREEN_HEIGHT)
        )

        camera.setToOrtho(false, SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())

        // The handlers refer to fields assigned later in this block, which works because touches
        // only arrive after construction finishes.
        setInputProcessor(game)

        image = Sprite(game.assets.getTexture("${number.number}_image.png", Utils.isFreeLetter(number)))

        World.scale(image, SCREEN_WIDTH)
        image.setPosition(
            SCREEN_WIDTH - image.width,
            (SCREEN_HEIGHT - image.height) / 2
        )

        line = Sprite(game.assets.getTexture("${number.number}_line.png", Utils.isFreeLetter(number)))
        World.scale(line, SCREEN_WIDTH)
        // The line is placed exactly over the image
        line.setPosition(
            SCREEN_WIDTH - image.width,
            (SCREEN_HEIGHT - image.height) / 2
        )

        // Must come after line is scaled and the camera is set, because the framebuffer is sized
        // from line and drawn with the camera.
        createMask()

        scratchSound = game.assets.getMusic("Erase_a3.mp3")

        game.apply {
            music = assets.getMusic("Level_1_music_L.mp3")
            playMusic()
        }

        game.assets.loadAtlas( "${number.bush}.atlas",
            Utils.isFreeLetter(number)
        )

        game.assets.loadAtlas("grass_back_idle.atlas", true)
        game.assets.loadAtlas("grass_front_idle.atlas", true)
        game.assets.loadAtlas("grass_back_in.atlas", true)
        game.assets.loadAtlas("grass_front_in.atlas", true)

        game.listener.onPlayBack(VideoBackEvent(getScreenName()))
    }

    private fun getScreenName():String {
        // Pads to two digits: 7 gives "07" and 12 gives "12". next() builds the same string
        // separately.
        return if (number.number < 10)  "0${number.number}" else number.number.toString()
    }

    private fun setInputProcessor(game: NumbersGame) {
        Gdx.input.inputProcessor = object : InputAdapter() {
            // Reads the position from Gdx.input rather than from screenX and screenY and
            // unprojects it to camera units. It then tests Home, Next and the letter in that
            // order; a release anywhere else schedules the erase check.
            override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                if (done) return true
                if (scratchSound != null && scratchSound!!.isPlaying) {
                    scratchSound!!.pause()
                }

                touchPosition.set(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                camera.unproject(touchPosition)

                if (homeBtn.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                    // Clearing the processor drops further touches while the button bounces. The
                    // callback's state change is then picked up by render.
                    Gdx.input.inputProcessor = null

                    // The relative target of 0.1 with one yoyo grows the scale by 0.1 over 0.15 s
                    // and shrinks it back, 0.3 s in all.
                    Tween.to(homeBtn, SpriteAccessor.SCALE_XY, 0.15f)
                        .targetRelative(0.1f, 0.1f)
                        .repeatYoyo(1, 0f)
                        .ease(Quad.INOUT)
                        .setCallback { _, _ ->
                            screenState = NumbersGame.HOME_SCREEN
                        }.start(game.tween)

                    return super.touchUp(screenX, screenY, pointer, button)
                }

                if (nextBtn.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                    Gdx.input.inputProcessor = null

                    Tween.to(nextBtn, SpriteAccessor.SCALE_XY, 0.15f)
                        .targetRelative(0.1f, 0.1f)
                        .repeatYoyo(1, 0f)
                        .ease(Quad.INOUT)
                        .setCallback { _, _ ->
                            screenState = NumbersGame.NEXT_SCREEN
                        }.start(game.tween)

                    return true
                }

                if (letter.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                    onLetterTouch()
                    return super.touchUp(screenX, screenY, pointer, button)
                }

                if (done) return true

                // The check runs in a later pass of the application loop. done is tested again
                // there because several releases can queue runnables before the fade ends.
                Gdx.app.postRunnable {
                    if (!done && checkErased()) {
                        Gdx.input.inputProcessor = null

                        // The screenshot is scaled to full width keeping its aspect ratio, then
                        // centred. For example, 1920x1080 at SCREEN_WIDTH 1440 becomes 1440x810.
                        screen = Sprite(game.assets.getTextureScreenshot( "screen_${getScreenName()}.jpg",
                            true
                        ))
                        screen?.setSize(
                            SCREEN_WIDTH.toFloat(),
                            SCREEN_WIDTH.toFloat() / screen!!.width * screen!!.height
                        )

                        screen?.setCenter(SCREEN_WIDTH.toFloat() / 2, SCREEN_HEIGHT.toFloat() / 2)

                        // The three one-second alpha fades run in parallel. The sequence callback
                        // fires after all three end, setting done and then calling next.
                        Timeline.createSequence()
                            .beginParallel()
                            .push(Tween.to(letter, SpriteAccessor.ALPHA, 1f).target(0f))
                            .push(Tween.to(image, SpriteAccessor.ALPHA, 1f).target(0f))
                            .push(Tween.to(line, SpriteAccessor.ALPHA, 1f).target(0f))
                            .end()
                            .setCallback { _, _ ->
                                done = true
                                next()
                            }
                            .start(game.tween)
                    }
                }

                return true
            }

            // Erases at every drag point. The scratch sound plays only while the finger is inside
            // the image's bounds and pauses outside them.
            override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
                if (!done) {
                    touchPosition.set(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                    camera.unproject(touchPosition)

                    eraseMask(touchPosition)

                    if (image.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                        if (scratchSound != null && !scratchSound!!.isPlaying) {
                            scratchSound!!.play()
                        }
                    } else if (scratchSound != null && scratchSound!!.isPlaying) {
                        scratchSound!!.pause()
                    }

                    return true
                }

                return super.touchDragged(screenX, screenY, pointer)
            }
        }
    }

    private fun onLetterTouch() {
        // Taps during the animation are ignored entirely, so they play no sound and do not advance
        // letterSound.
        if (letterAnimating) return

        // letterSound++ % 3 cycles 0, 1, 2, so the first and fourth taps both play the _1 sound.
        when (letterSound++ % 3) {
            0 -> triple1.play(1f)
            1 -> triple2.play(1f)
            2 -> triple3.play(1f)
        }

        tapSnd.play(1f)

        // With a step of 80, the arguments are 40 and about -5.71.
        NumberPathAnimationHolder()
            .createSequence(letter, letterPositionStep / 2, -letterPositionStep / 14, 120f)
            .setCallback { i, _ ->
                if (i == TweenCallback.COMPLETE) {
                    letterAnimating = false
                }
            }
            .start(game.tween)

        // The flag is cleared only by a COMPLETE callback, so an animation that never completes
        // leaves the letter untappable.
        letterAnimating = true
    }

    /**
     * Stops both sounds, reports the padded number in a VideoEvent and clears to transparent
     * white. It then resets game.resumed, switches to CountScene and disposes this scene.
     */
    private fun next() {
        game.music.stop()
        scratchSound!!.stop()

        done = true

        val num = if (number.number < 10)  "0${number.number}" else number.number.toString()
        game.listener.onPlay(VideoEvent(num))
        Gdx.gl.glClearColor(1f, 1f, 1f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        game.resumed = false

        game.screen = CountScene(game, number)

        dispose()
    }

    private fun changeScreen() {
        done = true

        if (screenState == NumbersGame.NEXT_SCREEN) { //Next
            // TWENTY wraps to ONE; otherwise values() is indexed by this number's number, so
            // number 3 takes index 3.
            var nextLetter = if (number == Number.TWENTY) Number.ONE else Number.values()[number.number]
            // A next letter that is not free sends Next back to ONE when the zip is absent or the
            // user is not premium.
            if ((!game.assets.haveZip() && !Utils.isFreeLetter(nextLetter)) || (!game.isPremium && !Utils.isFreeLetter(nextLetter)))
                nextLetter = Number.ONE

            // frameTexture was set in render just before changeScreen was called, so it is
            // non-null here.
            game.screen = TransitionScene(game, nextLetter, frameTexture!!, SCREEN_WIDTH, SCREEN_HEIGHT)
            dispose()
        } else if (screenState == NumbersGame.HOME_SCREEN) { //Home
            game.screen = MainScene(game, frameTexture, number)
            dispose()
        }
    }

    /**
     * Builds an RGBA4444 framebuffer the size of the line sprite, clears it to transparent white
     * and draws the mask over all of it. The region is kept for render.
     */
    private fun createMask() {
        val clear = game.assets.getTexture("clear.png", true)

        clearBrush = TextureRegion(clear)
        // The brush's width in screen units; the same value is used for both its width and height.
        clearSize = clearBrush!!.regionWidth / scale

        val fbBuilder = GLFrameBuffer.FrameBufferBuilder(line.width.toInt(), line.height.toInt())
        fbBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444)
        scratchFBO = fbBuilder.build()

        camera.update()

        // With the camera's projection, SCREEN_WIDTH by SCREEN_HEIGHT units span the whole
        // framebuffer, so the mask drawn at that size fills it exactly.
        game.batch.projectionMatrix = camera.combined

        val mask = game.assets.getTexture("${number.number}_mask.png",
            Utils.isFreeLetter(number)
        )

        scratchFBO!!.begin()
        game.batch.begin()
        Gdx.gl.glClearColor(1f, 1f, 1f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        game.batch.draw(
            mask, 0f, 0f,
            scratchFBO!!.width * (SCREEN_WIDTH.toFloat() / scratchFBO!!.width),
            scratchFBO!!.height * (SCREEN_HEIGHT.toFloat() / scratchFBO!!.height)
        )
        game.batch.end()
        scratchFBO!!.end()


        scratchRegion = TextureRegion(scratchFBO!!.colorBufferTexture)
        // Flipped vertically so the framebuffer texture draws upright through the batch.
        scratchRegion!!.flip(false, true)
    }

    private fun eraseMask(touchPosition: Vector3) {
        if (done) return

        scratchFBO!!.begin()
        // GL_ZERO with ONE_MINUS_SRC_ALPHA adds nothing from the brush and multiplies the mask by
        // one minus the brush alpha, so opaque brush pixels punch transparent holes. render
        // restores normal blending each frame.
        game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA)
        game.batch.enableBlending()
        game.batch.begin()

        // Shifts the touch to the line's corner and centres the brush, then stretches by
        // SCREEN_WIDTH over the framebuffer width. For example, a 720-wide buffer at 1440 doubles
        // everything: a touch 100 units in with a 150 brush draws at (100 - 75) * 2 = 50.
        game.batch.draw(
            clearBrush!!,
            (touchPosition.x - line.x - clearSize / 2) * SCREEN_WIDTH / scratchFBO!!.width,
            (touchPosition.y - line.y - clearSize / 2) * SCREEN_HEIGHT / scratchFBO!!.height,
            clearSize * SCREEN_WIDTH / scratchFBO!!.width,
            clearSize * SCREEN_HEIGHT / scratchFBO!!.height
        )

        game.batch.end()
        scratchFBO!!.end()
    }

    private fun checkErased(): Boolean {
        // Binding the framebuffer makes glReadPixels read the mask rather than the screen.
        scratchFBO!!.begin()

        val pixel = BufferUtils.newByteBuffer(4)
        var counter = 0f

        for (i in 0 until PIXELS_TO_CHECK) {
            val rx = MathUtils.random(0, scratchFBO!!.width - 1)
            val ry = MathUtils.random(0, scratchFBO!!.height - 1)

            Gdx.gl.glReadPixels(rx, ry, 1, 1, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixel)

            // Byte 3 is the alpha of the RGBA pixel; only fully transparent samples count.
            if (pixel.get(3).toInt() == 0) counter++
        }

        scratchFBO!!.end()

        val clearedPercent = counter / PIXELS_TO_CHECK * 100

        Gdx.app.log("Cleared: ", "${clearedPercent} compared: $PIXELS_TO_CHECK")

        // Strictly above 95: 476 clear samples give 95.2 and pass, while 475 give exactly 95 and
        // fail.
        return clearedPercent > 95
    }

    override fun show() {

    }

    override fun render(delta: Float) {
        // Once done is set, nothing is drawn and tweens stop advancing.
        if (done) return

        // Updated first, so a callback that changes screenState takes effect in this same frame.
        game.tween.update(delta)

        if (screenState != NumbersGame.CURRENT_SCREEN) {
            // When leaving, the whole frame is drawn into game.fb so it can be kept as
            // frameTexture.
            game.fb.begin()
            game.fbUse = true
        }

        Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        camera.update()

        game.batch.projectionMatrix = camera.combined
        game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        game.batch.enableBlending()
        game.batch.begin()

        game.batch.color = Color.WHITE

        screen?.draw(game.batch)

        image.draw(game.batch)
        line.draw(game.batch)
        // Drawn at the line's corner at its texture size, which equals the line's size, so the
        // mask covers the line exactly.
        game.batch.draw(scratchRegion!!, line.x, line.y)
        
        letter.draw(game.batch)

        homeBtn.draw(game.batch)
        nextBtn.draw(game.batch)

        game.batch.end()

        // The captured frame is also drawn to the screen before changeScreen replaces and disposes
        // this scene.
        if (game.fbUse) {
            game.fbUse = false
            game.fb.end()

            frameTexture = TextureRegion(game.fb.colorBufferTexture)
            frameTexture!!.flip(false, true)

            game.batch.begin()
            game.batch.draw(frameTexture!!, 0f, 0f, SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())
            game.batch.end()

            changeScreen()
        }

        // Back takes the same path as the Home button, but without the bounce.
        if (Gdx.input.isKeyPressed(Input.Keys.BACK) && !done) {
            screenState = NumbersGame.HOME_SCREEN
        }
    }

    override fun resize(width: Int, height: Int) {
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun hide() {
    }

    /**
     * Unloads sounds and textures under the same names they were loaded with. scratchRegion's
     * texture is the framebuffer's colour buffer, which is disposed before the framebuffer itself.
     */
    override fun dispose() {
        game.stopMusic()
        game.assets.unloadSound("Level_1_music_L.mp3")
        scratchSound!!.stop()
        game.assets.unloadSound("Erase_a3.mp3")
        game.assets.unloadSound("three_times/${number.number}_${number.name.lowercase()}_1.mp3")
        game.assets.unloadSound("three_times/${number.number}_${number.name.lowercase()}_2.mp3")
        game.assets.unloadSound("three_times/${number.number}_${number.name.lowercase()}_3.mp3")

        scratchRegion!!.texture.dispose()

        scratchFBO!!.end()
        scratchFBO!!.dispose()

        game.batch.flush()

        game.assets.unloadTexture("${number.number}_image.png",
            Utils.isFreeLetter(number)
        )

        game.assets.unloadTexture("${number.number}_mask.png",
            Utils.isFreeLetter(number)
        )

        game.assets.unloadTexture("${number.number}_line.png",
            Utils.isFreeLetter(number)
        )

        game.assets.unloadTexture("${number.number}.png", Utils.isFreeLetter(number))

        game.assets.unloadSound("${number.number}.mp3")
    }
}
