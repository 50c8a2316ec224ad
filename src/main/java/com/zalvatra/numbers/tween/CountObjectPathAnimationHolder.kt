/*
 * Builds a timeline that wobbles a sprite through fixed scale and rotation keyframes. After a
 * 0.15-second pause come 28 tweens of 0.022222223 seconds each, about 0.62 seconds in total. Each
 * tween sets an absolute scale (the same for x and y) and an absolute rotation taken from the two
 * tables at the same index.
 */
package com.zalvatra.numbers.tween

import aurelienribon.tweenengine.Timeline
import aurelienribon.tweenengine.Tween

import com.badlogic.gdx.graphics.g2d.Sprite

class CountObjectPathAnimationHolder {

    /**
     * Rotation targets, one per step and in order. The loop runs over these indices, so their
     * count sets the number of steps.
     */
    private val rotatePoints = arrayOf(
        -0.83597118,
        -1.6719401,
        0.066862119,
        1.8056597,
        -0.42425463,
        -2.654163,
        0.027043537,
        2.7082428,
        -0.66317523,
        -4.0345843,
        0.42524437,
        4.885061,
        0.26594662,
        -4.353143,
        0.74379715,
        5.8407373,
        0.46504382,
        -4.9106208,
        -0.012779903,
        4.885061,
        0.42522643,
        -4.0345843,
        -0.11896616,
        3.7966519,
        0.59778247,
        -2.6010698,
        -0.15879255,
        2.2834978
        )

    /**
     * Uniform scale targets, used for both x and y. This table must have at least as many entries
     * as `rotatePoints`.
     */
    private val scalePoints = arrayOf(
        0.92379156,
        0.84758333,
        0.84916452,
        0.85415243,
        0.86291362,
        0.87581458,
        0.89322188,
        0.915502,
        0.94302155,
        0.97614695,
        1.0172515,
        1.0656384,
        1.1170696,
        1.1673064,
        1.2121107,
        1.2472442,
        1.2728981,
        1.2925012,
        1.3066718,
        1.3160282,
        1.3211886,
        1.3227714,
        1.2509564,
        1.0657493,
        0.81250587,
        0.53658489,
        0.2833423,
        0.098134389,
        0.026319405
        )


    /**
     * The timeline is returned unstarted; the caller has to start it on a tween manager.
     */
    fun createSequence(s: Sprite): Timeline {
        val tl = Timeline.createSequence()
        tl.beginSequence()
        tl.pushPause(0.15f)

        for (i in rotatePoints.indices) {
            val moveToCurrent = Tween.to(s, SpriteAccessor.SCALE_XY_ROTATION, 0.022222223f)
                .target(scalePoints[i].toFloat(),
                    scalePoints[i].toFloat(),
                    rotatePoints[i].toFloat()
                )

            tl.push(moveToCurrent)
        }

        tl.end()
        return tl
    }
}
