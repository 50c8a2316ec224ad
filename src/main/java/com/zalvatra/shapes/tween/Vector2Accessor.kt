/*
 * Lets the tween engine animate a libGDX Vector2: getValues reads x, y or both and returns how
 * many slots it filled, and setValues writes the interpolated values back for the same tween type.
 */
package com.zalvatra.shapes.tween

import aurelienribon.tweenengine.TweenAccessor
import com.badlogic.gdx.math.Vector2

class Vector2Accessor : TweenAccessor<Vector2> {
    companion object {
        const val POSITION_X = 1
        const val POSITION_Y = 2
        const val POSITION_XY = 3
    }

    override fun getValues(target: Vector2, tweenType: Int, returnValues: FloatArray): Int {
        // X and Y fill one slot, XY raises this to two, and an unknown type returns -1.
        var counter = 1

        when (tweenType) {
            POSITION_X -> {
                returnValues[0] = target.x
            }
            POSITION_Y -> {
                returnValues[0] = target.y
            }
            POSITION_XY -> {
                returnValues[0] = target.x
                returnValues[1] = target.y
                counter ++
            }
            else -> counter = -1
        }

        return counter
    }

    override fun setValues(target: Vector2, tweenType: Int, newValues: FloatArray) {
        when (tweenType) {
            POSITION_X -> target.set(newValues[0], target.y)
            POSITION_Y -> target.set(target.x, newValues[0])
            POSITION_XY -> {
                // The second set reads target.x after it was already updated, so the pair ends as
                // (newValues[0], newValues[1]).
                target.set(newValues[0], target.y)
                target.set(target.x, newValues[1])
            }
        }
    }
}
