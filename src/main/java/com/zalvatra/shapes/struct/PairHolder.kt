/*
 * Holds the drawing state for one ShapePair: the shape, frame and mask sprites, optional
 * animations, and a bounce tween on the shape sprite. drawFrame advances a per-holder looping
 * timer and draws the current frame keyframe using frameSprite's size, position and rotation.
 * drawMask fits maskSprite just inside frameSprite. startBounce builds the tween once and later
 * resumes it, and stopBounce pauses it. frameSprite must be sized and placed before either draw
 * call.
 */
package com.zalvatra.shapes.struct

import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenManager
import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.zalvatra.shapes.tween.SpriteAccessor

data class PairHolder(
    val pair: ShapePair,
    val position: Vector2 = Vector2(),
    var shapeSprite: Sprite = Sprite(),
    var frameSprite: Sprite = Sprite(),
    var maskSprite: Sprite = Sprite(),
    var eyesAnimation: Animation<TextureRegion>? = null,
    var mouthAnimation: Animation<TextureRegion>? = null,
    var shadow: Sprite? = null
) {
    var frameAnimation: Animation<TextureRegion>? = null
    var eyesAnimationNumber: Int = 1
    private var animState: Float = 0f
    /**
     * Each holder picks its own loop length between 2 and 4 seconds.
     */
    private val animTime: Float = MathUtils.random(2f, 4f)
    private var bounceAnimation: Tween? = null
    fun drawFrame(batch: SpriteBatch, delta: Float) {
        animState += delta
        // With a non-looping 1 s animation and animTime 3, frames are drawn for 0–1 s, then
        // nothing is drawn until the timer wraps.
        if (animState > animTime) animState = 0f

        if (frameAnimation?.isAnimationFinished(animState) == true) return

        frameAnimation?.let { animation ->
            val frame = Sprite(animation.getKeyFrame(animState) as TextureAtlas.AtlasRegion)
            frame.setSize(
                frameSprite.width,
                frameSprite.height
            )
            frame.setPosition(
                frameSprite.x,
                frameSprite.y
            )
            frame.rotation = frameSprite.rotation
            frame.draw(batch)
        }
    }

    fun drawMask(batch: SpriteBatch) {
        // The default Sprite() has no texture, so nothing is drawn until a textured mask is
        // assigned.
        if (maskSprite.texture != null) {
            // Both insets use the width, so a 200×100 frame gets a 194×94 mask offset by 3 on each
            // axis.
            val padding = frameSprite.width * 0.015f
            maskSprite.setSize(
                frameSprite.width - padding * 2,
                frameSprite.height - padding * 2
            )

            maskSprite.setPosition(frameSprite.x + padding, frameSprite.y + padding)
            maskSprite.rotation = frameSprite.rotation
            maskSprite.draw(batch)
        }
    }

    fun startBounce(tween: TweenManager) {
        // A pair marked done never starts bouncing.
        if (pair.done) return
        // An existing tween is only resumed, so its sprite height and duration stay as they were
        // when it was first built.
        bounceAnimation?.resume() ?: run {
            // Moves the sprite down by 7% of its height over 0.7–0.9 s and back, repeating 200,000
            // times after a start delay of up to 0.1 s.
            bounceAnimation = Tween.to(shapeSprite, SpriteAccessor.POSITION_XY, MathUtils.random(-0.1f, 0.1f) + 0.8f)
                .targetRelative(0f, shapeSprite.height * -0.07f)
                .repeatYoyo(200_000, 0f)
                .delay(MathUtils.random(0f, 0.1f))
                .start(tween)
        }
    }

    fun stopBounce() {
        // Pausing keeps the tween, so the next startBounce continues from the same point.
        bounceAnimation?.pause()
    }
}
