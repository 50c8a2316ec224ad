/*
 * Runs the counting screen for one number: it builds one sprite per CountData entry, places it by
 * scaling design coordinates to the screen, and pops the sprites in with staggered tweens and
 * sounds. Once the entry timeline ends, tapping an unmarked sprite passes it with a numbered
 * overlay to CountEventManager, whose callback starts the end animation, while idle time triggers
 * a wave animation. The end animation shows every overlay, shrinks everything and plays a random
 * end video whose completion listener opens TracingScene. Home and next taps set screenState, so
 * render draws one frame into the shared framebuffer and changeScreen hands that capture to the
 * following scene.
 */
package com.zalvatra.numbers.scene

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.equations.Back
import aurelienribon.tweenengine.equations.Cubic
import aurelienribon.tweenengine.equations.Quad
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.Screen
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector3
import com.zalvatra.core.video.VideoPlayer
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.numbers.count.CountData
import com.zalvatra.numbers.count.CountEventManager
import com.zalvatra.numbers.count.CountManager
import com.zalvatra.numbers.tween.SpriteAccessor
import com.zalvatra.numbers.ui.Number
import com.zalvatra.numbers.ui.World
import com.zalvatra.numbers.utils.Utils
import java.io.FileNotFoundException
import java.util.Timer
import java.util.TimerTask

class CountScene(val game: NumbersGame, val n: Number) : InputAdapter(), Screen {

    /**
     * Layout area is 75% of the World size; the camera, buttons and sprite positions all use these
     * dimensions.
     */
    private val SCREEN_WIDTH = (World.WIDTH * 0.75f).toInt()
    private val SCREEN_HEIGHT = (World.HEIGHT * 0.75f).toInt()

    /**
     * Looked up by n.number and dereferenced with !! in init, so a number with no entry throws
     * while the scene is built.
     */
    private val counts: Array<CountData>?
    private val imageToNumber: Float?

    private val homeBtn: Sprite
    private val nextBtn: Sprite

    /**
     * Maps each sprite to whether it has been tapped. LinkedHashMap keeps CountData order, so the
     * entry and wave delays follow that order.
     */
    private val images: MutableMap<Sprite, Boolean>
    /**
     * One appear sound per sprite: the i-th sprite plays AppearS$i.ogg.
     */
    private val enterSnds: MutableList<Sound>
    private val scale: Float
    private val currentHeight: Int

    private val touchPosition: Vector3
    /**
     * Number shown on the next accepted tap. dispose unloads overlay textures 1..counter-1.
     */
    private var counter = 1

    /**
     * Once true, render stops after the tween update and video drawing.
     */
    private var done = false

    /**
     * Set when the end animation starts; it blocks touches and the back key.
     */
    private var ending = false
    private var sceneState: SceneState
    /**
     * Seconds without a tap. Negative values postpone the wave: -100 while a wave runs or after a
     * tap, -10 after an event ends, -1000 at the end.
     */
    private var noTouchTime = 0f
    private var NO_TAP_DELAY = 3f

    private val countEventManager: CountEventManager

    private val camera: OrthographicCamera

    // 0: stay, 1: go to the next number, 2: go back to the main scene
    private var screenState = NumbersGame.CURRENT_SCREEN
    /**
     * Last framebuffer capture, handed to the next scene.
     */
    private var frameTexture: TextureRegion? = null

    /**
     * Height that tapped and final overlays are scaled to, taken from the last count sprite.
     */
    private var numberMaxH = 0f
    private var numberMaxW = 0f

    private val tapSnd3: Sound

    private val videoPlayerAndroid: VideoPlayer
    /**
     * Set from a Timer thread 400 ms after playback starts; render draws the video only after
     * that.
     */
    private var videoReady = false

    /**
     * EMPTY before the entry animation, STARTING while it runs, READY after; touches are handled
     * only in READY.
     */
    private enum class SceneState {
        EMPTY, STARTING, READY
    }

    init {

        counts = CountManager.counts[n.number]
        imageToNumber = CountManager.scales[n.number]
        homeBtn = Sprite(game.assets.getTexture("home_btn.png", true))
        nextBtn = Sprite(game.assets.getTexture("next_btn.png", true))

        images = LinkedHashMap()
        enterSnds = ArrayList()

        scale = World.getCountScale(SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())
        // Reference height from which data.y is subtracted, flipping y-down design coordinates
        // into the y-up camera.
        currentHeight = if (World.isLong()) World.VIDEO_HEIGHT else World.BIG_HEIGHT

        touchPosition = Vector3()

        counter = 1
        sceneState = SceneState.EMPTY
        NO_TAP_DELAY = 3f

        // CountEventManager calls this lambda to run the end animation.
        countEventManager = CountEventManager(game, n.number) { runEndAnimation() }
        camera = OrthographicCamera(SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())
        camera.setToOrtho(false, SCREEN_WIDTH.toFloat(), SCREEN_HEIGHT.toFloat())

        homeBtn.setSize(World.getBtnSize(SCREEN_HEIGHT), World.getBtnSize(SCREEN_HEIGHT))
        homeBtn.setOriginCenter()
        homeBtn.setCenter(World.getBtnPos(SCREEN_HEIGHT), SCREEN_HEIGHT - World.getBtnPos(SCREEN_HEIGHT))

        nextBtn.setSize(World.getBtnSize(SCREEN_HEIGHT), World.getBtnSize(SCREEN_HEIGHT))
        nextBtn.setOriginCenter()
        nextBtn.setCenter(SCREEN_WIDTH - World.getBtnPos(SCREEN_HEIGHT), SCREEN_HEIGHT - World.getBtnPos(SCREEN_HEIGHT))

        // Design coordinates come from a 1920-wide layout, 1080 or 1440 high. With SCREEN_WIDTH
        // 1440, widthScale is 0.75, so data.x 400 becomes x 300.
        val heightScale = if (World.isLong()) SCREEN_HEIGHT / 1080f else SCREEN_HEIGHT / 1440f
        val widthScale = SCREEN_WIDTH / 1920f
        val longScale = if (World.isLong()) 0.93f else 1f
        // Declared outside the loop so that afterwards it holds the last count sprite, which sets
        // numberMaxH; with no counts it stays a blank Sprite.
        var sprite = Sprite()
        var i = 1
        for (data in counts!!) {
            sprite = Sprite(game.assets.getTexture("${n.number}" + "_" + data.frame + ".png", Utils.isFreeLetter(n)))


            // THREE gets an extra 0.85 factor on top of the shared scale.
            if (n === Number.THREE) {
                sprite.setSize(sprite.width * scale * longScale * 0.85f, sprite.height * scale * longScale * 0.85f)
            } else {
                sprite.setSize(sprite.width * scale * longScale, sprite.height * scale * longScale)
            }


            val x = data.x * widthScale
            // With currentHeight 1080 and data.y 200, y is 880 * heightScale.
            val y = (currentHeight - data.y) * heightScale

            sprite.setOriginCenter()
            sprite.setCenter(x, y)

            images.put(sprite, false)
            enterSnds.add(game.assets.getSound("AppearS$i.ogg"))
            i++
        }
        // With a last sprite 300 high and imageToNumber 1.5, overlays are 200 high.
        numberMaxH = sprite.height / imageToNumber!!
        numberMaxW = sprite.width / imageToNumber

        setInputProcessor(game)
        // Atlases for the following scene load now; disposeNextScene unloads them only on the home
        // and next paths.
        prepareNextScene()

        game.music = game.assets.getMusic("Level_2_music_L.mp3")

        tapSnd3 = game.assets.getSound("Disappear_3.mp3")

        videoPlayerAndroid = game.playerDelegate.createPlayer(World.WIDTH.toFloat(), World.HEIGHT.toFloat())
        // postRunnable moves the screen switch and dispose onto the render thread.
        videoPlayerAndroid.setOnCompletionListener {
            videoPlayerAndroid.stop()
            Gdx.app.postRunnable {
                done = true
                game.resumed = true
                game.setScreen(TracingScene(game, n))
                dispose()
            }
        }

    }

    override fun show() {

    }


    /**
     * Fires once noTouchTime reaches NO_TAP_DELAY. Setting it to -100 stops a second wave while
     * this one runs, and the callback resets it to 0. Each sprite grows by 0.1 and back, starting
     * 0.12 s after the previous one.
     */
    private fun runWaveAnimation() {
        if (noTouchTime < NO_TAP_DELAY) {
            return
        } else {
            noTouchTime = -100f
        }
        val timeline = Timeline.createSequence()
        timeline.beginParallel()
        var f = 0.01f
        for (entry in images.keys) {
            timeline.push(Tween.to(entry, SpriteAccessor.SCALE_XY, .45f)
                    .targetRelative(0.1f, 0.1f).repeatYoyo(1, 0.01f).ease(Quad.INOUT).delay(f))
            f += 0.12f
        }

        timeline.end().setCallback { type, source -> noTouchTime = 0f }.start(game.tween)
    }

    private fun runEnterAnimation() {
        // render calls this every frame until READY, so the guard lets the timeline start only
        // once.
        if (sceneState !== SceneState.EMPTY) {
            return
        }
        sceneState = SceneState.STARTING

        val timeline = Timeline.createSequence()
        timeline.beginParallel()
        var i = 1
        var f = .15f
        for (entry in images.keys) {
            // Sprites start almost invisible and grow to full size in their own tween.
            entry.setScale(0.0001f)

            // The lambda would capture the changing var i, so each iteration copies it into its
            // own val for the sound index.
            val index = i
            timeline.push(Tween.call { type, source ->
                enterSnds[index - 1].play()
                Gdx.app.log("PLAY", index.toString())
            }.delay(f)).push(Tween.to(entry, SpriteAccessor.SCALE_XY, 1f).target(1f, 1f).ease(Back.OUT).delay(f))
            i++
            f += .15f
        }

        // After the 0.3 s start delay and all tweens, touches are enabled and music starts.
        timeline.end().setCallback { type, source ->
            sceneState = SceneState.READY
            game.playMusic()
        }.delay(0.3f).start(game.tween)
    }

    override fun render(delta: Float) {
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        camera.update()
        // Tweens advance before the done check, so end and exit tweens keep running.
        game.tween.update(delta)
        if (videoReady && videoPlayerAndroid.isPlaying && videoPlayerAndroid.isBuffered) {
            videoPlayerAndroid.render()
        }
        // After done, or while the game is not resumed, only the clear and the video are drawn.
        if (done || !game.resumed) {
            return
        }

        if (sceneState !== SceneState.READY) {
            runEnterAnimation()
        }
        noTouchTime += delta

        runWaveAnimation()

        // When leaving, this frame is drawn into the shared framebuffer so it can be captured.
        if (screenState != NumbersGame.CURRENT_SCREEN) {
            game.fb.begin()
            game.fbUse = true

            Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        }

        game.batch.projectionMatrix = camera.combined
        game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        game.batch.enableBlending()
        game.batch.begin()
        game.batch.setColor(Color.WHITE)
        for (img in images.keys) {
            img.draw(game.batch)
        }

        // Event overlays are drawn above the count sprites.
        for ((k, v) in countEventManager.images.entries) {
            v.draw(game.batch)
        }

        homeBtn.draw(game.batch)
        nextBtn.draw(game.batch)
        game.batch.end()

        // fbUse is true only on the capture pass. The region is flipped vertically so the captured
        // frame draws upright, and it is then drawn to screen before changeScreen.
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

        // Back is handled like the home button unless the scene is ending or done.
        if (Gdx.input.isKeyPressed(Input.Keys.BACK) && !done && !ending) {
            screenState = NumbersGame.HOME_SCREEN
        }
    }


    private fun next() {
        game.music.stop()
        done = true
        Gdx.gl.glClearColor(1f, 1f, 1f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        game.resumed = false
        game.setScreen(TracingScene(game, n))
        dispose()
    }

    private fun changeScreen() {
        done = true

        if (screenState == NumbersGame.NEXT_SCREEN) {

            // The next number indexes Number.values() by n.number; TWENTY wraps to ONE.
            val n1 = if (n === Number.TWENTY) Number.ONE else Number.values()[n.number]

            // Falls back to ONE unless its content is available (zip present or free) and the user
            // is premium or the number is free.
            val number = if ((game.assets.haveZip() || Utils.isFreeLetter(n1)) && (game.isPremium || Utils.isFreeLetter(n1))) n1 else Number.ONE


            game.setScreen(TransitionScene(game, number, frameTexture!!, SCREEN_WIDTH, SCREEN_HEIGHT))
            disposeNextScene()
            dispose()
        } else if (screenState == NumbersGame.HOME_SCREEN) {
            game.setScreen(MainScene(game, frameTexture, n))
            disposeNextScene()
            dispose()
        }
    }

    private fun setInputProcessor(game: NumbersGame) {
        // Replaces the global input processor. touchUp reads Gdx.input.x/y, not its parameters,
        // and always consumes the event.
        Gdx.input.inputProcessor = object : InputAdapter() {


            override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                if (!ending) {
                    if (sceneState === SceneState.READY) {
                        touchPosition.set(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                        camera.unproject(touchPosition)

                        if (homeBtn.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                            // The button pulses; its callback sets screenState, which render acts
                            // on next frame.
                            val tween = Tween.to(homeBtn, SpriteAccessor.SCALE_XY, .15f).targetRelative(0.1f, 0.1f).repeatYoyo(1, 0f).ease(Quad.INOUT)
                            tween.setCallback { type, source -> screenState = NumbersGame.HOME_SCREEN }.start(game.tween)
                        } else if (nextBtn.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                            val tween = Tween.to(nextBtn, SpriteAccessor.SCALE_XY, .15f).targetRelative(0.1f, 0.1f).repeatYoyo(1, 0f).ease(Quad.INOUT)
                            tween.setCallback { type, source -> screenState = NumbersGame.NEXT_SCREEN }.start(game.tween)
                        } else {
                            // filter builds a new map, so onImageClick can change images while
                            // this loop runs; every overlapping sprite under the touch is handled.
                            images.filter { it.key.boundingRectangle.contains(touchPosition.x, touchPosition.y) }.forEach { onImageClick(it.key) }
                        }
                    }
                }
                return true
            }
        }
    }

    private fun onImageClick(s: Sprite) {

        // Marking a sprite true blocks counting it twice; it is removed only when the manager's
        // callback runs.
        if (!images.isEmpty() && images[s] != true) {
            tapSnd3.play()
            noTouchTime = -100f
            images.put(s, true)
            val numberImage = Sprite(game.assets.getTexture("${counter}" + "_c.png", Utils.isFreeLetter(n)))
            World.scale(numberImage, (SCREEN_WIDTH * scale).toInt())

            // Overrides the size just set by World.scale, making the height numberMaxH and keeping
            // the aspect ratio.
            scaleNumberImage(numberImage)
            numberImage.setCenter(s.x + s.width / 2, s.y + s.height / 2)
            numberImage.setOriginCenter()
            numberImage.setScale(0.001f)

            // After this event, noTouchTime -10 delays the next wave by about 13 s (10 back to
            // zero plus the 3 s delay).
            countEventManager.addToQueue(counter, s, numberImage) {
                images.remove(s)
                noTouchTime = -10f
            }
            counter++
        }

    }

    private fun scaleNumberImage(numberImage: Sprite) {
        // A 100x150 image with numberMaxH 200 becomes about 133x200.
        numberImage.setSize(numberImage.width * (numberMaxH / numberImage.height), numberMaxH)
    }

    private fun runEndAnimation() {
        homeBtn.setAlpha(0f)
        nextBtn.setAlpha(0f)
        ending = true
        var i = 1
        var f = .0f
        val timeline = Timeline.createSequence()
        timeline.beginParallel()


        // Keeps the wave from firing again during the end sequence.
        noTouchTime = -1000f

        val heightScale = if (World.isLong()) SCREEN_HEIGHT / 1080f else SCREEN_HEIGHT / 1440f
        val widthScale = SCREEN_WIDTH / 1920f
        for (data in counts!!) {
            val numberImage = Sprite(game.assets.getTexture("${i}" + "_c.png", Utils.isFreeLetter(n)))

            scaleNumberImage(numberImage)
            numberImage.setCenter(data.x * widthScale, (currentHeight - data.y) * heightScale)
            numberImage.setOriginCenter()
            numberImage.setScale(0.001f, 0.001f)

            timeline.push(Tween.to(numberImage, SpriteAccessor.SCALE_XY, .85f).target(1f, 1f).ease(Back.OUT).delay(f))
            f += 0.14f
            i++
            images.put(numberImage, true)
        }
        timeline.end().setCallback { type, source ->
            if (!done) {
                var f = 0f
                val timeline = Timeline.createSequence()
                timeline.beginParallel()
                for (sprite in images.keys) {
                    timeline.push(Tween.to(sprite, SpriteAccessor.SCALE_XY, .3f)
                            .target(0.000001f, 0.000001f).ease(Cubic.IN).delay(f))
                    // Stagger shrinks with image count: with 5 images each starts 0.11 s after the
                    // last.
                    f += 0.4f / images.size + 0.03f
                }

                // Delay grows with image count: with 5 images the shrink starts after 1.6 s.
                timeline.end().setCallback { type, source -> playEndVideo() }.delay(images.size * 0.1f + 1.1f).start(game.tween)
            }
        }.delay(0.2f).start(game.tween)

    }

    private fun playEndVideo() {
        // MathUtils.random(int, int) is inclusive, so one of three videos is chosen.
        val videoNumber = MathUtils.random(1, 3)
        val video = game.assets.getVideoAsset("count$videoNumber.m4v")

        val videoSound = game.assets.getSound("count_scene/video/count$videoNumber.mp3")
        try {

            // On FileNotFoundException the trace is printed and no video starts.
            videoPlayerAndroid.play(video)
            videoSound.play(1f)

            // Non-daemon timer that cancels itself after its one run so its thread can end.
            val videoReadyTimer = Timer("videoReady", false)
            videoReadyTimer.schedule(object : TimerTask() {
                override fun run() {
                    videoReady = true
                    videoReadyTimer.cancel()
                }
            }, 400)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Loads the atlases used by the next scene.
     */
    private fun prepareNextScene() {
        game.assets.loadAtlas("${n.fruit}.atlas", Utils.isFreeLetter(n))
        game.assets.loadAtlas("${n.bug}.atlas", Utils.isFreeLetter(n.bug))
        game.assets.loadAtlas("${n.kid}.atlas", true)
    }

    /**
     * Unloads the atlases loaded by prepareNextScene().
     */
    private fun disposeNextScene() {
        game.assets.unloadAtlas("${n.fruit}.atlas", Utils.isFreeLetter(n.fruit))
        game.assets.unloadAtlas("${n.bug}.atlas", Utils.isFreeLetter(n.bug))
        game.assets.unloadAtlas("${n.kid}.atlas", true)
    }

    override fun hide() {

    }

    override fun pause() {

    }

    override fun resize(width: Int, height: Int) {

    }

    override fun resume() {

    }

    override fun dispose() {
        game.stopMusic()

        for (data in counts!!) {
            game.assets.unloadTexture("${n.number}_${data.frame}.png", Utils.isFreeLetter(n))
        }
        run {
            var i = 1
            // Only overlays shown by taps, 1..counter-1, are unloaded here; with counter 1 the
            // loop is skipped.
            val last = counter - 1
            if (i <= last) {
                while (true) {
                    game.assets.unloadTexture("${i}_c.png", Utils.isFreeLetter(n))
                    if (i == last) {
                        break
                    } else {
                        ++i
                    }
                }
            }
        }

        var i = 1
        // Unloads the per-number voice sounds and AppearS sounds for 1..n.number.
        val last = n.number
        if (i <= last) {
            while (true) {
                game.assets.unloadSound("count_scene/${n.number}/${n.number}_$i.mp3")
                game.assets.unloadSound("AppearS$i.ogg")
                if (i == last) {
                    break
                } else {
                    ++i
                }
            }
        }

        tapSnd3.dispose()
        game.assets.unloadSound("Disappear_3.mp3")
    }

}
