/*
 * Runs a shape-matching puzzle where the player drags each shape onto its frame over a background
 * picture, then plays a short animation and slides in the next picture. show() prepares the
 * picture order, sprites, sounds and camera, and render() draws the current level with the
 * incoming level layered on top. Gesture callbacks move the shared `selected` pair: touchDown
 * picks it, pan drags and partly rotates it, and panStop either snaps it to a frame or sends it
 * back. When every frame is done, startAnimation plays the picture's animation and sound, and
 * changePicture swaps `level` for `nextLevel` once its slide-in tween completes.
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
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.zalvatra.shapes.ShapesGame
import com.zalvatra.shapes.assets.ActionSnd
import com.zalvatra.shapes.assets.Background
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.picture.Level
import com.zalvatra.shapes.picture.PictureGenerator
import com.zalvatra.shapes.tween.SpriteAccessor
import com.zalvatra.shapes.utils.KtxGestureDetector
import com.zalvatra.shapes.utils.PositionUtils
import com.zalvatra.shapes.utils.World
import ktx.app.KtxScreen
import ktx.assets.disposeSafely
import kotlin.math.abs
import kotlin.math.max

class PictureScreen(private val game: ShapesGame) : KtxGestureDetector(), KtxScreen {

  private lateinit var level: Level
  private var nextLevel: Level? = null
  private val camera = OrthographicCamera()
  private lateinit var back: Sprite
  private lateinit var nextBack: Sprite

  /**
   * Pair currently grabbed by the player; render identifies it by name plus id and draws it last
   * so it sits above every other shape.
   */
  private var selected: Level.Pair? = null

  /**
   * Order in which pictures are shown; show() replaces this initial shuffle every time the screen
   * opens.
   */
  private var shuffled: List<Pictures> = Pictures.values().toList().shuffled()
  /**
   * Index into `shuffled` of the picture on screen; playAnimationMusic and changePicture both
   * build the sound path from it.
   */
  private var current = 0
  /**
   * Reused for every touch unprojection, so handling input allocates no new vectors.
   */
  private val touch = Vector3()
  private val point = Vector2()
  private var currentPicture: Pictures = shuffled[0]

  override fun show() {
    // A list handed over through game.pictures is used once and then cleared, so the next show()
    // without a new list reshuffles all Pictures.
    val picturesList: List<Pictures>? =  game.pictures
    if (picturesList != null) {
      shuffled = picturesList
      game.pictures = null
    } else {
      shuffled = Pictures.values().toList().shuffled()
    }
    current = 0
    currentPicture = shuffled[current]
    Background.blue_eight.load()
    back = Sprite(Background.blue_eight.load())
    nextBack = Sprite(Background.blue_eight.load())

    camera.setToOrtho(false, Screen.widthPx, Screen.heightPx)
    camera.update()
    Gdx.input.inputProcessor = GestureDetector(this)
    level = PictureGenerator.createLevel(currentPicture.name)
    // Scales the background to cover the screen: on 1280x720, max(0.667, 0.5) gives 0.667, so the
    // width fills exactly and the height overflows.
    val scale = max(Screen.widthPx / 1920f, Screen.heightPx / 1440f)
    back.setSize(back.width * scale, back.height * scale)
    back.setOriginCenter()
    back.setCenter(Screen.widthPx / 2f, Screen.heightPx / 2f)
    back.setTexture(Background.valueOf(level.background).load())
    nextBack.setSize(nextBack.width * scale, nextBack.height * scale)
    nextBack.setOriginCenter()
    // Parks the incoming background one screen to the right, ready for changePicture to slide it
    // left by one screen width.
    nextBack.setCenter(Screen.widthPx * 1.5f, Screen.heightPx / 2f)
    nextBack.setTexture(Background.valueOf(level.background).load())
    ActionSnd.values().forEach { it.load() }
    playMusic()
    ActionSnd.switch_3.load()

    super.show()
  }

  private fun playMusic(){
    game.playMusic()
  }


  override fun render(delta: Float) {
    Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
    camera.update()
    game.batch.projectionMatrix = camera.combined
    game.batch.begin()

    back.draw(game.batch)
    // Pairs are drawn in list order, so later pairs overlap earlier ones; touchDown walks the list
    // in reverse to pick the one on top.
    level.pairs.forEach {
      if (!it.done) {
        if (it.showMask()) {
          it.maskSprite.draw(game.batch)
        }
        it.frameSprite.draw(game.batch)
      }

      // Skips the selected pair here so it can be drawn after the loop, above all others.
      if (it.name != selected?.name || selected?.id != it.id) {
        drawShadow(it)
        it.shapeSprite.draw(game.batch)
      }
    }
    if (selected != null) {
      drawShadow(selected!!)
    }
    selected?.shapeSprite?.draw(game.batch)
    // The next background and its pairs are drawn over the current level so that they cover it
    // while sliding in.
    nextBack.draw(game.batch)
    nextLevel?.pairs?.forEach {
      if (!it.done) {
        if (it.showMask()) {
          it.maskSprite.draw(game.batch)
        }
        it.frameSprite.draw(game.batch)
      }

      if (it.name != selected?.name || selected?.id != it.id) {
        drawShadow(it)
        it.shapeSprite.draw(game.batch)
      }
    }
    game.batch.end()
    if (Gdx.input.isKeyPressed(Input.Keys.BACK)) {
      game.changeScreenToMenu()
    }
  }


  /**
   * Passes the shape's origin point, the offset from that origin to the sprite's middle, and its
   * normalized rotation to PositionUtils.getPosition. It then centres the shadow on the result
   * with the same rotation and alpha, so the shadow keeps following the shape while tweens move or
   * fade it.
   */
  private fun drawShadow(pair: Level.Pair) {
    val shadowCenter = PositionUtils.getPosition(pair.shapeSprite.x + pair.shapeSprite.originX,
        pair.shapeSprite.y + pair.shapeSprite.originY,
        pair.shapeSprite.width / 2f - pair.shapeSprite.originX,
        pair.shapeSprite.height / 2f - pair.shapeSprite.originY,
        PositionUtils.normalAbsoluteAngleDegrees(pair.shapeSprite.rotation))
    pair.shadowSprite.setOriginCenter()
    pair.shadowSprite.setCenter(shadowCenter.x, shadowCenter.y)
    pair.shadowSprite.rotation = pair.shapeSprite.rotation
    pair.shadowSprite.setAlpha(pair.shapeSprite.color.a)
    pair.shadowSprite.draw(game.batch)
  }


  /**
   * Snaps every shape exactly onto its frame, then runs each pair's animation timeline in
   * parallel; when the whole sequence ends, changePicture advances to the next picture.
   */
  private fun startAnimation() {
    playAnimationMusic()
    selected = null
    val sequence = Timeline.createSequence()
    sequence.beginParallel()
    level.pairs.forEach {
      it.shapeSprite.setX(it.frameSprite.x)
      it.shapeSprite.setY(it.frameSprite.y)
      it.shapeSprite.setRotation(it.frameSprite.rotation)
      createAnimation(it, 0.033f, sequence, it.shapeSprite)
    }
    sequence.end()
    sequence.setCallback { _, _ ->
      changePicture()
    }
    sequence.start(game.tween)

  }

  private fun playAnimationMusic() {
    if (World.playMusic) {
      // Loading finishes synchronously so get() can return the Music right away; changePicture
      // unloads this same path before it increments `current`.
      ActionSnd.manager.load(World.sndPath + "picture/${shuffled[current]}/snd.mp3", Music::class.java)
      ActionSnd.manager.finishLoadingAsset<Music>(World.sndPath + "picture/${shuffled[current]}/snd.mp3")
      val music = ActionSnd.manager.get(World.sndPath + "picture/${shuffled[current]}/snd.mp3", Music::class.java)
      music.play()
    }
  }


  /**
   * Builds one tween per animation step, each lasting frameDuration, with each target set relative
   * to the sprite's pose at build time. The steps run one after another inside the caller's
   * parallel block.
   */
  private fun createAnimation(pair: Level.Pair, frameDuration: Float, sequence: Timeline, sprite: Sprite) {
    val timeline = Timeline.createSequence()
    timeline.beginSequence()
    (0..pair.animations.size).forEach {
      if (pair.animations[it] != null) {
        timeline.push(Tween.to(sprite, SpriteAccessor.ORIGIN_XY_ROTATION_ALPHA, frameDuration)
            .target(sprite.x + sprite.originX + pair.animations[it]!!.x,
                sprite.y + sprite.originY + pair.animations[it]!!.y,
                sprite.rotation + pair.animations[it]!!.rotation,
                pair.animations[it]!!.alpha))
      }
    }
    timeline.end()
    sequence.push(timeline)
  }


  private fun changePicture() {
    // Kills all running tweens, including the finished animation, before the transition tweens
    // begin.
    game.tween.killAll()
    if (ActionSnd.manager.isLoaded(World.sndPath + "picture/${shuffled[current]}/snd.mp3")) {
      ActionSnd.manager.unload(World.sndPath + "picture/${shuffled[current]}/snd.mp3")
    }
    // Wraps around: with 5 pictures, index 4 becomes 5 and is reset to 0.
    current++
    if (current >= shuffled.size) {
      current = 0
    }
    nextLevel = PictureGenerator.createLevel(shuffled[current].name)
    nextBack.setTexture(Background.valueOf(nextLevel!!.background).load())
    val sequence = Timeline.createSequence()
    sequence.beginParallel()
    sequence.push(Tween.to(nextBack, SpriteAccessor.ALPHA, 0.1f)
        .target(1f)
        .setCallback { _, _ ->
          ActionSnd.switch_3.invoke().play(World.volume)
        })
    sequence.push(Tween.to(nextBack, SpriteAccessor.POSITION_X, 1.1f)
        .targetRelative(-Screen.widthPx)
        .ease(Quart.INOUT))
    nextLevel?.pairs?.forEach {
      // Pieces farther right start later; a shape at half the screen width gets -0.4 + 0.5 = 0.1 s
      // of delay.
      val delay = -0.4f + it.shapeSprite.x / Screen.widthPx
      // Each sprite is pushed one screen right and then tweened back by the same amount, so it
      // ends at the position the generator gave it.
      it.shapeSprite.x += Screen.widthPx
      sequence.push(Tween.to(it.shapeSprite, SpriteAccessor.POSITION_X, 2.6f)
          .targetRelative(-Screen.widthPx)
          .ease(Elastic.INOUT)
          .delay(delay))
      it.shadowSprite.x += Screen.widthPx
      sequence.push(Tween.to(it.shadowSprite, SpriteAccessor.POSITION_X, 2.6f)
          .targetRelative(-Screen.widthPx)
          .ease(Elastic.INOUT)
          .delay(delay))
      val frameDelay = -0.4f + it.frameSprite.x / Screen.widthPx
      it.frameSprite.x += Screen.widthPx
      sequence.push(Tween.to(it.frameSprite, SpriteAccessor.POSITION_X, 2.6f)
          .targetRelative(-Screen.widthPx)
          .ease(Elastic.INOUT)
          .delay(frameDelay))
      it.maskSprite.x += Screen.widthPx
      sequence.push(Tween.to(it.maskSprite, SpriteAccessor.POSITION_X, 2.6f)
          .targetRelative(-Screen.widthPx)
          .ease(Elastic.INOUT)
          .delay(frameDelay))
    }
    sequence.end()
    // Only on completion are the old level's textures disposed and `level` replaced, because
    // render keeps drawing the old level until then.
    sequence.setCallback { type, _ ->
      if (type == TweenCallback.COMPLETE) {
        level.pairs.forEach {
          it.shapeSprite.texture.disposeSafely()
          it.shadowSprite.texture.disposeSafely()
          it.frameSprite.texture.disposeSafely()
        }
        level.pairs.clear()
        back.texture.disposeSafely()
        level = nextLevel!!
        back.setTexture(Background.valueOf(level.background).load())
        nextBack.x = Screen.widthPx
        nextLevel = null
      }
    }
    // The whole transition waits one second before starting.
    sequence.delay(1f)
    sequence.start(game.tween)
  }


  override fun pan(x: Float, y: Float, deltaX: Float, deltaY: Float): Boolean {
    // Returns true even when nothing is dragged, so the gesture is still consumed.
    if (selected == null || selected!!.used) {
      return true
    }
    touch.set(x, y, 0f)
    camera.unproject(touch)
    Tween.to(selected!!.shapeSprite, SpriteAccessor.CENTER_XY, 0.05f)
        .target(touch.x, touch.y)
        .ease(Quad.IN)
        .start(game.tween)
    getSameTypePairs().forEach {
      // Pairs whose shape rotation is 0 get no rotation pull.
      if (it.shape.rotation == 0f) {
        return@forEach
      }

      // Measures between the frame's and the shape's sprite x/y corners, not their centres.
      val distance = abs(Vector2.dst(it.frameSprite.x, it.frameSprite.y, selected!!.shapeSprite.x, selected!!.shapeSprite.y))
      val gravityDiameter = it.frameSprite.width * 0.65
      if (distance < gravityDiameter) {
        // As the shape nears the frame the ratio falls toward 0, so the computed rotation
        // approaches the frame's own rotation.
        val distanceRatio = distance / (selected!!.frameSprite.width * 0.65f)
        val rotationDiff = PositionUtils.angleDifference(selected!!.frame.rotation, selected!!.shape.rotation)
        val rotation = PositionUtils.normalAbsoluteAngleDegrees(selected!!.frame.rotation + rotationDiff * distanceRatio)
        Tween.to(selected!!.shapeSprite, SpriteAccessor.POSITION_ROTATION, 0.05f)
            .target(rotation)
            .start(game.tween)
      }
    }
    return true
  }

  override fun longPress(x: Float, y: Float): Boolean {
    return true
  }

  override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
    selected = null
    return super.tap(x, y, count, button)
  }

  override fun touchDown(x: Float, y: Float, pointer: Int, button: Int): Boolean {
    // Only the first pointer can select or drop shapes; other fingers are ignored.
    if (pointer > 0) {
      return false
    }
    touch.set(x, y, 0f)
    camera.unproject(touch)
    point.set(touch.x, touch.y)
    // Walks the pairs from the top-drawn one down and stops at the first unused shape under the
    // finger.
    for (it in level.pairs.reversed()) {
      if (it.shapeSprite.boundingRectangle.contains(point) && !it.used) {
        selected = it
        break
      }
    }
    return true
  }

  override fun panStop(x: Float, y: Float, pointer: Int, button: Int): Boolean {
    if (pointer > 0) {
      return false
    }
    onPanStop()
    return true
  }

  private fun onPanStop() {
    if (selected == null) {
      return
    }

    // Snaps to the first same-name frame within 0.45 of its width (90 px for a 200 px frame) that
    // is not done and has a matching colour; otherwise the shape returns.
    getSameTypePairs().forEach {
      val distance = abs(Vector2.dst(it.frameSprite.x, it.frameSprite.y, selected!!.shapeSprite.x, selected!!.shapeSprite.y))
      val gravityDiameter = it.frameSprite.width * 0.45
      if (distance < gravityDiameter && !it.done && it.color == selected!!.color) {
        connectToFrame(selected!!, it)
        return
      }
    }
    returnToPrevPosition(selected!!)
  }

  /**
   * Tweens the dragged shape back to the centre and rotation stored in sh.shape, and clears the
   * selection when the tween ends.
   */
  private fun returnToPrevPosition(sh: Level.Pair) {
    ActionSnd.Missing.invoke().play(World.volume)
    selected?.let {
      Tween.to(it.shapeSprite, SpriteAccessor.CENTER_XY_ROTATION, 0.3f)
          .target(sh.shape.centerX, sh.shape.centerY, sh.shape.rotation)
          .setCallback { _, _ ->
            selected = null
          }
          .ease(Quad.IN)
          .start(game.tween)
    }
  }

  private fun connectToFrame(sh: Level.Pair, fr: Level.Pair) {
    ActionSnd.Match.invoke().play(World.volume)
    // Marked used at once so touchDown and pan ignore this shape during the snap animation.
    sh.used = true
    val prevSh = selected
    // Moves the shape onto the frame by the shortest rotation, scales it up to 1.15, then back to
    // 1. During the scale-up's callback, the frame fades out and is marked done.
    Timeline.createSequence()
        .beginSequence()
        .push(Tween.to(sh.shapeSprite, SpriteAccessor.POSITION_XY_ROTATION, 0.25f)
            .target(fr.frameSprite.x, fr.frameSprite.y, PositionUtils.nearestWayAngle(sh.shapeSprite.rotation, fr.frame.rotation))
            .ease(Quad.IN))
        .push(Tween.to(sh.shapeSprite, SpriteAccessor.SCALE_XY, 0.35f)
            .target(1.15f, 1.15f)
            .ease(Cubic.INOUT)
            .setCallback { _, _ ->
              Tween.to(fr.frameSprite, SpriteAccessor.ALPHA, 0.25f)
                  .target(0f).setCallback { _, _ ->
                    fr.done = true
                  }
                  .start(game.tween)
            })
        .push(Tween.to(sh.shapeSprite, SpriteAccessor.SCALE_XY, 0.35f)
            .target(1f, 1f)
            .ease(Cubic.INOUT))
        .end()
        .setCallback { type, _ ->
          fr.done = true
          openMasks(fr)


          sh.used = true
          // Clears the selection only if it has not changed since the snap began, because the
          // player may already have grabbed another shape.
          if (selected == prevSh) {
            selected = null
          }
          sh.shapeSprite.rotation = fr.frame.rotation
          // Only the COMPLETE event starts the finale, once the snap fully finishes.
          if (type == TweenCallback.COMPLETE && isAllDone()) {
            startAnimation()
          }
        }
        .start(game.tween)
  }

  /**
   * Clears the mask of pairs whose mask key equals this frame's name and id joined by an
   * underscore, which the code only checks for pairs where showMask() returns false.
   */
  private fun openMasks(fr: Level.Pair) {
    level.pairs.forEach {
      if (!it.showMask()) {
        if (it.mask == fr.name + "_" + fr.id) {
          it.mask = ""
        }
      }
    }
  }

  /**
   * Returns true for an empty pair list, and false as soon as any pair is not done.
   */
  private fun isAllDone(): Boolean {
    var result = true
    level.pairs.forEach {
      if (!it.done) {
        result = false
      }
    }
    return result
  }

  /**
   * The result includes the selected pair itself, since it shares its own name.
   */
  private fun getSameTypePairs(): List<Level.Pair> {
    return level.pairs.filter { it.name == selected?.name }
  }
}
