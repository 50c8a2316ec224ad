/*
 * Runs one tracing round for a single Number. The child drags a bug along each stroke of the
 * digit, and each stroke is a Catmull-Rom spline whose progress is the spline parameter current.x.
 * Each stroke has an offscreen mask drawn over the filled letter image, and eraseMask rubs holes
 * in it along the traced path so the fill shows through. An intro timeline grows the empty outline
 * and then unlocks input. From then on, touchDragged moves the bug through moveTo and tweens, and
 * changeAnimation and updateAnimation chain the bug, fruit and kid clips. An OUT clip ending calls
 * pathCompleted to advance the stroke, and after the last stroke FINAL plays a victory video whose
 * completion sets NEXT_SCREEN for render to act on.
 */
package com.zalvatra.numbers.scene

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenCallback
import aurelienribon.tweenengine.equations.Circ
import aurelienribon.tweenengine.equations.Linear
import aurelienribon.tweenengine.equations.Quad

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.Screen
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.PolygonRegion
import com.badlogic.gdx.graphics.g2d.PolygonSprite
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer
import com.badlogic.gdx.math.CatmullRomSpline
import com.badlogic.gdx.math.EarClippingTriangulator
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.zalvatra.core.video.VideoPlayer
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.numbers.animation.Animator
import com.zalvatra.numbers.animation.Interact
import com.zalvatra.numbers.tween.SpriteAccessor
import com.zalvatra.numbers.tween.Vector2Accessor
import com.zalvatra.numbers.ui.Number
import com.zalvatra.numbers.ui.World
import com.zalvatra.numbers.utils.Fruit
import com.zalvatra.numbers.utils.LetterPath
import com.zalvatra.numbers.utils.Utils

import java.io.FileNotFoundException
import java.util.ArrayList

/**
 * A libGDX Screen driven through the shared game.tween manager and game.batch. The constructor
 * must run calculateLetterSize before createPath, because the masks and path positions read
 * scaleXY, startX, startY and the size of back.
 */
class TracingScene(private val game: NumbersGame, private val n: Number) : Screen {

    /**
     * Holds the current Interact state. Its hasFruit, hasBug and hasKid results decide which clips
     * restart when the state changes.
     */
    private val animator: Animator = Animator()
    /**
     * Clock for the intro grass and the grass layers. drawStart advances it before started is set
     * and applyDelta advances it afterwards, and setGrassAnimation looks at it only while it is
     * below 10 s.
     */
    private var startStateTime: Float = 0f
    private var stateTime: Float = 0f
    private var kidStateTime: Float = 0f
    private var fruitStateTime: Float = 0f
    /**
     * Idle timer that triggers WAIT. touchDown sets it to -8000 so WAIT cannot fire while a finger
     * is down, and touchUp sets it back to 0.
     */
    private var waitingTime: Float = 0f
    /**
     * Time the finger has been held since the last down or drag. Under 0.3 s at release counts as
     * a tap, and over 0.6 s on the bug starts PRESSURE.
     */
    private var pressedTime: Float = 0f
    private var dotsTime: Float = 0f
    private var bugStateTime: Float = 0f
    /**
     * Number of whole dot-animation loops elapsed. For example, 10 frames at 0.033 s give a 0.33 s
     * loop, so at dotsTime 1.0 it is 3.
     */
    private var currentDot: Int = 0

    /**
     * CURRENT_SCREEN while playing. The button tweens or the video completion set NEXT_SCREEN or
     * HOME_SCREEN, and render then captures the frame and calls changeScreen.
     */
    private var screenState: Int = NumbersGame.CURRENT_SCREEN
    /**
     * Last frame captured from game.fb, handed to the next scene.
     */
    private var frameTexture: TextureRegion? = null
    private var letterW: Float = 0f
    private var letterH: Float = 0f
    /**
     * Offset that places path units on the world. A path point (x, y) lands at startX + x *
     * scaleXY, startY + WORLD_HEIGHT - y * scaleXY, with y flipped because path y grows downward.
     */
    private var startX: Int = 0
    private var startY: Int = 0
    private var keyFrame: TextureAtlas.AtlasRegion? = null
    private var fruit: Sprite? = null
    private var dot: Sprite? = null
    private var bug: Sprite? = null

    private val green: Texture
    private val fruitAtlas: TextureAtlas
    private val bugAtlas: TextureAtlas
    private val kidAtlas: TextureAtlas
    private val grassBackAtlasIdle: TextureAtlas
    private val grassFrontAtlasIdle: TextureAtlas
    private val bushAtlas: TextureAtlas

    private var kidAnimation: Animation<TextureAtlas.AtlasRegion>? = null
    private var fruitAnimation: Animation<TextureAtlas.AtlasRegion>? = null
    private var bugAnimation: Animation<TextureAtlas.AtlasRegion>? = null
    private val defaultDot: TextureAtlas.AtlasRegion
    private val dotAnimationTotalDuration: Float
    private val dotAnimation: Animation<TextureAtlas.AtlasRegion>
    private var grassFrontAnimation: Animation<TextureAtlas.AtlasRegion>? = null
    private var grassBackAnimation: Animation<TextureAtlas.AtlasRegion>? = null
    private var bushAnimation: Animation<TextureAtlas.AtlasRegion>? = null
    private val grassScale: Float

    private val touchPosition = Vector3()
    private val dragPosition = Vector3()
    private var showingAnimation: Boolean = false
    /**
     * x is the bug's progress along the current spline as a parameter from 0 to 1. Tweens animate
     * it through Vector2Accessor.POSITION_X, and y is unused.
     */
    private val current = Vector2(PATH_START_POINT, 0f)
    /**
     * Value of current.x when the stroke began. drawDots spaces its dots from this point.
     */
    private var currentStartPos = PATH_START_POINT
    private var temp: Vector2 = Vector2()
    private var tempAngle: Vector2 = Vector2()

    /**
     * Spline parameter where the fruit sits at the end of the stroke, recomputed for each stroke
     * by calculatePathPositions.
     */
    private var fruitPathPosition = 0.9f
    /**
     * Divisor for the fruit size. A larger value gives a smaller fruit.
     */
    private var fruitScale = 3.4f

    /**
     * Spline-parameter step used by the closest-point walk in moveTo, and as a small lead or lag
     * when placing the bug and dots.
     */
    private val lineStep: Float
    private val WORLD_WIDTH = World.WIDTH
    private val WORLD_HEIGHT = World.HEIGHT
    private val camera: OrthographicCamera

    /**
     * One frame buffer per mask polygon, index-aligned with lp.masks and scratchRegions. Entries
     * before currentPath are disposed as strokes finish.
     */
    private var scratchFBOs: MutableList<FrameBuffer>? = null
    private var scratchRegions: MutableList<TextureRegion>? = null
    /**
     * Brush stamped by eraseMask. It is an eraseWidth by eraseHeight texture with only half its
     * height filled opaque white.
     */
    private var clearBrush: TextureRegion? = null
    /**
     * letterH / 100, so one path unit is a hundredth of the letter's on-screen height.
     */
    private var scaleXY: Float = 0f
    private var lp: LetterPath? = null
    private var paths: com.badlogic.gdx.utils.Array<CatmullRomSpline<Vector2>>? = null
    private var currentPath: Int = 0
    private val back: Sprite
    private val letter: Sprite

    private var homeBtn: Sprite? = null
    private var nextBtn: Sprite? = null
    private var videoReady: Boolean = false
    /**
     * Native texture height of the empty letter divided by its on-screen height. Brush sizes
     * divide by it; for example, a 1000 px texture shown 500 tall gives 2, an eraseWidth of 110
     * and an eraseHeight of 125.
     */
    private var maskScale: Float = 0f
    private var eraseWidth: Int = 0
    private var eraseHeight: Int = 0

    /**
     * False during the intro timeline. Until it is set, render only calls drawStart and all
     * touches are ignored.
     */
    private var started = false
    /**
     * Whether the current gesture has grabbed the bug. touchDown sets it, a drag can set it later,
     * and moveTo clears it when the finger strays too far.
     */
    private var bugTouch: Boolean = false
    /**
     * Steps the press sound from 1 to 2 to 3 over successive PRESSURE loops. changeSound resets it
     * to 0.
     */
    private var pressCount: Int = 0

    private val drag = Vector2()
    private var jumpSnd: Sound? = null
    private var noSnd: Sound? = null
    private var pressSnd1: Sound? = null
    private var pressSnd2: Sound? = null
    private var pressSnd3: Sound? = null
    private var runSnd: Sound? = null
    private var moveSnd: Sound? = null
    private var yesSnd: Sound? = null
    private var wingsSnd: Sound? = null
    private var eatSnd: Sound? = null
    private var inSnd: Sound? = null
    private var outSnd: Sound? = null
    private var touchSnd: Sound? = null
    private var victorySnd: Sound? = null
    private var kidCore: Sound? = null

    private val videoPlayerAndroid: VideoPlayer

    /**
     * Touches are ignored while the game is paused, while a stroke-end animation plays, before the
     * intro ends, and before drawBug has created the first bug sprite.
     */
    private val isNoTouch: Boolean
        get() = !game.resumed || showingAnimation || !started || bug == null

    init {
        // Adjusts the fruit size for the world's aspect ratio. For a 16:9 world, 3.4 * 1.778 / 1.6
        // gives about 3.78.
        fruitScale = fruitScale * (WORLD_WIDTH.toFloat() / WORLD_HEIGHT) / 1.6f
        if (n.fruit == "raspberry") {
            fruitScale /= 1.25f
        }
        this.camera = OrthographicCamera(WORLD_WIDTH.toFloat(), WORLD_HEIGHT.toFloat())
        camera.setToOrtho(false, WORLD_WIDTH.toFloat(), WORLD_HEIGHT.toFloat())
        green = game.assets.getTexture("green.png", true)
        green.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat)

        fruitAtlas = game.assets.getAtlas(n.fruit + ".atlas", Utils.isFreeLetter(n.fruit))
        val pinAtlas = game.assets.getAtlas("pins.atlas", true)
        bugAtlas = game.assets.getAtlas(n.bug + ".atlas", Utils.isFreeLetter(n.bug))
        kidAtlas = game.assets.getAtlas(n.kid + ".atlas", true)
        val grassBackAtlasIn = game.assets.getAtlas("grass_back_in.atlas", true)
        this.grassBackAtlasIdle = game.assets.getAtlas("grass_back_idle.atlas", true)
        val grassFrontAtlasIn = game.assets.getAtlas("grass_front_in.atlas", true)
        this.grassFrontAtlasIdle = game.assets.getAtlas("grass_front_idle.atlas", true)
        this.bushAtlas = game.assets.getAtlas(n.bush + ".atlas", Utils.isFreeLetter(n.bush))
        kidAnimation = animator.kid(kidAtlas, n.kid)
        fruitAnimation = animator.fruit(fruitAtlas, n.fruit)
        bugAnimation = animator.bug(bugAtlas, n.bug)
        val dotsArray = pinAtlas.findRegions(n.dot + "/" + n.dot)
        defaultDot = dotsArray.get(0)

        // Length of one full loop of the dot animation, which applyDelta uses to count loops.
        dotAnimationTotalDuration = DOT_FRAME_DURATION * dotsArray.size
        dotAnimation = Animation(DOT_FRAME_DURATION, dotsArray, Animation.PlayMode.LOOP)
        grassFrontAnimation = Animation(0.044f, grassFrontAtlasIn.findRegions("grass_front_in"), Animation.PlayMode.NORMAL)
        grassBackAnimation = Animation(0.044f, grassBackAtlasIn.findRegions("grass_back_in"), Animation.PlayMode.NORMAL)
        bushAnimation = Animation(0.033f, bushAtlas.findRegions(n.bush + "_in/" + n.bush + "_in"), Animation.PlayMode.NORMAL)
        // Common scale for all atlas art, relative to a 960-wide layout. For example, a 1920-wide
        // world gives 2.
        grassScale = WORLD_WIDTH.toFloat() / GRASS_WIDTH

        lineStep = 0.00075f
        this.back = Sprite(game.assets.getTexture(n.number.toString() + "_filled.png", Utils.isFreeLetter(n)))
        // Runs while back still has its texture's natural size, so letterW keeps the image's
        // aspect ratio.
        calculateLetterSize()
        back.setSize(letterH * (back.width / back.height), letterH)
        setPositionForLetter(back)
        letter = Sprite(game.assets.getTexture(n.number.toString() + "_empty.png", Utils.isFreeLetter(n)))
        // Read before letter is resized, so this is the texture's native height over letterH.
        maskScale = letter.getHeight() / letterH
        letter.setSize(letterH * (letter.getWidth() / letter.getHeight()), letterH)
        setPositionForLetter(letter)
        letter.setOriginCenter()
        // The outline starts almost invisible, and the timeline below grows it.
        letter.setScale(0.001f)
        eraseWidth = (220 / maskScale).toInt()
        eraseHeight = (250 / maskScale).toInt()

        // After a 1 s delay, the outline scales to 1 over 0.7 s, then bumps up 0.02 and back once.
        // The callback on that bump tween is the only place that sets started, installs input and
        // starts the music.
        val letterAnim = Timeline.createSequence()
        letterAnim.beginSequence()
        letterAnim.push(Tween.to(letter, SpriteAccessor.SCALE_XY, 0.7f).target(1f, 1f).ease(Circ.OUT))
                .push(Tween.to(letter, SpriteAccessor.SCALE_XY, 0.1f).targetRelative(0.02f, 0.02f)
                        .repeatYoyo(1, 0.001f).ease(Linear.INOUT)
                        .setCallback { type, source ->
                            started = true
                            // Installing input here, rather than in the constructor, keeps touches
                            // inert until the outline has finished growing.
                            setInputProcessor()
                            changeAnimation(Interact.APPEAR)
                            // Re-applies the size and centre after the scale tweens, so the
                            // outline matches back exactly.
                            letter.setSize(letterH * (letter.getWidth() / letter.getHeight()), letterH)
                            setPositionForLetter(letter)
                            game.playMusic()
                        })
                .delay(1f).start(game.tween)
        // Needs back positioned and the letter metrics computed, because createMask and
        // calculatePathPositions read them.
        createPath()
        createBtns(game)
        initSounds()
        game.music = game.assets.getMusic("Level_2_music_L.mp3")

        // When the victory video finishes it is stopped and NEXT_SCREEN is set; render then
        // captures the frame and leaves.
        videoPlayerAndroid = game.playerDelegate.createPlayer(WORLD_WIDTH.toFloat(), WORLD_HEIGHT.toFloat())
        videoPlayerAndroid.setOnCompletionListener { handle ->
            videoPlayerAndroid.stop()
            videoReady = false
            screenState = NumbersGame.NEXT_SCREEN
        }
    }

    private fun nextLevel() {
        game.music!!.stop()
        Gdx.input.inputProcessor = null
        // TWENTY wraps around to ONE.
        if (n == Number.TWENTY) game.setScreen(TransitionScene(game, Number.ONE, frameTexture!!, WORLD_WIDTH, World.HEIGHT))
        else {
            // Indexes values() with n.number, which picks the constant after n when number is one
            // more than the enum ordinal.
            var nextNumber = Number.values()[n.number]
            // The next digit is kept only if the zip assets are present or it is a free letter,
            // and also the player is premium or it is free; otherwise the round restarts at ONE.
            nextNumber = if (game.assets.haveZip() || Utils.isFreeLetter(nextNumber)) {
                if (game.isPremium || Utils.isFreeLetter(nextNumber))
                    nextNumber
                else
                    Number.ONE
            } else
                Number.ONE
            game.setScreen(TransitionScene(game, nextNumber, frameTexture!!, WORLD_WIDTH, World.HEIGHT))
        }
    }

    private fun changeScreen() {
        // The new screen is set before this scene is disposed.
        if (screenState == NumbersGame.NEXT_SCREEN) {
            nextLevel()
            dispose()
            return
        }
        if (screenState == NumbersGame.HOME_SCREEN) {
            game.setScreen(MainScene(game, frameTexture, n))
            dispose()
        }
    }

    private fun setPositionForLetter(letter: Sprite) {
        letter.setCenter((WORLD_WIDTH / 2).toFloat(), WORLD_HEIGHT * 0.56f)
    }

    private fun createBtns(game: NumbersGame) {
        homeBtn = Sprite(game.assets.getTexture("home_btn.png", true))
        homeBtn!!.setSize(World.getBtnSize(World.HEIGHT), World.getBtnSize(World.HEIGHT))
        homeBtn!!.setCenter(World.getBtnPos(World.HEIGHT), (WORLD_HEIGHT - World.getBtnPos(World.HEIGHT)).toFloat())

        nextBtn = Sprite(game.assets.getTexture("next_btn.png", true))
        nextBtn!!.setSize(World.getBtnSize(World.HEIGHT), World.getBtnSize(World.HEIGHT))
        nextBtn!!.setCenter((WORLD_WIDTH - World.getBtnPos(World.HEIGHT)).toFloat(), (WORLD_HEIGHT - World.getBtnPos(World.HEIGHT)).toFloat())
    }

    private fun initSounds() {
        jumpSnd = game.assets.getSound("Bug_jump_b1.mp3")
        noSnd = game.assets.getSound("Bug_No_1.mp3")
        pressSnd1 = game.assets.getSound("Bug_Press_1.mp3")
        pressSnd2 = game.assets.getSound("Bug_Press_b2.mp3")
        pressSnd3 = game.assets.getSound("Bug_Press_b3.mp3")
        runSnd = game.assets.getSound("Bug_Move_51.mp3")
        moveSnd = game.assets.getSound("Bug_Move_Fld_a1.mp3")
        yesSnd = game.assets.getSound("Bug_Pause_b1.mp3")
        wingsSnd = game.assets.getSound("Bug_Wings_1.mp3")
        eatSnd = game.assets.getSound("Bug_eat.mp3")
        inSnd = game.assets.getSound("Bug_appear.mp3")
        outSnd = game.assets.getSound("Bug_disappear.mp3")
        touchSnd = game.assets.getSound("Bug_On_Tch.mp3")

        // Chooses a victory sound from the digit modulo 3. dispose repeats the same choice to
        // unload it, so the two must stay in step.
        var number = Utils.letterToInt(n) % 3
        var fileName = "win_cake.mp3"
        when (number) {
            0 -> fileName = "win_confeti.mp3"
            1 -> fileName = "win_balloon.mp3"
            2 -> fileName = "win_cake.mp3"
        }
        victorySnd = game.assets.getSound(fileName)
        kidCore = game.assets.getSound(n.kid.toLowerCase() + "_corr.mp3")
    }

    /**
     * Builds one mask per polygon in lp.masks. Each is drawn into a frame buffer the size of back:
     * opaque white inside the polygon, transparent elsewhere. Drawn over back, it hides the fill
     * until eraseMask clears it.
     */
    private fun createMask(lp: LetterPath) {
        val width = eraseWidth
        val height = eraseHeight / 2
        var pixmap = Pixmap(eraseWidth, eraseHeight, Pixmap.Format.RGBA4444)
        pixmap.setColor(1f, 1f, 1f, 1f)
        pixmap.fillRectangle(0, 0, width, height)
        clearBrush = TextureRegion(Texture(pixmap))
        pixmap.dispose()

        val w = back.width.toInt()
        val h = back.height.toInt()
        pixmap = Pixmap(w, h, Pixmap.Format.RGBA4444)
        pixmap.setColor(1f, 1f, 1f, 1f)
        pixmap.fillRectangle(0, 0, w, h)
        val whiteTexture = Texture(pixmap)
        pixmap.dispose()

        // Converts path units to pixels and then stretches by the world-to-back ratio used when
        // drawing into the back-sized buffer.
        val scaleX = scaleXY * (WORLD_WIDTH.toFloat() / back.width)
        val scaleY = scaleXY * (WORLD_HEIGHT.toFloat() / back.height)

        scratchFBOs = ArrayList(lp.masks.size)
        scratchRegions = ArrayList(lp.masks.size)

        val triangulator = EarClippingTriangulator()
        val batch = PolygonSpriteBatch()

        for (i in lp.masks.indices) {
            // The vertex array is scaled in place, so the same mask data must not pass through
            // here twice.
            val verts = lp.masks[i].parts
            for (j in verts.indices) {
                if (j % 2 == 0) {
                    verts[j] *= scaleX
                } else {
                    // Flips y from path units, where y grows downward, to GL coordinates, where y
                    // grows upward.
                    verts[j] = WORLD_HEIGHT - verts[j] * scaleY
                }
            }
            val triangleIndices = triangulator.computeTriangles(verts, 0, verts.size)
            val polyReg = PolygonRegion(TextureRegion(whiteTexture), verts, triangleIndices.items)
            val sprite = PolygonSprite(polyReg)
            val builder = GLFrameBuffer.FrameBufferBuilder(w, h)
            builder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444)
            val fbo = builder.build()
            scratchFBOs!!.add(fbo)
            val scratchRegion = TextureRegion(fbo.colorBufferTexture)
            scratchRegions!!.add(scratchRegion)
            // Flipped because frame-buffer textures are stored upside down relative to batch
            // drawing.
            scratchRegion.flip(false, true)
            fbo.begin()
            // Transparent clear, so only the polygon area of the mask hides the filled letter.
            Gdx.gl.glClearColor(1f, 1f, 1f, 0f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            batch.begin()
            sprite.draw(batch)
            batch.end()
            fbo.end()
        }
        batch.dispose()
        whiteTexture.dispose()
    }

    private fun createPath() {
        // Loads the stroke data for this digit. Each stroke becomes an open spline, and the masks
        // and first-stroke positions are built from it.
        lp = Utils.getLetterPath(n.number.toString())
        paths = com.badlogic.gdx.utils.Array(lp!!.paths.size)
        for (i in lp!!.paths.indices) {
            val line = lp!!.paths[i]
            paths!!.add(CatmullRomSpline<Vector2>(line.points, false))
        }
        createMask(lp!!)
        calculatePathPositions()
    }

    private fun setInputProcessor() {
        Gdx.input.inputProcessor = object : InputAdapter() {
            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                if (isNoTouch) return true
                pressedTime = 0f
                // A large negative value keeps the WAIT prompt from firing until touchUp resets
                // the timer.
                waitingTime = -8000f
                touchPosition.set(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                camera.unproject(touchPosition)
                drag.set(touchPosition.x, touchPosition.y)
                // The gesture only drives the bug if it starts on the bug or enters it later in
                // the drag.
                bugTouch = bug!!.boundingRectangle.contains(drag)
                if (bugTouch)
                    touchSnd!!.play()
                return super.touchDown(screenX, screenY, pointer, button)
            }

            override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
                if (isNoTouch) return true
                pressedTime = 0f
                dragPosition.set(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                camera.unproject(dragPosition)
                drag.set(dragPosition.x, dragPosition.y)
                touchPosition.set(bug!!.x + bug!!.getWidth() / 2, bug!!.y + bug!!.getHeight() / 2, 0f)
                // Ignores movement within 12 * grassScale of the bug's centre, where the direction
                // to the finger is unstable.
                if (Vector2.dst(touchPosition.x, touchPosition.y, dragPosition.x, dragPosition.y) < 12 * grassScale) return true

                // The spline tangent at the bug's progress gives the direction the stroke runs
                // there.
                temp = paths!!.get(currentPath).derivativeAt(temp, current.x)
                // bearing negates the y difference, which matches path units whose y grows
                // downward, so both angles use one convention. A difference over 269 covers
                // wraparound; for example, a tangent of 350° and a finger bearing of 5° differ by
                // 345 and are accepted.
                val fromTouch = bearing(touchPosition.x.toDouble(), touchPosition.y.toDouble(), drag.x.toDouble(), drag.y.toDouble())
                val fitCurve = temp.angle().toDouble()
                // Check that the curve direction more or less matches the direction from touch to finger
                if (Math.abs(fitCurve - fromTouch) < 89 || Math.abs(fitCurve - fromTouch) > 269) {
                    if (bugTouch) {// Drag animation
                        // Distance is measured from a point just behind the bug, so moveTo can
                        // tell whether the finger is ahead.
                        temp = paths!!.get(currentPath).valueAt(temp, current.x - lineStep)
                        temp.set(startX + temp.x * scaleXY, startY + WORLD_HEIGHT - temp.y * scaleXY)
                        val startDst = Vector2.dst(drag.x, drag.y, temp.x, temp.y)
                        val nextPosX = moveTo(drag, current.x, startDst)
                        // Duration is 5 / startDst seconds: a finger 50 px away gives 0.1 s and
                        // 200 px gives 0.025 s, so far drags catch up quickly. On completion,
                        // current.x is snapped up to the target if it fell short.
                        val tw = Tween.to(current, Vector2Accessor.POSITION_X, 100 / startDst * 0.05f).target(nextPosX)
                        tw.setCallback { type, source -> if (type == TweenCallback.COMPLETE && current.x < nextPosX) current.set(nextPosX, current.y) }.start(game.tween)

                        // Reads current.x as earlier tweens left it. Beyond 0.85, the stroke
                        // counts as done and its tail is rubbed out in one go.
                        if (current.x > 0.85f) {// drag ends of letter
                            eraseEndOfCurrent()
                            showingAnimation = true
                            // A stroke that is not the last waits for the OUT clip, which calls
                            // pathCompleted when updateAnimation sees it end. The last stroke
                            // completes at once.
                            if (currentPath != paths!!.size - 1)
                                changeAnimation(Interact.OUT)
                            else pathCompleted()
                            return true
                        }
                    }
                } else {
                    // A drag in the wrong direction only triggers NO if the finger has left the
                    // bug after grabbing it.
                    if (!bug!!.boundingRectangle.contains(drag) && bugTouch) changeAnimation(Interact.NO)
                }
                if (!bugTouch) bugTouch = bug!!.boundingRectangle.contains(drag)
                return true
            }

            override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                if (isNoTouch) return true
                waitingTime = 0f
                touchPosition.set(Gdx.input.x.toFloat(), Gdx.input.y.toFloat(), 0f)
                camera.unproject(touchPosition)
                // After a button is hit, the tap handling below still runs.
                if (homeBtn!!.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                    homeClick()
                } else if (nextBtn!!.boundingRectangle.contains(touchPosition.x, touchPosition.y)) {
                    nextClick()
                }
                // A short press is a tap: JUMP if it was on the bug, otherwise ATTENTION. This is
                // skipped while NO is showing.
                if (pressedTime < 0.3f && animator.interact != Interact.NO) {
                    changeAnimation(if (bugTouch) Interact.JUMP else Interact.ATTENTION)
                    return true
                } else if (animator.interact === Interact.YES || animator.interact === Interact.PRESSURE) {
                    changeAnimation(if (bugTouch) Interact.IDLE else Interact.ATTENTION)
                }
                return super.touchUp(screenX, screenY, pointer, button)
            }
        }
    }

    private fun eraseEndOfCurrent() {
        // Stamps the brush at spline parameters from 0.92 upward in steps of 0.01, past the end of
        // the curve, so the stroke's tip is fully revealed.
        var i = 0.92f
        while (i <= 1.05f) {
            erase(i)
            i += 0.01f
        }
    }

    // Direction from a to b in degrees, 0..360, with screen y pointing down
    private fun bearing(a1: Double, a2: Double, b1: Double, b2: Double): Double {
        val bearing: Double = Math.atan2(a2 - b2, b1 - a1)
        return 180.0 / Math.PI * (if (bearing < 0.0) bearing + 2 * Math.PI else bearing)
    }

    override fun render(delta: Float) {
        game.tween.update(delta)
        // Leaves for the main scene. This one is disposed first, so that it does not stop the
        // music the main scene starts, and its tweens are killed, so that the intro's callback
        // does not take the input back.
        if (Gdx.input.isKeyPressed(Input.Keys.BACK)) {
            game.tween.killAll()
            dispose()
            game.setScreen(MainScene(game, true))
            return
        }
        // While paused, only a white screen is drawn and no clocks advance.
        if (!game.resumed) {
            Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            return
        }
        if (!started) {
            drawStart(delta)
            return
        }
        // Swaps the intro grass and bush clips for their idle loops, checked only during the first
        // 10 s of the clock.
        if (startStateTime < 10f) setGrassAnimation()
        updateAnimation()

        // Clear screen
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        // The video is drawn straight to the screen, under everything the batch draws next.
        if (videoReady)
            videoPlayerAndroid.render()

        // When leaving, or while the video plays, the scene is drawn into game.fb. The frame can
        // then become frameTexture, and the clear below hits that buffer instead of the video
        // already on screen.
        if (screenState != NumbersGame.CURRENT_SCREEN || videoPlayerAndroid.isPlaying && videoPlayerAndroid.isBuffered) {
            game.fb.begin()
            game.fbUse = true
        }
        game.batch.begin()
        // Clear screen
        if (!videoReady)
            Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        else
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)

        // The scene only switches to video mode once the kid clock has passed 0.4 s, which gives
        // the final clip a moment before the video takes over.
        if (videoPlayerAndroid.isPlaying && videoPlayerAndroid.isBuffered && kidStateTime > 0.4f)
            videoReady = true

        camera.update()
        game.batch.projectionMatrix = camera.combined
        game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        game.batch.enableBlending()

        game.batch.setColor(Color.WHITE)
        back.draw(game.batch)
        // Only masks from currentPath on are drawn. Finished strokes leave the fill fully visible,
        // and their buffers have already been disposed.
        for (i in scratchRegions!!.indices) {
            if (i >= currentPath) {
                val region = scratchRegions!![i]
                region.texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat)
                region.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
                game.batch.draw(region, back.x, back.y,
                        region.texture.width.toFloat(), region.texture.height.toFloat())
            }
        }

        // Layer order, back to front: fill, masks, ground, dots, outline, fruit, bug, then
        // buttons.
        drawBottom()
        drawDots()
        letter.draw(game.batch)
        drawFruit()
        drawBug()

        if (!videoReady) {
            homeBtn!!.draw(game.batch)
            nextBtn!!.draw(game.batch)
        }

        game.batch.end()
        // Keeps the captured frame for the next scene and blits it to the screen so this frame
        // still shows.
        if (game.fbUse) {
            game.fb.end()
            game.fbUse = false
            frameTexture = TextureRegion(game.fb.colorBufferTexture)
            frameTexture!!.flip(false, true)
            game.batch.begin()
            game.batch.draw(frameTexture!!, 0f, 0f, WORLD_WIDTH.toFloat(), WORLD_HEIGHT.toFloat())
            game.batch.end()
        }
        if (screenState != NumbersGame.CURRENT_SCREEN) changeScreen()
        applyDelta(delta)

        // After 7 s idle, WAIT plays and the timer drops to -7, so the next prompt needs 14 s.
        if (waitingTime > WAITING_TERM && animator.interact !== Interact.FINAL) {
            changeAnimation(Interact.WAIT)
            waitingTime = WAITING_TERM * -1
        }

        if (Gdx.input.isTouched && !showingAnimation) {
            pressedTime += delta
            // A hold of over 0.6 s on the bug switches to PRESSURE, unless NO is playing.
            if (pressedTime > 0.6f && bugTouch && animator.interact !== Interact.NO)
                changeAnimation(Interact.PRESSURE)
        }
    }

    private fun drawStart(delta: Float) {
        camera.update()
        game.batch.projectionMatrix = camera.combined
        game.batch.begin()

        Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        letter.draw(game.batch)
        drawKeyFrame(grassBackAnimation!!.getKeyFrame(startStateTime), 0f, -10f * grassScale, 0, grassScale)
        drawKeyFrame(grassFrontAnimation!!.getKeyFrame(startStateTime), 0f, -10f * grassScale, 0, grassScale)
        game.batch.end()
        // Advances only the intro clock, since the other clocks must not run before play starts.
        startStateTime += delta
    }

    private fun applyDelta(delta: Float) {
        waitingTime += delta
        stateTime += delta
        kidStateTime += delta
        fruitStateTime += delta
        bugStateTime += delta
        startStateTime += delta
        dotsTime += delta
        // Integer division counts whole dot loops, and drawDots turns that count into which dot is
        // animated.
        currentDot = (dotsTime / dotAnimationTotalDuration).toInt()
    }

    private fun setGrassAnimation() {
        // Once an intro clip ends, it is replaced by its idle loop and the intro atlas is
        // unloaded. The grass keeps its shared clock, while the bush clock restarts at 0 so the
        // loop begins at its first frame.
        if (grassFrontAnimation!!.isAnimationFinished(startStateTime)) {
            grassFrontAnimation = Animation(0.066f, grassFrontAtlasIdle.findRegions("grass_front_idle"), Animation.PlayMode.LOOP)
            game.assets.unloadAtlas("grass_front_in.atlas", true)
        }
        if (bushAnimation!!.isAnimationFinished(stateTime)) {
            bushAnimation = Animation(0.066f, bushAtlas.findRegions(n.bush + "_idle/" + n.bush + "_idle"), Animation.PlayMode.LOOP)
            stateTime = 0f
        }
        if (grassBackAnimation!!.isAnimationFinished(startStateTime)) {
            grassBackAnimation = Animation(0.066f, grassBackAtlasIdle.findRegions("grass_back_idle"), Animation.PlayMode.LOOP)
            game.assets.unloadAtlas("grass_back_in.atlas", true)
        }
    }

    private fun drawDots() {
        val dots = lp!!.dots[currentPath]
        if (dots == 0) return
        // Picks which dot animates, one per loop. If that dot is behind the bug and the bug is not
        // running, it is remapped into the remaining dots; for example, with 5 dots, currentDot 7
        // gives 2 and current.x 0.7 gives 3, so 2 % 2 + 3 = 3.
        var currIndex = currentDot % dots
        val curr = (dots * current.x).toInt() % dots
        if (currIndex < curr && animator.interact !== Interact.YES) {
            currIndex = currIndex % (dots - curr) + curr
        }
        // Spreads the dots between the stroke start and the fruit. For example, with
        // fruitPathPosition 0.9 and a start of 0.015, the width is 1 - 0.1 * 2.7 - 0.015 = 0.715,
        // and 5 dots give a step of about 0.119.
        val widthPath = 1 - (1 - fruitPathPosition) * (fruitPathPosition * 3f) - currentStartPos
        val startDotStep = adjustDotStep(widthPath / (dots + 1))
        val k = 1 - fruitPathPosition
        for (i in dots - 1 downTo 0) {
            // Dots appear one at a time, a new one every 1 / 4.5 s, lowest index first.
            if (i < dotsTime * 4.5) {
                val fractionPosition = 1.45f * fruitPathPosition * k + startDotStep * (i + 1) + currentStartPos
                val moved = moveCloserToBug(fractionPosition)
                // Dots the bug has passed are no longer drawn.
                if (moved - lineStep * 2 > current.x) {
                    temp = paths!!.get(currentPath).valueAt(temp, moved)
                    if (i == currIndex) {
                        // A fresh Sprite is made per dot per frame, using the animated frame only
                        // for the chosen dot.
                        dot = Sprite(dotAnimation.getKeyFrame(dotsTime, true))
                    } else {
                        dot = Sprite(defaultDot)
                    }
                    dot!!.setCenter(startX + temp.x * scaleXY, startY + WORLD_HEIGHT - temp.y * scaleXY)
                    dot!!.setOriginCenter()
                    dot!!.setScale(grassScale)
                    dot!!.draw(game.batch)
                }
            }
        }
    }

    /**
     * Shifts a dot's parameter by a fixed amount for the listed digit and stroke pairs. Every
     * other pair returns v unchanged.
     */
    private fun moveCloserToBug(v: Float): Float {
        if (Number.TWO == n && currentPath == 0) return v - 0.03f
        if (Number.THREE == n && currentPath == 0) return v + 0.02f
        if (Number.FOUR == n && currentPath == 0) return v + 0.04f
        if (Number.FOURTEEN == n && currentPath == 2) return v + 0.04f
        if (Number.NINE == n && currentPath == 0) return v - 0.07f
        if (Number.NINETEEN == n && currentPath == 2) return v - 0.07f
        if (Number.TEN == n && currentPath == 2) return v - 0.09f
        if (Number.TWELVE == n && currentPath == 2) return v - 0.02f
        if (Number.TWENTY == n && currentPath == 0) return v
        return if (Number.TWENTY == n && currentPath == 2) v - 0.08f
        else v
    }

    /**
     * Adds a fixed correction to the dot step for the listed digit and stroke pairs. All others
     * return v unchanged.
     */
    private fun adjustDotStep(v: Float): Float {
        if (Number.TWO == n && currentPath == 0) return v + 0.004f
        if (Number.NINE == n && currentPath == 0) return v + 0.0075f
        if (Number.NINETEEN == n && currentPath == 2) return v + 0.0075f
        if (Number.FOUR == n && currentPath == 0) return v - 0.016f
        if (Number.FOURTEEN == n && currentPath == 2) return v - 0.016f
        if (Number.TEN == n && currentPath == 2) return v + 0.0071f
        if (Number.TWENTY == n && currentPath == 2) return v + 0.0061f
        return if (Number.TWELVE == n && currentPath == 2) v + 0.003f
        else v
    }

    private fun drawFruit() {
        // Once the FINAL fruit clip has ended, the fruit is no longer drawn.
        if (animator.interact === Interact.FINAL && fruitAnimation!!.isAnimationFinished(fruitStateTime))
            return
        temp = paths!!.get(currentPath).valueAt(temp, fruitPathPosition)

        // During OUT and FINAL, dividing by 1.7 instead of fruitScale draws the fruit larger.
        val scale = 2.0625f * grassScale / if (animator.interact === Interact.OUT || animator.interact === Interact.FINAL) 1.7f else fruitScale

        keyFrame = fruitAnimation!!.getKeyFrame(fruitStateTime, false)
        fruit = Sprite(keyFrame!!)
        val imageW = keyFrame!!.getRotatedPackedWidth() * scale
        val imageH = keyFrame!!.getRotatedPackedHeight() * scale
        fruit!!.setSize(imageW, imageH)
        val x = startX + temp.x * scaleXY
        val y = startY + WORLD_HEIGHT - temp.y * scaleXY
        // Origin at the centre of the untrimmed frame. Placing the sprite at x - originX centres
        // that frame on the path point despite atlas trimming.
        var originX = (keyFrame!!.originalWidth / 2 - keyFrame!!.offsetX) * scale
        var originY = (keyFrame!!.originalHeight / 2 - keyFrame!!.offsetY) * scale

        if (n == Number.TEN && currentPath == 0)
            originY += 15 * scale

        if (n == Number.TWENTY && currentPath == 0)
            originX -= 11 * scale

        // These two fruits are centred on their trimmed image instead of the untrimmed frame.
        if (n.fruit == "blueberry" || n.fruit == "strawberry") {
            fruit!!.setBounds(x - imageW / 2, y - imageH / 2, imageW, imageH)
            if (n.fruit == "blueberry" && n == Number.TEN)
                fruit!!.setBounds(x - imageW / 2, y + 20 * scale - imageH / 2, imageW, imageH)
        } else {
            fruit!!.setBounds(x - originX, y - originY, imageW, imageH)
        }

        fruit!!.setOrigin(originX, originY)
        // Atlas regions packed rotated are turned back upright.
        if (keyFrame!!.rotate)
            fruit!!.rotate90(true)
        fruit!!.draw(game.batch)
    }

    private fun calculatePathPositions() {
        // Measures the last tenth of the stroke, from parameter 0.9 to 1, in world pixels,
        // together with its direction.
        val currSpline = paths!!.get(currentPath)
        temp = currSpline.valueAt(temp, 0.9f)
        tempAngle = currSpline.valueAt(tempAngle, 1f)
        val x1 = startX + temp.x * scaleXY
        val y1 = startY + WORLD_HEIGHT - temp.y * scaleXY
        val x2 = startX + tempAngle.x * scaleXY
        val y2 = startY + WORLD_HEIGHT - tempAngle.y * scaleXY
        val distance = Vector2.dst(x1, y1, x2, y2)
        val angle = bearing(x1.toDouble(), y1.toDouble(), x2.toDouble(), y2.toDouble())

        // The fruit's radius for that direction, divided by the pixel length of the final tenth,
        // converts to spline units. For example, radius 40, grassScale 2, fruitScale 3.78 and
        // distance 60 give 0.035, so the fruit sits at 0.965.
        fruitPathPosition = 1 - Fruit.valueOf(n.fruit.toUpperCase()).getRadius(angle) * grassScale / fruitScale / distance * 0.1f
        // Resets the bug's start to 0, overriding what the caller set, before the per-digit
        // offsets below.
        current.x = 0f

        if (n == Number.ONE && currentPath == 0)
            fruitPathPosition -= 0.06f
        if (n == Number.TWO && currentPath == 0) {
            fruitPathPosition -= 0.01f
            current.x += 0.018f
        }

        if (n == Number.FOUR && currentPath == 1)
            fruitPathPosition -= 0.04f

        if (n == Number.FIVE) {
            if (currentPath == 0) {
                fruitPathPosition += 0.04f
                current.x += 0.07f
            }
            if (currentPath == 1)
                fruitPathPosition -= 0.015f
            if (currentPath == 2)
                current.x += 0.08f
        }

        if (n == Number.SIX)
            fruitPathPosition -= 0.01f
        if (n == Number.SEVEN && currentPath == 0)
            fruitPathPosition -= 0.015f

        if (n == Number.EIGHT && currentPath == 0)
            fruitPathPosition -= 0.015f

        if (n == Number.NINE) {
            if (currentPath == 0) {
                fruitPathPosition -= 0.095f
                current.x += 0.015f
            }
            if (currentPath == 1)
                fruitPathPosition -= 0.03f
        }

        if (n == Number.TEN) {
            if (currentPath == 0)
                fruitPathPosition -= 0.002f
            if (currentPath == 2) {
                fruitPathPosition -= 0.056f
                current.x = 0f
            }
        }

        if (n == Number.ELEVEN)
            if (currentPath == 0 || currentPath == 2)
                fruitPathPosition -= 0.03f

        if (n == Number.TWELVE) {
            if (currentPath == 0)
                fruitPathPosition -= 0.009f
            if (currentPath == 2) {
                fruitPathPosition -= 0.01f
                current.x += 0.018f
            }
        }

        if (n == Number.THIRTEEN && currentPath == 0)
            fruitPathPosition -= 0.04f

        if (n == Number.FOURTEEN) {
            if (currentPath == 0)
                fruitPathPosition -= 0.035f
            if (currentPath == 3)
                fruitPathPosition -= 0.04f
        }

        if (n == Number.FIFTEEN && currentPath == 0)
            fruitPathPosition -= 0.04f

        if (n == Number.SIXTEEN) {
            if (currentPath == 0)
                fruitPathPosition -= 0.04f
            if (currentPath == 2)
                fruitPathPosition -= 0.01f
        }

        if (n == Number.SEVENTEEN) {
            if (currentPath == 0)
                fruitPathPosition -= 0.04f
            if (currentPath == 2)
                fruitPathPosition -= 0.015f
        }
        if (n == Number.EIGHTEEN && currentPath == 0)
            fruitPathPosition -= 0.04f

        if (n == Number.NINETEEN) {
            if (currentPath == 0)
                fruitPathPosition -= 0.1f
            if (currentPath == 2) {
                fruitPathPosition -= 0.095f
                current.x += 0.015f
            }
            if (currentPath == 3)
                fruitPathPosition -= 0.03f
        }

        if (n == Number.TWENTY) {
            if (currentPath == 0) {
                fruitPathPosition -= 0.01f
                current.x += 0.018f
            }
            if (currentPath == 2) {
                fruitPathPosition -= 0.054f
                current.x += 0.018f
            }
        }
        // Recorded after the offsets, so drawDots spaces dots from the bug's real starting point.
        currentStartPos = current.x
    }

    private fun drawBug() {
        if (animator.interact === Interact.FINAL && bugAnimation!!.isAnimationFinished(bugStateTime))
            return
        keyFrame = bugAnimation!!.getKeyFrame(bugStateTime, false)
        // The bug sprite is rebuilt every frame. touch handling reads its bounds, so nothing is
        // touchable until the first draw.
        bug = Sprite(keyFrame!!)
        val bugW = keyFrame!!.getRotatedPackedWidth() * grassScale
        val bugH = keyFrame!!.getRotatedPackedHeight() * grassScale
        bug!!.setSize(bugW, bugH)
        // Drawn three steps ahead of current.x and oriented by the tangent four steps ahead.
        temp = paths!!.get(currentPath).valueAt(temp, current.x + lineStep * 3)
        val x = startX + temp.x * scaleXY
        val y = startY + WORLD_HEIGHT - temp.y * scaleXY
        val originX = (keyFrame!!.originalWidth / 2 - keyFrame!!.offsetX) * grassScale
        val originY = (keyFrame!!.originalHeight / 2 - keyFrame!!.offsetY) * grassScale

        bug!!.setBounds(x - originX, y - originY, bugW, bugH)
        bug!!.setOrigin(originX, originY)

        if (keyFrame!!.rotate)
            bug!!.rotate90(true)
        tempAngle = paths!!.get(currentPath).derivativeAt(tempAngle, current.x + lineStep * 4)
        // The tangent is measured in path units, where y points down, so its angle is subtracted
        // rather than added, plus a 90° offset.
        bug!!.rotation = bug!!.rotation + 90 - tempAngle.angle()
        bug!!.draw(game.batch)
    }

    private fun drawBottom() {
        // A green strip 95 units tall, scaled by grassScale, tiles along the bottom under the
        // grass art.
        game.batch.draw(green, 0f, 0f, WORLD_WIDTH.toFloat(), 95 * grassScale)
        drawKeyFrame(grassBackAnimation!!.getKeyFrame(startStateTime), 0f, -10f * grassScale, 0, grassScale)
        keyFrame = kidAnimation!!.getKeyFrame(kidStateTime, false)
        // The kid and the bush sit on opposite sides, depending on which kid is shown.
        val offsetKid = if (n.kid == "ava") WORLD_WIDTH - keyFrame!!.originalWidth * grassScale else 0f
        drawKeyFrame(keyFrame!!, offsetKid, 0f, 0, grassScale)

        keyFrame = bushAnimation!!.getKeyFrame(stateTime, false)
        var offsetBush = 0f
        if (n.kid != "ava")
            offsetBush = WORLD_WIDTH - keyFrame!!.originalWidth * grassScale

        val addY = if (n.bush == "berry") 13 * grassScale else 0f
        val offsetY = if (n.bush == "flowers") -10f * grassScale else addY
        drawKeyFrame(keyFrame!!, offsetBush, offsetY, 0, grassScale)
        drawKeyFrame(grassFrontAnimation!!.getKeyFrame(startStateTime), 0f, -10f * grassScale, 0, grassScale)
    }

    private fun drawKeyFrame(keyFrame: TextureAtlas.AtlasRegion, ofsX: Float, ofsY: Float, rotation: Int, scale: Float) {
        var x = keyFrame.offsetX * scale + ofsX
        var y = keyFrame.offsetY * scale + ofsY
        var w = keyFrame.getRotatedPackedWidth().toFloat()
        var h = keyFrame.getRotatedPackedHeight().toFloat()
        // Regions packed rotated are drawn with width and height swapped, turned -90° and shifted
        // up by their packed height.
        val rotation = if (keyFrame.rotate) rotation - 90 else rotation
        if (keyFrame.rotate) {
            y += keyFrame.getRotatedPackedHeight() * scale
            w = keyFrame.getRotatedPackedHeight().toFloat()
            h = keyFrame.getRotatedPackedWidth().toFloat()
        }
        game.batch.draw(keyFrame, x, y, 0f, 0f, w, h, scale, scale, rotation.toFloat())
    }

    private fun changeAnimation(newState: Interact) {
        if (!game.resumed) return
        // FINAL is terminal: once the animator reaches it, no further state change is accepted.
        if (animator.interact !== Interact.FINAL) {
            if (newState == Interact.FINAL) {
                // Picks one of five victory videos, from 1 to 5 inclusive. A missing file is only
                // logged, and the round then waits without video.
                val index = MathUtils.random(1, 5)
                try {
                    videoPlayerAndroid.play(game.assets.getVideoAsset("n$index.m4v"))
                    victorySnd!!.play()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
            // Asking for the state already playing does nothing, so clips do not restart on
            // repeated requests.
            if (animator.interact !== newState) {
                animator.change(newState)
                if (animator.hasFruit()) {
                    fruitStateTime = 0f
                    fruitAnimation = animator.fruit(fruitAtlas, n.fruit)
                }
                if (animator.hasBug()) {
                    bugStateTime = 0f
                    bugAnimation = animator.bug(bugAtlas, n.bug)
                }
                if (animator.hasKid()) {
                    kidStateTime = 0f
                    kidAnimation = animator.kid(kidAtlas, n.kid)
                }
                changeSound(newState)
            }
        }
    }

    private fun changeSound(newState: Interact) {
        // Every state change silences the previous state's sounds first.
        stopSnds()
        when (newState) {
            Interact.JUMP -> jumpSnd!!.play()
            Interact.NO -> noSnd!!.play()
            Interact.PRESSURE -> {
                pressSnd1!!.play()
                pressCount = 0
            }
            Interact.YES -> {
                runSnd!!.loop()
                moveSnd!!.loop()
            }
            Interact.WAIT -> yesSnd!!.play()
            Interact.IN -> inSnd!!.play()
            Interact.OUT -> {
                eatSnd!!.play()
                // The disappear sound follows the eat sound after a 0.5 s empty timeline.
                val sq = Timeline.createSequence()
                sq.beginSequence()
                sq.pushPause(0.5f)
                sq.end()
                sq.setCallback { type, source -> if (type == TweenCallback.COMPLETE) outSnd!!.play() }.start(game.tween)
                Gdx.input.vibrate(500)
            }
            Interact.FINAL -> {
                eatSnd!!.play()
                Gdx.input.vibrate(500)
            }
            Interact.ATTENTION -> kidCore!!.play()
            else -> {
            }
        }
    }

    /**
     * The eat, touch and victory sounds are not in this list, so they play on across state
     * changes.
     */
    private fun stopSnds() {
        if (jumpSnd != null) jumpSnd!!.stop()
        if (noSnd != null) noSnd!!.stop()
        if (pressSnd1 != null) pressSnd1!!.stop()
        if (pressSnd2 != null) pressSnd2!!.stop()
        if (pressSnd3 != null) pressSnd3!!.stop()
        if (runSnd != null) runSnd!!.stop()
        if (moveSnd != null) moveSnd!!.stop()
        if (yesSnd != null) yesSnd!!.stop()
        if (wingsSnd != null) wingsSnd!!.stop()
        if (inSnd != null) inSnd!!.stop()
        if (outSnd != null) outSnd!!.stop()
        if (kidCore != null) kidCore!!.stop()
    }

    private fun updateAnimation() {
        // Each finished clip advances its actor to the animator's next clip, and the clock is
        // reset so it starts at frame 0.
        if (kidAnimation!!.isAnimationFinished(kidStateTime)) {
            kidStateTime = 0f
            animator.nextKid()
            kidAnimation = animator.kid(kidAtlas, n.kid)
        }

        if (fruitAnimation!!.isAnimationFinished(fruitStateTime) && animator.interact !== Interact.FINAL) {
            fruitStateTime = 0f
            animator.nextFruit()
            fruitAnimation = animator.fruit(fruitAtlas, n.fruit)
        }

        if (bugAnimation!!.isAnimationFinished(bugStateTime) && animator.interact !== Interact.FINAL) {
            // When the OUT clip ends, the stroke is complete. Its length sets the pause between
            // strokes.
            if (animator.interact === Interact.OUT) {
                pathCompleted()
            } else {
                if (animator.interact === Interact.PRESSURE) {
                    // Each PRESSURE loop steps up the press sound once, and it stays on the third.
                    if (pressCount == 0) {
                        pressSnd1!!.stop()
                        pressSnd2!!.play()
                        pressCount = 1
                    } else if (pressCount == 1) {
                        pressSnd2!!.stop()
                        pressSnd3!!.play()
                        pressCount = 2
                    }
                }
                bugStateTime = 0f
                animator.nextBug()
                bugAnimation = animator.bug(bugAtlas, n.bug)
            }
        }
    }

    private fun erase(percent: Float) {
        // Stamps the brush at a spline parameter, oriented along the tangent there.
        temp = paths!!.get(currentPath).valueAt(temp, percent)
        tempAngle = paths!!.get(currentPath).derivativeAt(tempAngle, percent)
        eraseMask(temp, tempAngle)
    }

    /**
     * Walks forward from pathStartPoint in lineStep increments to the path point nearest the
     * finger. It stops where the distance starts to grow, erases there, sets YES and returns that
     * parameter, never below current.x. If a step is over 70 * grassScale from the finger first,
     * it shows NO, drops the grab and leaves the bug where it is.
     */
    private fun moveTo(touch: Vector2, pathStartPoint: Float, startDst: Float): Float {
        var prevDst = startDst
        var pos = pathStartPoint
        while (true) {
            temp = paths!!.get(currentPath).valueAt(temp, pos)
            temp.set(startX + temp.x * scaleXY, startY + WORLD_HEIGHT - temp.y * scaleXY)
            val dst = Vector2.dst(touch.x, touch.y, temp.x, temp.y)
            if (dst > prevDst) {
                temp = paths!!.get(currentPath).valueAt(temp, pos)
                tempAngle = paths!!.get(currentPath).derivativeAt(tempAngle, pos)
                val nextPos = Math.max(pos, current.x)
                eraseMask(temp, tempAngle)
                changeAnimation(Interact.YES)
                return nextPos
            }
            if (dst > 70 * grassScale) {// Not Move
                if (bugTouch) changeAnimation(Interact.NO)
                bugTouch = false
                return current.x
            }
            pos += lineStep
            prevDst = dst
        }
    }

    private fun pathCompleted() {
        // Advances to the next stroke; input resumes because showingAnimation is cleared.
        currentPath++
        // a drag's tween on current still running would carry the old stroke's position into this one
        game.tween.killTarget(current)
        current.x = PATH_START_POINT
        showingAnimation = false
        // Past the last stroke: FINAL plays, input is removed, and currentPath is held at the last
        // index with the bug at the end.
        if (currentPath == paths!!.size) {
            changeAnimation(Interact.FINAL)
            Gdx.input.inputProcessor = null
            currentPath--
            current.x = 1f
        } else {
            // Positions for the new stroke must be computed before IN plays.
            calculatePathPositions()
            changeAnimation(Interact.IN)
        }
        // Frees the mask at index currentPath - 1.
        if (currentPath - 1 >= 0 && currentPath - 1 < paths!!.size) {
            scratchRegions!![currentPath - 1].texture.dispose()
            scratchFBOs!![currentPath - 1].end()
            scratchFBOs!![currentPath - 1].dispose()
        }
    }

    /**
     * Rubs out the stroke mask at a path point. point arrives in path units and tangent is the
     * path tangent there. The batch projection is pointed at back's rectangle so world points land
     * on the matching FBO pixel. Blend ZERO, ONE_MINUS_SRC_ALPHA gives dst * (1 - srcAlpha):
     * opaque brush pixels make the mask transparent and reveal back beneath. render resets the
     * projection and blend function every frame.
     */
    private fun eraseMask(point: Vector2, tangent: Vector2) {
        // May rewrite the tangent and eraseWidth for the listed strokes before stamping.
        changeAngle(tangent)
        // point is overwritten with world coordinates, so a caller passing temp sees it changed.
        point.set(startX + point.x * scaleXY, startY + WORLD_HEIGHT - point.y * scaleXY)
        game.batch.projectionMatrix.setToOrtho2D(back.x, back.y, back.width, back.height)

        scratchFBOs!![currentPath].begin()
        game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA)
        game.batch.enableBlending()
        game.batch.begin()
        game.batch.draw(clearBrush!!, point.x - eraseWidth / 2, point.y - eraseHeight / 2, (eraseWidth / 2).toFloat(), (eraseHeight / 2).toFloat(), eraseWidth.toFloat(), eraseHeight.toFloat(), 1f, 1f, 90 - tangent.angle())
        game.batch.end()
        scratchFBOs!![currentPath].end()

        // For the listed digits, strokes and progress ranges, the same point is also stamped into
        // another mask index. These digits' mask data must therefore have at least that many
        // polygons.
        if (Number.FOUR == n && currentPath == 1) {
            scratchFBOs!![2].begin()
            game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA)
            game.batch.enableBlending()
            game.batch.begin()
            game.batch.draw(clearBrush, point.x - eraseWidth / 1.25f / 2, point.y - eraseHeight / 2, eraseWidth / 1.25f / 2, eraseHeight / 2f, eraseWidth / 1.25f, eraseHeight.toFloat(), 1f, 1f, 90 - tangent.angle())
            game.batch.end()
            scratchFBOs!![2].end()
        } else if (Number.FOURTEEN == n && currentPath == 3) {
            scratchFBOs!![4].begin()
            game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA)
            game.batch.enableBlending()
            game.batch.begin()
            game.batch.draw(clearBrush, point.x - eraseWidth / 1.25f / 2, point.y - eraseHeight / 2, eraseWidth / 1.25f / 2, eraseHeight / 2f, eraseWidth / 1.25f, eraseHeight.toFloat(), 1f, 1f, 90f)
            game.batch.end()
            scratchFBOs!![4].end()
        } else if (Number.EIGHT == n && currentPath == 0 && current.x in 0.59f..0.8f) {
            scratchFBOs!![1].begin()
            game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA)
            game.batch.enableBlending()
            game.batch.begin()
            game.batch.draw(clearBrush, point.x - eraseWidth / 2, point.y - eraseHeight / 2, eraseWidth / 2f, eraseHeight / 2f, eraseWidth.toFloat(), eraseHeight.toFloat(), 2f, 1f, 90 - tangent.angle())
            game.batch.end()
            scratchFBOs!![1].end()
        } else if (Number.EIGHTEEN == n && currentPath == 2 && current.x in 0.63f..0.85f) {
            scratchFBOs!![3].begin()
            game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA)
            game.batch.enableBlending()
            game.batch.begin()
            game.batch.draw(clearBrush, point.x - eraseWidth / 2, point.y - eraseHeight / 2, eraseWidth / 2f, eraseHeight / 2f, eraseWidth.toFloat(), eraseHeight.toFloat(), 2f, 1f, 90 - tangent.angle())
            game.batch.end()
            scratchFBOs!![3].end()
        }
    }

    private fun changeAngle(tangent: Vector2) {
        // Near the start of the listed strokes, the tangent is forced to point along negative x,
        // an angle of 180°, so the brush lies at -90°.
        if (n == Number.NINE && currentPath == 0 && current.x < 0.08f)
            tangent.set(-1.57f, 0f)
        if (n == Number.TEN) {
            if (currentPath == 2 && current.x < 0.035f) {
                tangent.set(-1.57f, 0f)
                // For these digits the brush width is reset on every call, wider only at the start
                // of stroke 2. The value persists into later stamps.
                this.eraseWidth = (300 / maskScale).toInt()
            } else
                this.eraseWidth = (210 / maskScale).toInt()
        }
        if (n == Number.NINETEEN && currentPath == 2 && current.x < 0.08f)
            tangent.set(-1.57f, 0f)
        if (n == Number.TWENTY) {
            if (currentPath == 2 && current.x < 0.035f) {
                tangent.set(-1.57f, 0f)
                this.eraseWidth = (300 / maskScale).toInt()
            } else
                this.eraseWidth = (210 / maskScale).toInt()
        }
    }

    private fun calculateLetterSize() {
        // For example, with a 1080-high world: letterH = 702, scaleXY = 7.02, startY = (702 -
        // 950.4) / 2 = -124. Path y from 0 to 100 then maps to screen y from 956 to 254, centred
        // at 605, matching setPositionForLetter's 0.56 * 1080.
        this.letterH = WORLD_HEIGHT * 0.65f
        letterW = letterH * (back.width / back.height)
        scaleXY = letterH / 100
        // Centres the letter horizontally, as setPositionForLetter does with WORLD_WIDTH / 2.
        startX = (WORLD_WIDTH - letterW).toInt() / 2
        startY = ((letterH - WORLD_HEIGHT * 0.88f) / 2).toInt()
    }

    private fun nextClick() {
        // The button pops 0.1 and back over 0.15 s each way; screenState changes only when the pop
        // finishes.
        Tween.to(nextBtn, SpriteAccessor.SCALE_XY, 0.15f).targetRelative(0.1f, 0.1f)
                .repeatYoyo(1, 0f).ease(Quad.INOUT).setCallback { type, source -> screenState = NumbersGame.NEXT_SCREEN }.start(game.tween)
    }

    private fun homeClick() {
        Tween.to(homeBtn, SpriteAccessor.SCALE_XY, 0.15f).targetRelative(0.1f, 0.1f)
                .repeatYoyo(1, 0f).ease(Quad.INOUT).setCallback { type, source -> screenState = NumbersGame.HOME_SCREEN }.start(game.tween)
    }

    override fun dispose() {
        // Clearing resumed also blocks input and animation changes in any late callback.
        game.resumed = false
        game.batch.flush()
        game.assets.unloadAtlas(n.fruit + ".atlas", Utils.isFreeLetter(n.fruit))
        game.assets.unloadAtlas("pins.atlas", true)
        game.assets.unloadAtlas(n.bug + ".atlas", Utils.isFreeLetter(n.bug))
        game.assets.unloadAtlas(n.kid + ".atlas", true)
        game.assets.unloadAtlas(n.bush + ".atlas", Utils.isFreeLetter(n.bush))
        game.assets.unloadTexture(n.number.toString() + "_empty.png", Utils.isFreeLetter(n))
        game.assets.unloadTexture(n.number.toString() + "_filled.png", Utils.isFreeLetter(n))
        game.music!!.stop()
        game.assets.unloadSound("Level_2_music_L.mp3")
        game.assets.unloadSound("Bug_jump_b1.mp3")
        game.assets.unloadSound("Bug_No_1.mp3")
        game.assets.unloadSound("Bug_Press_1.mp3")
        game.assets.unloadSound("Bug_Press_b2.mp3")
        game.assets.unloadSound("Bug_Press_b3.mp3")
        game.assets.unloadSound("Bug_Move_51.mp3")
        game.assets.unloadSound("Bug_Move_Fld_a1.mp3")
        game.assets.unloadSound("Bug_Pause_b1.mp3")
        game.assets.unloadSound("Bug_Wings_1.mp3")
        game.assets.unloadSound("Bug_eat.mp3")
        game.assets.unloadSound("Bug_appear.mp3")
        game.assets.unloadSound("Bug_disappear.mp3")
        game.assets.unloadSound("Bug_On_Tch.mp3")
        game.assets.unloadSound(n.kid.toLowerCase() + "_corr.mp3")
        val number = Utils.letterToInt(n) % 3
        var fileName = "win_cake.mp3"
        when (number) {
            0 -> fileName = "win_confeti.mp3"
            1 -> fileName = "win_balloon.mp3"
            2 -> fileName = "win_cake.mp3"
        }
        game.assets.unloadSound(fileName)
        videoPlayerAndroid.dispose()
        // Clears the spline list and frees the scene's own GL resources.
        paths!!.clear()
        // The masks from currentPath on are freed here (after FINAL only the last). The earlier
        // ones were freed stroke by stroke in pathCompleted.
        for (i in currentPath until scratchFBOs!!.size) {
            scratchFBOs!![i].end()
            scratchFBOs!![i].dispose()
            scratchRegions!![i].texture.dispose()
        }
        scratchFBOs!!.clear()
        scratchRegions!!.clear()
        clearBrush!!.texture.dispose()
    }

    override fun show() {

    }

    override fun resize(width: Int, height: Int) {

    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun hide() {

    }

    companion object {
        /**
         * Seconds per frame of the dot animation.
         */
        private val DOT_FRAME_DURATION = 0.033f

        /**
         * Idle seconds before the WAIT prompt.
         */
        private val WAITING_TERM = 7f

        /**
         * Reference width the atlas art is sized for, which sets grassScale.
         */
        private val GRASS_WIDTH = 960
        private val PATH_START_POINT = 0.015f
    }
}
