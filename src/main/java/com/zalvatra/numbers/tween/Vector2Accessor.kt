package com.zalvatra.numbers.tween

import aurelienribon.tweenengine.TweenAccessor
import com.badlogic.gdx.math.Vector2

/**
 * Tweens only the x component of a Vector2 and leaves y as it is.
 */
class Vector2Accessor : TweenAccessor<Vector2> {
    /**
     * Writes the x component of a Vector2 into a float array.
     */
    override fun getValues(target: Vector2, tweenType: Int, returnValues: FloatArray): Int {
        // Stays -1 for any tween type not matched below, including POSITION_Y.
        var i = -1
        when (tweenType) {
            POSITION_X -> {
                returnValues[0] = target.x
                i = 1
            }
        }

        // Number of values written into returnValues, here 1 for POSITION_X.
        return i
    }

    /**
     * Sets the x component of a Vector2 from a float array.
     */
    override fun setValues(target: Vector2, tweenType: Int, newValues: FloatArray) {
        when (tweenType) {
            // Keeps the current y so only x moves.
            POSITION_X -> target.set(newValues[0], target.y)
        }
    }

    companion object {
        val POSITION_X = 1
        val POSITION_Y = 2
    }
}
