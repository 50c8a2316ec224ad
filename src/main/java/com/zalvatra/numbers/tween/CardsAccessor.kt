/*
 * Animates the angle of a whole group of cards as one value. The start value is read from the
 * first card only, so the array must not be empty. Each step then writes the same angle to every
 * card and calls `update` on each.
 */
package com.zalvatra.numbers.tween

import aurelienribon.tweenengine.TweenAccessor

import com.badlogic.gdx.utils.Array
import com.zalvatra.numbers.ui.Card

class CardsAccessor: TweenAccessor<Array<Card>> {
    override fun getValues(target: Array<Card>, tweenType: Int, returnValues: FloatArray): Int {
        if (tweenType == ANGLE_X) {
            returnValues[0] = target[0].angle
            return 1
        }

        return -1
    }

    override fun setValues(target: Array<Card>, tweenType: Int, newValues: FloatArray) {
        if (tweenType== ANGLE_X) {
            for (i in 0 until target.size)
            {
                target[i].angle = newValues[0]
                target[i].update()
            }
        }
    }

    companion object {
        val ANGLE_X = 1
    }
}
