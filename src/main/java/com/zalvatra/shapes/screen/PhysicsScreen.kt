/*
 * Runs a play screen where randomly generated shapes first wake up with animated faces and then
 * become Box2D bodies that the player can drag. show picks a background, builds the shapes in a
 * coroutine and starts their bounce tweens. When building finishes, createFaces starts the eye and
 * mouth animations. Once the eyes have played and no bodies exist, drawFaces calls createBox2d,
 * and from then on pan moves physics bodies rather than tweening sprites. The holders map, keyed
 * by pair id, is shared by rendering, input and physics, and a long press clears and rebuilds it.
 */
package com.zalvatra.shapes.screen

import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.equations.Quad
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.box2d.Box2D
import com.badlogic.gdx.physics.box2d.Body
import com.zalvatra.shapes.ShapesGame
import com.zalvatra.shapes.assets.ActionSnd
import com.zalvatra.shapes.assets.Atlas
import com.zalvatra.shapes.assets.Background
import com.zalvatra.shapes.assets.Figure
import com.zalvatra.shapes.assets.HitSnd
import com.zalvatra.shapes.assets.Textures
import com.zalvatra.shapes.generate.LevelFactory
import com.zalvatra.shapes.generate.SpriteFactory
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.level.Level
import com.zalvatra.shapes.physics.Box2dManager
import com.zalvatra.shapes.struct.PairHolder
import com.zalvatra.shapes.struct.Quadro
import com.zalvatra.shapes.struct.Size
import com.zalvatra.shapes.tween.SpriteAccessor
import com.zalvatra.shapes.utils.KtxGestureDetector
import com.zalvatra.shapes.utils.PositionUtils
import com.zalvatra.shapes.utils.Randomizer
import com.zalvatra.shapes.utils.World
import kotlin.math.abs
import ktx.app.KtxScreen
import ktx.assets.disposeSafely
import ktx.async.KtxAsync
import kotlinx.coroutines.launch

@Suppress("UNNECESSARY_SAFE_CALL")
class PhysicsScreen(internal val game: ShapesGame) : KtxGestureDetector(), KtxScreen {

  private lateinit var background: Sprite
  internal lateinit var back: Background
  private lateinit var eye: Sprite
  private lateinit var frame: Sprite
  /**
   * Key of the holder being dragged; 0 means nothing is selected, and touchDown, tap and panStop
   * set it.
   */
  private var selected = 0
  private val camera: OrthographicCamera = OrthographicCamera()
  private val touch = Vector3()
  private val point = Vector2()
  /**
   * Seconds since the face animations started; createFaces resets it to 0, and both the eye and
   * mouth key frames are read from it.
   */
  private var stateTime = 0f
  private val box2D = Box2dManager().apply {
    Box2D.init()
    createWalls()
  }

  private val holders = mutableMapOf<Int, PairHolder>()
  /**
   * While true, render draws only the background, so shapes are hidden while createPairs generates
   * them in the background.
   */
  internal var changing = true

  override fun show() {
    changing = false
    Textures.z_pupil.load()
    eye = Sprite(Textures.z_pupil())
    frame = Sprite(Textures.z_pupil())
    back = Randomizer.oneOf(Background.values())
    back.load()
    background = Sprite(back.load())
    background.setPosition(0f, 0f)
    // Scales the background to the screen width while keeping its aspect ratio, e.g. a
    // 2000-pixel-wide texture on a 1000-pixel screen gives ratio 2 and halves both sides.
    val ratio = background.width / Screen.widthPx
    background.setSize(
        background.width / ratio,
        background.height / ratio
    )
    Box2D.init()
    box2D.createWalls()
    // Input goes through a GestureDetector that reports to this screen's pan, tap, touchDown,
    // panStop and longPress overrides.
    Gdx.input.inputProcessor = GestureDetector(this)
    camera.setToOrtho(false, Screen.widthPx, Screen.heightPx)
    camera.update()
    createPairs(holders)
    holders.forEach { it.value.startBounce(game.tween) }
    HitSnd.values().forEach { it.load() }
    ActionSnd.values().forEach { it.load() }
    playMusic()
    super.show()
  }

  private fun playMusic() {
    game.playMusic()
  }

  override fun render(delta: Float) {
    Gdx.gl.glClearColor(0.3f, 0.3f, 0.5f, 1f)
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
    camera.update()
    game.batch.projectionMatrix = camera.combined

    stateTime += delta
    // Physics steps before sprites are drawn, so updatePairs can apply this frame's body state to
    // the holders before drawing.
    box2D.doPhysicsStep(delta)
    box2D.updatePairs(holders)
    game.batch.begin()
    background.draw(game.batch)
    if (!changing) {
      // Every unselected shape is drawn first, with its shadow beneath it, so the selected one
      // drawn next appears on top.
      holders.forEach {
        if (selected != it.key) {
          // Shadow placement takes the sprite's rotation origin in world space, the offset from
          // that origin to the sprite centre and the sprite's rotation normalised by
          // PositionUtils.
          val position = PositionUtils.getPosition(
              x = it.value.shapeSprite.x + it.value.shapeSprite.originX,
              y = it.value.shapeSprite.y + it.value.shapeSprite.originY,
              dx = it.value.shapeSprite.width / 2 - it.value.shapeSprite.originX,
              dy = it.value.shapeSprite.height / 2 - it.value.shapeSprite.originY,
              angle = PositionUtils.normalAbsoluteAngleDegrees(it.value.shapeSprite.rotation)
          )
          it.value.shadow?.setOriginCenter()
          it.value.shadow?.setCenter(position.x, position.y)
          it.value.shadow?.rotation = it.value.shapeSprite.rotation
          it.value.shadow?.draw(game.batch)
          it.value.shapeSprite.draw(game.batch)
        }
      }
      holders[selected]?.let {
        val position = PositionUtils.getPosition(
            x = it.shapeSprite.x + it.shapeSprite.originX,
            y = it.shapeSprite.y + it.shapeSprite.originY,
            dx = it.shapeSprite.width / 2 - it.shapeSprite.originX,
            dy = it.shapeSprite.height / 2 - it.shapeSprite.originY,
            angle = PositionUtils.normalAbsoluteAngleDegrees(it.shapeSprite.rotation)
        )
        it.shadow?.setOriginCenter()
        it.shadow?.setCenter(position.x, position.y)
        it.shadow?.rotation = it.shapeSprite.rotation
        it.shadow?.draw(game.batch)
        it.shapeSprite.draw(game.batch)
      }
      // Faces go in a separate pass after all shapes, so no shape covers another shape's face.
      holders.forEach {
        drawFaces(it.value)
      }
      box2D.drawEyes(eye, game.batch)
    }
    game.batch.end()
    if (Gdx.input.isKeyPressed(Keys.BACK)) {
      game.changeScreenToMenu()
    }
  }

  private fun drawFaces(p: PairHolder) {
    if (stateTime < 0f) return
    val eyesFrame = p.eyesAnimation?.getKeyFrame(stateTime, false) ?: return
    // A missing size entry counts as 1, so the ratio stays defined.
    val longSide = p.pair.shape.type.sizes[Size.L] ?: 1f
    val currSide = p.pair.shape.type.sizes[p.pair.shape.size] ?: 1f
    // Face art is sized for the long size, so it is scaled by sprite height over type height times
    // long over current side, e.g. 100/200 × 1.0/0.5 = 1.0.
    val scale = (p.shapeSprite.height / p.pair.shape.type.h) * longSide / currSide
    drawFaceAnimation(eyesFrame as TextureAtlas.AtlasRegion, p.shapeSprite, scale)
    // The mouth starts 0.7 s in, read at stateTime − 0.6, so its first frame shown is at 0.1 s,
    // index 1 with 0.086 s frames.
    if (stateTime > 0.7f) {
      val mouthFrame = p.mouthAnimation?.getKeyFrame(stateTime - 0.6f, false) ?: return
      drawFaceAnimation(mouthFrame as TextureAtlas.AtlasRegion, p.shapeSprite, scale)
    }
    // Bodies are built only after the eyes finish and only while none exist, so this runs once per
    // set of shapes; a null mouth frame after 0.7 s returns before this check.
    if (p.eyesAnimation?.isAnimationFinished(stateTime) == true && box2D.isBodiesEmpty()) {
      createBox2d()
    }
  }

  private fun drawFaceAnimation(
    region: TextureAtlas.AtlasRegion,
    shape: Sprite,
    scale: Float
  ) {
    // A new Sprite is made for each drawn frame and is kept in the frame field.
    frame = Sprite(region)
    frame.setScale(scale)
    // The offset term moves from the centre of the full frame to the centre of the trimmed atlas
    // region, e.g. offsetX 10, packed 40, original 100 gives 10 − 50 + 20 = −20, times the scale.
    val position = PositionUtils.getPosition(
        x = shape.x,
        y = shape.y,
        dx = (region.offsetX - region.originalWidth / 2 + region.packedWidth / 2) * scale + shape.width / 2,
        dy = (region.offsetY - region.originalHeight / 2 + region.packedHeight / 2) * scale + shape.height / 2,
        angle = PositionUtils.normalAbsoluteAngleDegrees(shape.rotation)
    )
    frame.setOriginCenter()
    frame.setCenter(position.x, position.y)
    frame.setOriginCenter()
    frame.rotation = shape.rotation
    frame.draw(game.batch)
  }

  private fun createPairs(holders: MutableMap<Int, PairHolder>) {
    changing = true
    val level = Level.PHYSICS_SHAPES
    // MathUtils.random with ints includes both ends, so 3 to 7 shapes are made.
    level.shapes = MathUtils.random(3, 7)
    val list = LevelFactory.levelToPairs(level, back.name, emptyList())
    // Each pair id maps to its border, shape and shadow sprites, plus one empty Sprite.
    val sprites = mutableMapOf<Int, Quadro<Sprite, Sprite, Sprite, Sprite>>()
    list.forEach {
      sprites[it.id] = Quadro(
          SpriteFactory.getBorderSprite(it.frame),
          SpriteFactory.getShapeSprite(it.shape),
          SpriteFactory.getShadowSprite(it.shape),
          Sprite()
      )
    }
    // Layout runs in a coroutine, and the post back to the render thread unhides the shapes and
    // starts faces only after holders is filled.
    KtxAsync.launch {
      SpriteFactory.locateSprites(list, sprites, holders, game.bestPoints, level, back.name, emptyList())
      Gdx.app.postRunnable {
        changing = false
        createFaces()
      }
    }
  }

  override fun pan(
    x: Float,
    y: Float,
    deltaX: Float,
    deltaY: Float
  ): Boolean {
    if (selected != 0) {
      touch.set(x, y, 0f)
      camera.unproject(touch)
      // Before bodies exist the shape is tweened toward the touch point; after that the body with
      // the same id is dragged.
      if (box2D.isBodiesEmpty()) {
        holders[selected]?.let {
          Tween.to(it.shapeSprite, SpriteAccessor.CENTER_XY, 0.05f)
              .target(touch.x, touch.y)
              .ease(Quad.IN)
              .start(game.tween)
          // Rotation grows with the distance between the frame and shape corners up to 0.75 of the
          // frame width, e.g. width 200, target 90°, dist 75 gives 45°; beyond that it stays
          // unchanged.
          if (it.pair.shape.rotation != 0f) {
            val dist = abs(
                Vector2.dst(
                    it.frameSprite.x,
                    it.frameSprite.y,
                    it.shapeSprite.x,
                    it.shapeSprite.y
                )
            )
            if (dist < it.frameSprite.width * .75) {
              it.shapeSprite.rotation = it.pair.shape.rotation / (it.frameSprite.width * .75f) * dist
            }
          }
        }
      } else {
        box2D.dragBodyTo(
            id = selected, touch = touch)
      }
    }
    return true
  }

  private fun onPanStop() {
    //unselect
    selected = 0
  }

  private fun createBox2d() {
    val bodies = mutableMapOf<Int, Body>()
    holders.forEach {
      // Each body uses the holder's key as its id, the same id that pan passes to dragBodyTo.
      bodies[it.key] = box2D.createDynamicBody(it.key, it.value.shapeSprite, it.value.pair.shape.type.figure.name, it.value.pair)
    }
    box2D.createJoints(bodies, holders)
    // Forces are applied once, 1.5 s after the bodies are made, on the render thread. A long press
    // or hide kills the call with the other tweens before the bodies go.
    Tween.call { _, _ -> box2D.applyForces(bodies) }.delay(1.5f).start(game.tween)
  }

  internal fun createFaces() {
    Atlas.faces.load()
    val atlas = Atlas.faces()
    // The clock restarts so the eye animation, and the 0.7 s mouth delay, count from when the
    // faces appear.
    stateTime = 0f
    holders.forEach {
      val f: Figure = it.value.pair.shape.type.figure
      // One of five face sets is picked at random for each shape, and that number forms part of
      // the atlas region path.
      val face = MathUtils.random(1, 5)
      val pathEyes =
        "${f.name.toLowerCase()}/face_$face/${it.value.pair.shape.size.name}/eyes/eyes"
      val pathMouth =
        "${f.name.toLowerCase()}/face_$face/${it.value.pair.shape.size.name}/mouth/mouth"
      Gdx.app.log("ANIMATION_EYES", pathEyes)
      Gdx.app.log("ANIMATION_MOUTH", pathMouth)
      // Frames last 0.086 s and play once, so an eye animation of n frames ends at n × 0.086 s,
      // which gates createBox2d.
      val eyesAnimation = Animation<TextureRegion>(
          0.0860f,
          atlas.findRegions(pathEyes),
          Animation.PlayMode.NORMAL)
      val mouthAnimation = Animation<TextureRegion>(
          0.0860f,
          atlas.findRegions(pathMouth),
          Animation.PlayMode.NORMAL)
      holders[it.key]?.eyesAnimation = eyesAnimation
      holders[it.key]?.mouthAnimation = mouthAnimation
      holders[it.key]?.eyesAnimationNumber = face
    }

    ActionSnd.Waking().play(World.volume)
    stateTime = 0f
  }

  override fun touchDown(x: Float, y: Float, pointer: Int, button: Int): Boolean {
    touch.set(x, y, 0f)
    camera.unproject(touch)
    point.set(touch.x, touch.y)

    // Map iteration follows insertion order, so when shapes overlap the first inserted one is
    // picked, not necessarily the one drawn on top.
    for (entry in holders) {
      if (entry.value.shapeSprite.boundingRectangle.contains(point)) {
        selected = entry.key
        break
      }
    }
    return true
  }

  override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
    selected = 0 //unselect
    return super.tap(x, y, count, button)
  }

  override fun panStop(
    x: Float,
    y: Float,
    pointer: Int,
    button: Int
  ): Boolean {
    onPanStop()
    selected = 0
    return true
  }

  override fun longPress(x: Float, y: Float): Boolean {
    // Killing all tweens first also drops a pending force call before its bodies are cleared.
    game.tween.killAll()
    box2D.clear()
    holders.clear()
    createPairs(holders)

    return true
  }

  override fun hide() {
    holders.clear()
    selected = 0
    box2D.clear()
    // Holders, bodies, tweens and atlases are cleared here, so show rebuilds everything from
    // scratch on the next visit.
    background.texture.disposeSafely()
    game.tween.killAll()
    Atlas.values().forEach { it.unload() }
    super.hide()
  }
}
