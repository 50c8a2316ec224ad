/*
 * Builds a timeline that moves and rotates a sprite through 14 keyframes relative to where it
 * starts. It begins with a 0.15-second pause, followed by one 0.07-second tween (5.6 / 80) per
 * row.
 */
package com.zalvatra.numbers.tween

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween

import com.badlogic.gdx.graphics.g2d.Sprite

class NumberPathAnimationHolder {

    /**
     * Each row holds multipliers in the order y, x, rotation. The last row is all zeros, so the
     * sprite ends back at its start position with rotation 0.
     */
    private val controlPoints = arrayOf(floatArrayOf(0.62f, -0.5f, -0.005f),
    floatArrayOf(0.7f, -1.5f, -0.001f),
        floatArrayOf(0.51f, -2.7f, -0.015f),
        floatArrayOf(0f, -3.2f, -0.02f),
        floatArrayOf(0.75f, -2.5f, -0.01f),
        floatArrayOf(0.81f, -1f, -0.001f),
        floatArrayOf(0.71f, 1f, 0.007f),
        floatArrayOf(0f, 1.7f, -0.02f),
        floatArrayOf(0.58f, 0f, 0f),
        floatArrayOf(0.76f, -0.5f, 0.011f),
        floatArrayOf(0.58f, -1f, 0.002f),
        floatArrayOf(0f, -1.1f, 0f),
        floatArrayOf(0.15f, -0.5f, 0f),
        floatArrayOf(0f, 0f, 0f)
    )


    /**
     * The start position is captured once, so every target is an offset from that point and not
     * from the previous step. For example, with s at (100, 200), x = 10 and y = 20, the first
     * target is (95, 212.4). Rotation is absolute: r times the third column.
     */
    fun createSequence(s: Sprite, y: Float, x: Float, r: Float): Timeline {
        val mX = s.x
        val mY = s.y

        val tl = Timeline.createSequence()
        tl.beginSequence()
        tl.pushPause(0.15f)

        for (arr in controlPoints) {
            val moveToCurrent = Tween.to(s, SpriteAccessor.POSITION_XY_ROTATION, 5.6f / 80)
                    .target(
                        mX + x * arr[1],
                        mY + y * arr[0],
                        0 + r * arr[2]
                    )

            tl.push(moveToCurrent)
        }

        tl.end()
        return tl
    }
}
