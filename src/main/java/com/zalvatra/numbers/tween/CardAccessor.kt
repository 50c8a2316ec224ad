/*
 * Lets the tween engine animate a `Card`'s angle, y position or scale. Each tween type carries
 * exactly one value. `getValues` reports 1, or -1 for an unknown type. `setValues` assigns the
 * angle or y and then calls `update`, while a scale value goes to `resize`.
 */
package com.zalvatra.numbers.tween

import aurelienribon.tweenengine.TweenAccessor

import com.zalvatra.numbers.ui.Card

class CardAccessor: TweenAccessor<Card> {
    override fun getValues(target: Card, tweenType: Int, returnValues: FloatArray): Int {
        if (tweenType == ANGLE_X) {
            returnValues[0] = target.angle
            return 1
        } else if (tweenType== POS_Y) {
            returnValues[0] = target.position.y
            return 1
        } else if (tweenType == SCALE_XY) {
            returnValues[0] = target.scale
            return 1
        }

        // -1 tells the engine that this tween type is not supported.
        return -1
    }

    override fun setValues(target: Card, tweenType: Int, newValues: FloatArray) {
        if (tweenType== ANGLE_X) {
            target.angle = newValues[0]
            target.update()
        } else if (tweenType== POS_Y) {
            target.position.y = newValues[0]
            target.update()
        } else if (tweenType== SCALE_XY) {
            // Scale has no plain field to assign here; `resize` receives the new value directly,
            // and no separate `update` call follows.
            target.resize(newValues[0])
        }
    }

    companion object {
        val ANGLE_X = 1
        val POS_Y = 2
        val SCALE_XY = 3
    }
}
