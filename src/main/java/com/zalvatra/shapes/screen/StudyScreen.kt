/*
 * Runs one study session in which the player drags each shape onto its matching frame, level after
 * level, with each new level sliding in from the right. show picks a background and builds the
 * first level into holders through createPairs, which places the sprites in a coroutine and then
 * plays the start animation. Touch gestures select and move one shape at a time. connectToFrame
 * snaps a shape onto its frame, and once every pair is finished it wakes the faces, builds the
 * next level into nextHolders and schedules moveNextLevel, which slides that level in and swaps it
 * into holders. The flags canStart, changing and ready, the selected key and stateTime are shared
 * between render, the gesture callbacks, tween callbacks and java.util.Timer tasks, and most of
 * those tasks hand their work back through Gdx.app.postRunnable. After the last level, premium
 * players move on to a picture level and everyone else goes back to the menu.
 */
package com.zalvatra.shapes.screen

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenCallback
import aurelienribon.tweenengine.equations.Cubic
import aurelienribon.tweenengine.equations.Elastic
import aurelienribon.tweenengine.equations.Quad
import aurelienribon.tweenengine.equations.Quart

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.Box2D
import com.zalvatra.shapes.ShapesGame
import com.zalvatra.shapes.assets.ActionSnd
import com.zalvatra.shapes.assets.Atlas
import com.zalvatra.shapes.assets.Background
import com.zalvatra.shapes.assets.HitSnd
import com.zalvatra.shapes.assets.ShapeColor
import com.zalvatra.shapes.assets.Textures
import com.zalvatra.shapes.generate.LevelFactory
import com.zalvatra.shapes.generate.SpriteFactory
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.level.Levels
import com.zalvatra.shapes.physics.Box2dManager
import com.zalvatra.shapes.picture.Level
import com.zalvatra.shapes.picture.PictureGenerator
import com.zalvatra.shapes.struct.PairHolder
import com.zalvatra.shapes.struct.Quadro
import com.zalvatra.shapes.struct.Shape
import com.zalvatra.shapes.struct.ShapePair
import com.zalvatra.shapes.struct.Size
import com.zalvatra.shapes.tween.SpriteAccessor
import com.zalvatra.shapes.utils.KtxGestureDetector
import com.zalvatra.shapes.utils.PositionUtils
import com.zalvatra.shapes.utils.Randomizer
import com.zalvatra.shapes.utils.World

import java.util.Timer
import java.util.TimerTask

import kotlin.math.abs

import kotlinx.coroutines.launch

import ktx.app.KtxScreen
import ktx.assets.disposeSafely
import ktx.async.KtxAsync

/**
 * This instance is both the gesture listener, wrapped by the GestureDetector that show installs,
 * and the ktx screen. number only chooses which level list is played.
 */
class StudyScreen(private val game: ShapesGame, number: Int) : KtxGestureDetector(), KtxScreen {

    private val camera: OrthographicCamera = OrthographicCamera()
    private val touch = Vector3()
    private val point = Vector2()
    private lateinit var frame: Sprite
    private lateinit var eye: Sprite
    private lateinit var back: Background
    private lateinit var background: Sprite
    private lateinit var background2: Sprite
    /**
     * Walls are made once per screen instance in init. Dynamic bodies exist only after
     * createBox2d, and isBodiesEmpty decides whether dragging moves sprites with tweens or drags
     * physics bodies.
     */
    private val box2D = Box2dManager()
    /**
     * These are the pairs of the level now being played, in insertion order, which also decides
     * which shape wins when touchDown hits overlapping shapes. Their keys are the ints stored in
     * selected, where 0 means no shape is held.
     */
    private val holders = linkedMapOf<Int, PairHolder>()
    /**
     * The following level is built here while the current one is still on screen, and
     * moveNextLevel's completion callback moves these entries into holders.
     */
    private val nextHolders = linkedMapOf<Int, PairHolder>()
    /**
     * This indexes levels. It goes up in connectToFrame when a level is finished and is reset to 0
     * in hide.
     */
    private var currentLevel = 0
    /**
     * Numbers 1 to 3 choose fixed lists, and any other number falls back to Levels.fromFirst.
     */
    var levels = when (number) {
        1 -> Levels.first
        2 -> Levels.second
        3 -> Levels.third
        else -> Levels.fromFirst
    }

    /**
     * Holds the key of the shape being touched or dragged, or 0 when none is. tap and panStop
     * clear it.
     */
    private var selected = 0
    /**
     * Counts seconds in render. createFaces resets it to 0 so that the eye and mouth animations
     * start from their first frame.
     */
    private var stateTime = 0f
    /**
     * Set only by changeToPictureScreen. While it is non-null, render draws its pairs above
     * background2.
     */
    private var level: Level? = null

    /**
     * A non-null value means a name sound is playing, and playNextName then only queues the new
     * sound.
     */
    private var nameSndTimer: Timer? = null
    private var nextTimer = Timer()
    private var laugh1 = Timer()
    private var laugh2 = Timer()
    private var wakeTimer = Timer()
    /**
     * Set to false when a level is completed and back to true when a slide-in finishes. This stops
     * a second completion from advancing currentLevel again during a transition.
     */
    private var ready = true

    /**
     * A FIFO queue of name sounds. Its head is the one playing, and it is removed 1.5 s after it
     * starts.
     */
    private val names = mutableListOf<Sound>()

    /**
     * Stays false until createPairs has placed the first level's sprites. Until then render
     * neither updates physics pairs nor draws holders or faces.
     */
    private var canStart: Boolean = false
    /**
     * True while a slide timeline runs. render draws nextHolders only while it is set.
     */
    private var changing: Boolean = false

    init {
        // Box2D.init prepares the native Box2D library, and the walls are created here once rather
        // than on every show.
        Box2D.init()
        box2D.createWalls()
    }

    override fun show() {
        // These flags are reset because the same instance can be shown again after hide has run.
        canStart = false
        changing = false
        ready = true

        Textures.z_pupil.load()
        // eye and frame both start with the pupil texture. drawFaceAnimation later replaces frame
        // with a new sprite for each face frame it draws.
        eye = Sprite(Textures.z_pupil())
        frame = Sprite(Textures.z_pupil())

        camera.setToOrtho(false, Screen.widthPx, Screen.heightPx)
        camera.update()
        // Input goes through a GestureDetector built around this listener, so touchDown, tap, pan
        // and panStop below receive the gestures.
        Gdx.input.inputProcessor = GestureDetector(this)

        back = Randomizer.oneOf(Background.values())

        background = Sprite(back.load())
        background.setPosition(0f, 0f)
        // scale is the texture width divided by the screen width, and dividing both sides by it
        // fits the width to the screen while keeping the aspect ratio. A 2048 px wide texture on a
        // 1024 px screen gives scale 2 and a 1024 px wide sprite.
        var scale: Float = background.width / Screen.widthPx
        background.setSize(background.width / scale, background.height / scale)

        background2 = Sprite(back.load())
        background2.setSize(background2.width / scale, background2.height / scale)
        // background2 waits one screen width to the right, off screen, until a level change slides
        // it in.
        background2.setPosition(Screen.widthPx, 0f)

        // The first level goes straight into holders with moveNext false, so it plays the start
        // animation instead of waiting 4 s. It has no previous shapes.
        createPairs(holders, false, emptyList())

        HitSnd.values().forEach { it.load() }
        ActionSnd.values().forEach { it.load() }

        playMusic()
        super.show()
    }

    private fun playStartAnimation() {
        // killAll stops every tween on the shared manager, including the bounces, before the
        // slide-in is built.
        game.tween.killAll()

        val timeline = Timeline.createSequence()

        timeline.beginParallel()

        holders.entries.forEach {
            // createPairs has already moved each sprite one screen right, so x minus the width is
            // its placed x. The delay is therefore -0.4 s plus the placed x as a fraction of the
            // screen width: on a 1024 px screen a sprite placed at 512 gets -0.4 + 0.5 = 0.1 s,
            // and sprites further right start later.
            var delay = -0.4f + (it.value.shapeSprite.x - Screen.widthPx) / Screen.widthPx

            timeline.push(
                Tween.to(it.value.shapeSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )

            timeline.push(
                Tween.to(it.value.shadow, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )

            // The frame and mask share a delay based on the frame's own x, so the two move as one.
            delay = -0.4f + (it.value.frameSprite.x - Screen.widthPx) / Screen.widthPx

            timeline.push(
                Tween.to(it.value.frameSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )

            timeline.push(
                Tween.to(it.value.maskSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )
        }

        timeline.end()

        // When every sprite has arrived, shapes may be matched again, each shape starts bouncing,
        // and render stops drawing nextHolders.
        timeline.setCallback { eventType, source ->
            if (eventType == TweenCallback.COMPLETE) {
                ready = true

                holders.entries.forEach {
                    it.value.startBounce(game.tween)
                }

                changing = false
            }
        }

        timeline.start(game.tween)

        // This is set after start. For the first level nextHolders is empty, so the flag only
        // matters to the completion callback and to createPairs.
        changing = true
    }

    private fun playMusic() {
        game.playMusic()
    }

    private fun createNextBackground() {
        back = Randomizer.oneOf(Background.values(), back)

        Gdx.app.log("BACK NAME", back.path)

        background2.setTexture(back.load())
        // This is the same width-fitting as in show. After it, background2's width equals the
        // screen width, so placing it at x = width puts it just off screen to the right.
        val scale: Float = background2.width / Screen.widthPx

        background2.setSize(background2.width / scale, background2.height / scale)

        background2.setPosition(background2.width, 0f)
    }

    private fun getColorNames(): MutableList<String> {
        val list = mutableListOf<String>()

        nextHolders.entries.forEach {
            list.add(it.value.pair.shape.paint.pattern.name)
        }

        return list
    }

    override fun render(delta: Float) {
        Gdx.gl.glClearColor(0.3f, 0.3f, 0.5f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
        camera.update()
        game.batch.projectionMatrix = camera.combined
        stateTime += delta

        // The physics world steps every frame, but updatePairs copies body state into holders only
        // once the sprites have been placed.
        box2D.doPhysicsStep(delta)

        if (canStart) {
            box2D.updatePairs(holders)
        }

        game.batch.begin()

        // Draw order is: background, the frames and masks of unfinished pairs, the shadows and
        // shapes of unselected pairs, the selected shape, the faces, the eyes, background2 with
        // any picture level, and finally the incoming level while changing. Because background2 is
        // drawn after holders, it covers the old level as it slides over it.
        background.draw(game.batch)

        if (canStart) {
            holders.entries.forEach {
                if (!it.value.pair.noFrame && !it.value.pair.done) {
                    if (it.value.frameSprite.texture != null) {
                        it.value.drawMask(game.batch)
                        it.value.frameSprite.draw(game.batch)
                        it.value.drawFrame(game.batch, delta)
                    }
                }
            }

            holders.entries.forEach {
                if (selected != it.key) {
                    // The shadow is centred on the result of PositionUtils.getPosition, which
                    // receives the sprite's origin point in world coordinates, the offset from
                    // that origin to the sprite centre, and the normalised rotation.
                    val x: Float = it.value.shapeSprite.x + it.value.shapeSprite.originX
                    val y: Float = it.value.shapeSprite.y + it.value.shapeSprite.originY
                    val offsetX = it.value.shapeSprite.width / 2 - it.value.shapeSprite.originX
                    val offsetY = it.value.shapeSprite.height / 2 - it.value.shapeSprite.originY
                    val angle: Float =
                        PositionUtils.normalAbsoluteAngleDegrees(it.value.shapeSprite.rotation)
                    val position: Vector2 = PositionUtils.getPosition(x, y, offsetX, offsetY, angle)

                    it.value.shadow?.setOriginCenter()
                    it.value.shadow?.setCenter(position.x, position.y)
                    it.value.shadow?.rotation = it.value.shapeSprite.rotation
                    it.value.shadow?.draw(game.batch)

                    if (it.value.shapeSprite.texture != null) {
                        it.value.shapeSprite.draw(game.batch)
                    }
                }
            }

            // the dragged shape is drawn last so it stays on top
            holders[selected]?.let {
                val x: Float = it.shapeSprite.x + it.shapeSprite.originX
                val y: Float = it.shapeSprite.y + it.shapeSprite.originY
                val offsetX = it.shapeSprite.width / 2 - it.shapeSprite.originX
                val offsetY = it.shapeSprite.height / 2 - it.shapeSprite.originY
                val angle: Float =
                    PositionUtils.normalAbsoluteAngleDegrees(it.shapeSprite.rotation)
                val position: Vector2 = PositionUtils.getPosition(x, y, offsetX, offsetY, angle)

                it.shadow?.setOriginCenter()
                it.shadow?.setCenter(position.x, position.y)
                it.shadow?.rotation = it.shapeSprite.rotation
                it.shadow?.draw(game.batch)

                if (it.shapeSprite.texture != null) {
                    it.shapeSprite.draw(game.batch)
                }
            }
        }

        // Faces are drawn after all the shapes, so no neighbouring shape can cover them.
        if (canStart) {
            holders.entries.forEach {
                drawFaces(it.value)
            }
        }

        box2D.drawEyes(eye, game.batch)
        box2D.drawEyes(eye, game.batch)

        background2.draw(game.batch)

        // Pairs of the picture level are drawn above background2 so that they slide in with it. A
        // done pair keeps its shadow and shape but loses its frame and mask.
        level?.pairs?.forEach {
            if (!it.done) {
                if (it.showMask()) {
                    it.maskSprite.draw(game.batch)
                }
                it.frameSprite.draw(game.batch)
            }

            drawShadow(it)

            it.shapeSprite.draw(game.batch)
        }

        // Only while a slide runs is the next level drawn, on top of background2. Its shapes are
        // drawn regardless of their done flag.
        if (changing) {
            nextHolders.entries.forEach {
                if (!it.value.pair.noFrame) {
                    if (it.value.frameSprite.texture != null && !it.value.pair.done) {
                        it.value.drawMask(game.batch)
                        it.value.frameSprite.draw(game.batch)
                        it.value.drawFrame(game.batch, delta)
                    }
                }

                val x: Float = it.value.shapeSprite.x + it.value.shapeSprite.originX
                val y: Float = it.value.shapeSprite.y + it.value.shapeSprite.originY
                val offsetX = it.value.shapeSprite.width / 2 - it.value.shapeSprite.originX
                val offsetY = it.value.shapeSprite.height / 2 - it.value.shapeSprite.originY
                val angle: Float =
                    PositionUtils.normalAbsoluteAngleDegrees(it.value.shapeSprite.rotation)
                val position: Vector2 = PositionUtils.getPosition(x, y, offsetX, offsetY, angle)

                it.value.shadow?.setOriginCenter()
                it.value.shadow?.setCenter(position.x, position.y)
                it.value.shadow?.rotation = it.value.shapeSprite.rotation
                it.value.shadow?.draw(game.batch)

                if (it.value.shapeSprite.texture != null) {
                    it.value.shapeSprite.draw(game.batch)
                }
            }
        }

        game.batch.end()

        // The back key is polled every frame rather than handled as an input event.
        if (Gdx.input.isKeyPressed(Input.Keys.BACK)) {
            game.changeScreenToMenu()
        }
    }

    private fun drawFaces(p: PairHolder) {
        // A frameless pair never gets a face. stateTime is below 0 only if it was set that way
        // elsewhere, since render only adds delta to it.
        if (p.pair.noFrame || stateTime < 0f) return

        // Until createFaces has given this holder an eye animation, nothing is drawn for it and
        // physics is not started.
        val eyes: TextureRegion = p.eyesAnimation?.getKeyFrame(stateTime, false) ?: return
        val longSide: Float = p.pair.shape.type.sizes[Size.L] ?: 1f
        val currSide: Float = p.pair.shape.type.sizes[p.pair.shape.size] ?: 1f

        val h: Float = p.shapeSprite.height
        // Scales face art to the shape's current sprite height, relative to the size L entry. For
        // h 200, type.h 100, longSide 1.5 and currSide 1.0, scale is 3. Missing size entries count
        // as 1.
        val scale: Float = ((h / p.pair.shape.type.h) * longSide) / currSide

        drawFaceAnimation(eyes as TextureAtlas.AtlasRegion, p.shapeSprite, scale)

        // The mouth starts once stateTime passes 0.7 s and is sampled 0.6 s behind the eyes, so at
        // 0.7 s it shows its frame for 0.1 s. A missing mouth animation also skips the physics
        // check below.
        if (stateTime > 0.7f) {
            val mouth = p.mouthAnimation?.getKeyFrame(stateTime - 0.6f, false) ?: return
            drawFaceAnimation(mouth as TextureAtlas.AtlasRegion, p.shapeSprite, scale)
        }

        // NORMAL playback counts as finished once the time passes frame count × 0.086 s, so with
        // 10 eye frames (0.86 s) physics starts at about stateTime 0.36. Because bodies exist
        // after that, createBox2d runs once per level.
        if (p.eyesAnimation?.isAnimationFinished(stateTime + 0.5f) == true) {
            if (box2D.isBodiesEmpty() == true) {
                createBox2d()
            }
        }
    }

    private fun drawFaceAnimation(
        region: TextureAtlas.AtlasRegion,
        shape: Sprite,
        scale: Float
    ) {
        // A new Sprite is built for every region on every frame, and frame only holds the latest
        // one.
        frame = Sprite(region)

        frame.setScale(scale)

        val x: Float = shape.x
        val y: Float = shape.y
        // Atlas regions have their blank border trimmed. offset + packed/2 − original/2 is how far
        // the trimmed image's centre sits from the untrimmed centre, scaled like the sprite. With
        // original width 100, packed width 60 and offsetX 30, the result is 10 × scale to the
        // right.
        val offsetX = (region.offsetX - region.originalWidth / 2 + region.packedWidth / 2) * scale
        val offsetY = (region.offsetY - region.originalHeight / 2 + region.packedHeight / 2) * scale
        val angle: Float = PositionUtils.normalAbsoluteAngleDegrees(shape.rotation)
        // shape.x and shape.y are the bottom-left corner, so half the shape's size is added to
        // reach its centre before the offset is rotated with the shape.
        val position: Vector2 =
            PositionUtils.getPosition(x, y, offsetX + shape.width / 2, offsetY + shape.height / 2, angle)

        frame.setOriginCenter()
        frame.setCenter(position.x, position.y)

        frame.setOriginCenter()
        frame.setRotation(shape.rotation)

        frame.draw(game.batch)
    }

    fun moveNextLevel() {
        // The switch sound matches the number of incoming pairs, and 0 or more than 2 pairs use
        // switch_3.
        when (nextHolders.size) {
            1 -> ActionSnd.switch_1().play(World.volume)
            2 -> ActionSnd.switch_2().play(World.volume)
            else -> ActionSnd.switch_3().play(World.volume)
        }

        game.tween.killAll()

        val timeline = Timeline.createSequence()

        timeline.beginParallel()

        // background2 reaches full opacity in 0.825 s, after which box2D.playSnds is turned off.
        // The completion callback below turns it on again.
        timeline.push(Tween.to(background2, SpriteAccessor.ALPHA, 0.82500005f).target(1f).setCallback { eventType, source ->
            if (eventType == TweenCallback.COMPLETE) {
                box2D.playSnds = false
            }
        })

        // Over 1.1 s background2 moves one screen left, ending at x 0 over the old level.
        timeline.push(
            Tween.to(background2, SpriteAccessor.POSITION_X, 1.1f).targetRelative(-Screen.widthPx)
                .ease(Quart.INOUT)
        )

        // The incoming pairs use the same staggered delays as in playStartAnimation. They were
        // moved off screen by createPairs.
        nextHolders.entries.forEach {
            var delay = -0.4f + (it.value.shapeSprite.x - Screen.widthPx) / Screen.widthPx

            timeline.push(
                Tween.to(it.value.shapeSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )

            timeline.push(
                Tween.to(it.value.shadow, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )

            delay = -0.4f + (it.value.frameSprite.x - Screen.widthPx) / Screen.widthPx

            timeline.push(
                Tween.to(it.value.frameSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )

            timeline.push(
                Tween.to(it.value.maskSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                    .ease(Elastic.INOUT).delay(delay)
            )
        }

        timeline.end()

        // When the slide ends, the incoming level becomes the current one and the bodies of the
        // old level are cleared.
        timeline.setCallback { eventType, source ->
            if (eventType == TweenCallback.COMPLETE) {
                // The PairHolder objects move from nextHolders into holders, and nextHolders is
                // emptied for the next build.
                holders.clear()
                holders.putAll(nextHolders)
                nextHolders.clear()
                box2D.clear()

                box2D.playSnds = true

                // The old texture is disposed before background takes over background2's texture,
                // and both sprites then share that texture until the next change.
                background.texture?.disposeSafely()
                background.setTexture(background2.texture)
                background.x = 0f

                // background2 goes back off screen to the right with the same texture. The next
                // createNextBackground or changeToPictureScreen replaces that texture.
                background2.x = background2.width

                ready = true

                holders.entries.forEach {
                    it.value.startBounce(game.tween)
                }

                changing = false
            }
        }

        timeline.start(game.tween)

        changing = true
    }

    /**
     * The second parameter defaults to true, so callers that pass only the map and previous get a
     * delayed moveNextLevel.
     */
    private fun createPairs(
        targetHolders: LinkedHashMap<Int, PairHolder>,
        moveNext: Boolean = true,
        previous: List<Shape>
    ) {
        // currentLevel must be below levels.size. connectToFrame checks this before building the
        // next level.
        val level = levels[currentLevel]

        // previous is the current level's shapes from getPreviousShapes, or empty for the first
        // level.
        val list: MutableList<ShapePair> = LevelFactory.levelToPairs(level, back.name, previous)

        // Each pair id maps to its sprites in this order: border, shape, shadow, mask.
        val sprites: LinkedHashMap<Int, Quadro<Sprite, Sprite, Sprite, Sprite>> = linkedMapOf()

        list.forEach {
            sprites[it.id] = Quadro(
                SpriteFactory.getBorderSprite(it.frame),
                SpriteFactory.getShapeSprite(it.shape),
                SpriteFactory.getShadowSprite(it.shape),
                SpriteFactory.getMaskSprite(it.shape)
            )
        }

        // The rest runs in a ktx coroutine, so show and connectToFrame return before any sprite is
        // placed.
        KtxAsync.launch {
            changing = false

            // locateSprites fills targetHolders from list and sprites, and it also gets the
            // player's best points and the level.
            SpriteFactory.locateSprites(list, sprites, targetHolders, game.bestPoints, level, back.name, previous)

            // Each placed sprite is pushed one screen width right, off screen. The slide tweens
            // move it back by the same width, so it ends where it was placed.
            targetHolders.entries.forEach {
                it.value.maskSprite.x += Screen.widthPx
                it.value.frameSprite.x += Screen.widthPx
                it.value.shadow?.let {
                    it.x + Screen.widthPx
                }
                it.value.shapeSprite.x += Screen.widthPx
            }

            // The frame animations are attached later, on the render thread.
            loadBorderAnimation(targetHolders)

            canStart = true

            // The first level (from show) slides in at once. Later levels are built into
            // nextHolders and slide in 4 s later through moveNextLevel, which the Timer thread
            // posts to the render thread.
            if (moveNext) {
                // A cancelled java.util.Timer cannot schedule again, so a fresh one is made each
                // time.
                nextTimer = Timer()
                nextTimer.schedule(object : TimerTask() {
                    override fun run() {
                        nextTimer.cancel()
                        Gdx.app.postRunnable { moveNextLevel() }
                    }
                }, 4000L)
                // The laugh voices play while the finished level waits for its 4 s slide-out.
                scheduleLaughSnds()
            } else {
                playStartAnimation()
            }
        }
    }

    /**
     * The first laugh plays at 1.5 s. A second one plays at 3 s only when the level on screen has
     * more than one pair. Both play from the Timer thread.
     */
    private fun scheduleLaughSnds() {
        laugh1 = Timer()
        laugh1.schedule(object : TimerTask() {
            override fun run() {
                laugh1.cancel()
                Randomizer.oneOf(
                    arrayOf(
                        ActionSnd.laugh_1_voice,
                        ActionSnd.laugh_2_voice,
                        ActionSnd.laugh_3_voice,
                        ActionSnd.laugh_4_voice
                    )
                )().play(World.volume)
            }
        }, 1500L)
        if (holders.size > 1) {
            laugh2 = Timer()
            laugh2.schedule(object : TimerTask() {
                override fun run() {
                    laugh2.cancel()
                    Randomizer.oneOf(
                        arrayOf(
                            ActionSnd.laugh_1_voice,
                            ActionSnd.laugh_2_voice,
                            ActionSnd.laugh_3_voice,
                            ActionSnd.laugh_4_voice
                        )
                    )().play(World.volume)
                }
            }, 3000L)
        }
    }

    /**
     * The atlas regions are looked up on the render thread through postRunnable, after the
     * coroutine has filled targetHolders.
     */
    private fun loadBorderAnimation(targetHolders: LinkedHashMap<Int, PairHolder>) {
        Gdx.app.postRunnable {
            targetHolders.entries.forEach {
                val fig = it.value.pair.shape.type.figure
                val colorName = getFrameEnding(it.value.pair)
                val shapedName = it.value.pair.shape.size.name.lowercase()
                val size = getSizeName(shapedName)
                // Size M, a figure F and a non-white frame give the path medium/F_w/F_w.
                val path = "$size/${fig}_$colorName/${fig}_$colorName"
                // At 0.0625 s per frame the animation runs at 16 frames per second, and each
                // frame's direction is chosen at random.
                it.value.frameAnimation = Animation<TextureRegion>(
                    0.0625f,
                    Atlas.borders().findRegions(path),
                    if (MathUtils.randomBoolean()) Animation.PlayMode.NORMAL else Animation.PlayMode.REVERSED
                )
            }
        }
    }

    /**
     * Any name other than "s" or "m" maps to "large".
     */
    private fun getSizeName(name: String): String {
        return if (name == "s") "small" else if (name == "m") "medium" else "large"
    }

    private fun getFrameEnding(pair: ShapePair): String {
        // A white frame uses the "c" art set, and every other frame color uses "w".
        return if (pair.frame.paint.pattern == ShapeColor.white) "c" else "w"
    }

    /**
     * Pan is ignored when no shape is selected. It always returns true.
     */
    override fun pan(x: Float, y: Float, deltaX: Float, deltaY: Float): Boolean {
        if (selected != 0) {
            // Kotlin turns this indexed assignment into touch.set(x, y, 0f). unproject then maps
            // the screen pixels into camera coordinates.
            touch[x, y] = 0f

            camera.unproject(touch)

            // Before physics starts, the shape's centre chases the finger with a 0.05 s tween.
            // After that, the selected body is dragged instead.
            if (box2D.isBodiesEmpty() == true) {
                holders[selected]?.let {
                    Tween.to(it.shapeSprite, SpriteAccessor.CENTER_XY, 0.05f).target(touch.x, touch.y)
                        .ease(Quad.IN).start(game.tween)

                    if (it.pair.shape.rotation != 0f) {
                        // This is the distance between the bottom-left corners of the frame and
                        // the shape.
                        val dst: Float = abs(Vector2.dst(it.frameSprite.x, it.frameSprite.y, it.shapeSprite.x, it.shapeSprite.y))

                        if (dst < it.frameSprite.width * 0.75) {
                            // Within 0.75 of the frame width, the rotation shrinks in proportion
                            // to the distance. With rotation 90, width 200 and distance 75, the
                            // threshold is 150, so the rotation is 90 / 150 × 75 = 45, which
                            // reaches 0 as the shape lands. Further away the rotation is left as
                            // it is.
                            it.shapeSprite.rotation = it.pair.shape.rotation / (it.frameSprite.width * 0.75f) * dst
                        }
                    }
                }
            } else {
                box2D.dragBodyTo(selected, touch)
            }
        }

        return true
    }

    /**
     * A release counts as a match when the bottom-left corners are less than 0.35 × frame width
     * apart, which is 70 for a 200 px frame. After physics has started, releasing only clears
     * selected.
     */
    private fun onPanStop() {
        if (box2D.isBodiesEmpty() == true) {
            holders[selected]?.let {
                holders[selected]?.let {
                    val distance: Float = abs(
                        Vector2.dst(
                            it.frameSprite.x,
                            it.frameSprite.y,
                            it.shapeSprite.x,
                            it.shapeSprite.y
                        )
                    )

                    if (distance < it.frameSprite.width * 0.35) {
                        connectToFrame(it.shapeSprite, it.frameSprite)
                    } else {
                        returnToPrevPosition(it.shapeSprite)
                    }
                }
            }
        } else {
            selected = 0
        }
    }

    /**
     * The shape slides back over 0.3 s to the holder's stored position and to its pair's own
     * rotation, and starts bouncing again.
     */
    private fun returnToPrevPosition(sh: Sprite) {
        ActionSnd.Missing().play(World.volume)

        holders[selected]?.let {
            Tween.to(sh, SpriteAccessor.POSITION_XY_ROTATION, 0.3f).target(
                it.position.x,
                it.position.y,
                it.pair.shape.rotation
            ).ease(Quad.IN).setCallback { eventType, source ->
                if (eventType == TweenCallback.COMPLETE) {
                    it.startBounce(game.tween)
                }
            }.start(game.tween)
        }
    }

    private fun connectToFrame(sh: Sprite, fr: Sprite) {
        // The key is saved because panStop clears selected right after onPanStop returns, before
        // this timeline's callback runs.
        val sel = selected
        ActionSnd.Match().play(World.volume)

        holders[selected]?.stopBounce()

        // The shape first moves onto the frame's corner with rotation 0 in 0.25 s. It then scales
        // to 1.1 and back in a single yoyo of 0.35 s each way.
        Timeline.createSequence()
            .beginSequence()
            .push(Tween.to(sh, SpriteAccessor.POSITION_XY_ROTATION, 0.25f).target(fr.x, fr.y, 0f).ease(Quad.IN))
            .push(Tween.to(sh, SpriteAccessor.SCALE_XY, 0.35f).target(1.1f, 1.1f).repeatYoyo(1, 0f).ease(Cubic.INOUT))
            .end()
            .setCallback { eventType, source ->
                holders[sel]?.pair?.done = true
                playColorFigureSnd(holders[sel]?.pair)

                // The level advances only when every holder is done or frameless and no advance is
                // already in progress. ready stays false until the next slide-in completes.
                if (eventType == TweenCallback.COMPLETE && isAllDone() && ready) {
                    ready = false
                    currentLevel++
                    if (currentLevel >= levels.size) {
                        // Premium players see the faces wake at 0.3 s and move to the picture
                        // level at 4 s. Everyone else goes back to the menu at once.
                        if (game.bridge?.isPremium == true) {
                            val timer = Timer()
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    Gdx.app.postRunnable {
                                        createFaces()
                                    }
                                    timer.cancel()
                                }
                            }, 300L)
                            nextTimer = Timer()
                            nextTimer.schedule(object : TimerTask() {
                                override fun run() {
                                    nextTimer.cancel()
                                    Gdx.app.postRunnable {
                                        changeToPictureScreen()
                                    }
                                }
                            }, 4000L)
                        } else {
                            game.changeScreenToMenu()
                        }
                        return@setCallback
                    }
                    // The faces of the finished level wake at 0.3 s. Meanwhile the next background
                    // and pairs are built, and createPairs schedules the slide 4 s later.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            Gdx.app.postRunnable {
                                createFaces()
                            }
                            timer.cancel()
                        }
                    }, 300L)
                    Gdx.app.postRunnable {
                        createNextBackground()
                        createPairs(nextHolders, previous = getPreviousShapes())
                    }
                }
            }
            .start(game.tween)
    }

    /**
     * One shuffled list of Pictures is used twice: its first entry builds the level here, and the
     * whole list is passed to the picture screen when the slide-in ends.
     */
    fun changeToPictureScreen() {
        val list = Pictures.values().toList().shuffled()
        level = PictureGenerator.createLevel(list[0].name)

        level?.let {
            // The level's background name must match a Background constant, because valueOf throws
            // otherwise.
            back = Background.valueOf(it.background)
            background2.setTexture(back.load())
            var scale: Float = background2.width / Screen.widthPx
            background2.setSize(background2.width / scale, background2.height / scale)
            background2.setPosition(background2.width, 0f)

            game.tween.killAll()

            val timeline = Timeline.createSequence()

            timeline.beginParallel()

            timeline.push(Tween.to(background2, SpriteAccessor.ALPHA, 0.1f).target(1f).setCallback { _, _ ->
                ActionSnd.switch_3().play(World.volume)
            })

            timeline.push(
                Tween.to(background2, SpriteAccessor.POSITION_X, 1.1f).targetRelative(-Screen.widthPx)
                    .ease(Quart.INOUT)
            )

            it.pairs?.forEach {
                // Here the delay is worked out from the placed x before the sprite is shifted one
                // screen right, so it follows the same formula as in playStartAnimation.
                var delay = -0.4f + it.shapeSprite.x / Screen.widthPx

                it.shapeSprite.x = it.shapeSprite.x + Screen.widthPx

                timeline.push(
                    Tween.to(it.shapeSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                        .ease(Elastic.INOUT).delay(delay)
                )

                it.shadowSprite.x = it.shadowSprite.x + Screen.widthPx

                timeline.push(
                    Tween.to(it.shadowSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                        .ease(Elastic.INOUT).delay(delay)
                )

                delay = -0.4f + it.frameSprite.x / Screen.widthPx

                it.frameSprite.x = it.frameSprite.x + Screen.widthPx

                timeline.push(
                    Tween.to(it.frameSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                        .ease(Elastic.INOUT).delay(delay)
                )

                it.maskSprite.x = it.maskSprite.x + Screen.widthPx

                timeline.push(
                    Tween.to(it.maskSprite, SpriteAccessor.POSITION_X, 2.6f).targetRelative(-Screen.widthPx)
                        .ease(Elastic.INOUT).delay(delay)
                )
            }

            timeline.end()

            timeline.setCallback { eventType, source ->
                if (eventType == TweenCallback.COMPLETE) {
                    game.changeScreenToPicture(list)
                }
            }
            // The whole slide starts 1 s late, which leaves time for the faces woken at 0.3 s.
            timeline.delay(1f)

            timeline.start(game.tween)
        }
    }

    /**
     * The shadow is placed as in render, and it also takes the shape's alpha, so it fades with its
     * shape.
     */
    private fun drawShadow(pair: Level.Pair) {
        val x: Float = pair.shapeSprite.x + pair.shapeSprite.originX
        val y: Float = pair.shapeSprite.y + pair.shapeSprite.originY

        val offsetX = pair.shapeSprite.width / 2 - pair.shapeSprite.originX
        val offsetY = pair.shapeSprite.height / 2 - pair.shapeSprite.originY
        val angle: Float =
            PositionUtils.normalAbsoluteAngleDegrees(pair.shapeSprite.rotation)

        val position: Vector2 = PositionUtils.getPosition(x, y, offsetX, offsetY, angle)

        pair.shadowSprite.setOriginCenter()
        pair.shadowSprite.setCenter(position.x, position.y)
        pair.shadowSprite.rotation = pair.shapeSprite.rotation
        pair.shadowSprite.setAlpha(pair.shapeSprite.color.a)

        pair.shadowSprite.draw(game.batch)
    }

    /**
     * The sound constant's name is the color and figure names in lowercase joined by an
     * underscore. valueOf throws IllegalArgumentException if no such ActionSnd exists.
     */
    private fun playColorFigureSnd(pair: ShapePair?) {
        pair?.let {
            val colorName = it.shape.paint.pattern.name.lowercase()
            val figureName = it.shape.type.figure.name.lowercase()
            ActionSnd.valueOf("${colorName}_${figureName}").load()
            names.add(ActionSnd.valueOf("${colorName}_${figureName}")())

            playNextName()
        }
    }

    /**
     * Name sounds play one at a time, 1.5 s apart. The timer posts to the render thread, which
     * removes the sound that just played and starts the next one.
     */
    private fun playNextName() {
        if (names.isNotEmpty()) {
            val sound = names[0]

            if (nameSndTimer == null) {
                sound.play(World.volume)
                nameSndTimer = Timer()
                nameSndTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        Gdx.app.postRunnable {
                            nameSndTimer?.cancel()
                            nameSndTimer = null
                            // remove drops the first element equal to sound, which is the head
                            // that was played.
                            names.remove(sound)

                            playNextName()
                        }
                    }
                }, 1500L)
            }
        }
    }

    /**
     * This is a snapshot of the current level's shapes, taken before nextHolders is built.
     */
    private fun getPreviousShapes(): List<Shape> {
        val list = mutableListOf<Shape>()

        holders.entries.forEach {
            list.add(it.value.pair.shape)
        }

        return if (list.isEmpty()) emptyList() else list.toList()
    }

    /**
     * bodies uses the same keys as holders, so createJoints and applyForces can match each body to
     * its pair.
     */
    private fun createBox2d() {
        val bodies = linkedMapOf<Int, Body>()

        holders.entries.forEach {
            if (it.value.pair.noFrame) {
                // shapes without a frame are moved off screen instead of getting a body
                it.value.stopBounce()
                it.value.shapeSprite.setPosition(-it.value.shapeSprite.width, -it.value.shapeSprite.height)
            } else {
                bodies[it.key] = box2D.createDynamicBody(it.key, it.value.shapeSprite, it.value.pair.shape.type.figure.name, it.value.pair)
            }
        }

        box2D.createJoints(bodies, holders)

        val timer = Timer()
        // Forces are applied 1.5 s after the bodies and joints exist, on the render thread, unless
        // hide has cleared the bodies by then.
        timer.schedule(object : TimerTask() {
            override fun run() {
                Gdx.app.postRunnable { if (!box2D.isBodiesEmpty()) box2D.applyForces(bodies) }
                timer.cancel()
            }
        }, 1500L)
    }

    /**
     * Each shape gets a face variant from 1 to 5 inclusive, and its eyes and mouth are loaded from
     * faces/<figure>/face_<n>/<size>/... regions at 0.086 s per frame.
     */
    fun createFaces() {
        Atlas.faces.load()
        val atlas = Atlas.faces()
        stateTime = 0f
        holders.entries.forEach {
            val fig = it.value.pair.shape.type.figure
            val n = MathUtils.random(1, 5)
            val pathEyes = "${fig.name.lowercase()}/face_${n}/${it.value.pair.shape.size.name}/eyes/eyes"
            val pathMouth = "${fig.name.lowercase()}/face_${n}/${it.value.pair.shape.size.name}/mouth/mouth"
            Gdx.app.log("ANIMATION_EYES", pathEyes)
            Gdx.app.log("ANIMATION_MOUTH", pathMouth)
            val eyes = Animation<TextureRegion>(0.086f, atlas.findRegions(pathEyes), Animation.PlayMode.NORMAL)
            val mouth = Animation<TextureRegion>(0.086f, atlas.findRegions(pathMouth), Animation.PlayMode.NORMAL)
            holders[it.key]?.eyesAnimation = eyes
            holders[it.key]?.mouthAnimation = mouth
            holders[it.key]?.eyesAnimationNumber = n
        }
        // The waking sound plays right away. A waking voice follows 1 s later, from the Timer
        // thread, only when there is more than one pair.
        ActionSnd.Waking().play(World.volume)
        if (holders.size > 1) {
            wakeTimer = Timer()
            wakeTimer.schedule(object : TimerTask() {
                override fun run() {
                    wakeTimer.cancel()
                    Randomizer.oneOf(arrayOf(ActionSnd.Waking_voice_1, ActionSnd.Waking_voice_2))().play(World.volume)
                }
            }, 1000L)
        }
        stateTime = 0f
    }


    /**
     * Frameless pairs count as done. With an empty map this returns true.
     */
    private fun isAllDone(): Boolean {
        return holders.values.all { v ->
            v.pair.noFrame || v.pair.done
        }
    }

    /**
     * Before physics starts, the first unfinished shape whose bounding box holds the point is
     * selected and stops bouncing. After physics starts, the first shape hit is selected whether
     * or not it is done.
     */
    override fun touchDown(x: Float, y: Float, pointer: Int, button: Int): Boolean {
        touch[x, y] = 0f
        camera.unproject(touch)
        point.set(touch.x, touch.y)
        if (box2D.isBodiesEmpty() == true) {
            holders.entries.firstOrNull { it.value.shapeSprite.boundingRectangle.contains(point) && !it.value.pair.done }
                ?.apply {
                    selected = key
                    value.stopBounce()
                }
        } else {
            holders.entries.forEach {
                if (it.value.shapeSprite.boundingRectangle.contains(point)) {
                    selected = it.key
                    return true
                }
            }
        }

        return true
    }

    /**
     * A tap ends any selection, so a later pan without a new touchDown moves nothing.
     */
    override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
        selected = 0
        return super.tap(x, y, count, button)
    }

    /**
     * onPanStop reads selected before it is cleared here.
     */
    override fun panStop(x: Float, y: Float, pointer: Int, button: Int): Boolean {
        onPanStop()
        selected = 0
        return true
    }

    /**
     * All level state is cleared and currentLevel reset, so show rebuilds the session from the
     * first level.
     */
    override fun hide() {
        holders.clear()
        nextHolders.clear()
        selected = 0
        currentLevel = 0
        box2D.clear()
        background.texture?.disposeSafely()
        background2.texture?.disposeSafely()
        game.tween.killAll()
        // Atlas and ActionSnd assets are unloaded here. show reloads the sounds, and the atlases
        // are loaded again as the screen uses them.
        Atlas.values().forEach { it.unload() }
        ActionSnd.values().forEach { it.unload() }
        nextTimer.cancel()
        wakeTimer.cancel()
        nameSndTimer?.cancel()
        nameSndTimer = null
        laugh1.cancel()
        laugh2.cancel()
        // The picture level's textures are disposed and its pairs are dropped before level is
        // cleared.
        level?.pairs?.forEach {
            it.shapeSprite.texture.disposeSafely()
            it.shadowSprite.texture.disposeSafely()
            it.frameSprite.texture.disposeSafely()
        }
        level?.pairs?.clear()
        level = null
        super.hide()
    }
}
