/*
 * Maps nine integer tween types onto a `Sprite`'s position, scale, rotation and alpha, so the
 * tween engine can read and write them. `getValues` fills the start values and returns how many it
 * wrote (1, 2 or 3), or -1 for an unknown type. `setValues` writes slots in the same order, so a
 * tween's `target(...)` arguments must follow that order. For example, `POSITION_XY_ROTATION`
 * expects x, y, rotation.
 */
package com.zalvatra.numbers.tween

import aurelienribon.tweenengine.TweenAccessor

import com.badlogic.gdx.graphics.g2d.Sprite

class SpriteAccessor: TweenAccessor<Sprite> {
    override fun getValues(target: Sprite, tweenType: Int, returnValues: FloatArray): Int {
        if (tweenType== POSITION_X) {
            returnValues[0] = target.x
            return 1
        } else if (tweenType== POSITION_Y) {
            returnValues[0] = target.y
            return 1
        } else if (tweenType== POSITION_XY) {
            returnValues[0] = target.x
            returnValues[1] = target.y
            return 2
        } else if (tweenType == SCALE_Y) {
            returnValues[0] = target.scaleY
            return 1
        } else if (tweenType == SCALE_XY) {
            returnValues[0] = target.scaleX
            returnValues[1] = target.scaleY
            return 2
        } else if (tweenType == SCALE_XY_ROTATION) {
            returnValues[0] = target.scaleX
            returnValues[1] = target.scaleY
            returnValues[2] = target.rotation
            return 3
        } else if (tweenType == ALPHA) {
            returnValues[0] = target.color.a
            return 1
        } else if (tweenType == ROTATION) {
            // ROTATION carries only the rotation, not a position.
            returnValues[0] = target.rotation
            return 1
        } else if (tweenType == POSITION_XY_ROTATION) {
            returnValues[0] = target.x
            returnValues[1] = target.y
            returnValues[2] = target.rotation
            return 3
        }


        // -1 marks a tween type that this accessor cannot handle.
        return -1
    }

    override fun setValues(target: Sprite, tweenType: Int, newValues: FloatArray) {
        if (tweenType== POSITION_X) {
            target.x = newValues[0]
        } else if (tweenType== POSITION_Y) {
            target.y = newValues[0]
        } else if (tweenType== POSITION_XY) {
            target.x = newValues[0]
            target.y = newValues[1]
        } else if (tweenType == SCALE_Y) {
            // Only y scale changes; the current x scale is passed back unchanged.
            target.setScale(target.scaleX, newValues[0])
        } else if (tweenType == SCALE_XY) {
            target.setScale(newValues[0], newValues[1])
        }  else if (tweenType == ALPHA) {
            // `setAlpha` changes only the alpha of the sprite's colour.
            target.setAlpha(newValues[0])
        } else if (tweenType == ROTATION) {
            target.rotation = newValues[0]
        } else if (tweenType == POSITION_XY_ROTATION) {
            target.x = newValues[0]
            target.y = newValues[1]
            target.rotation = newValues[2]
        } else if (tweenType == SCALE_XY_ROTATION) {
            target.setScale(newValues[0], newValues[1])
            target.rotation = newValues[2]
        }
    }

    /**
     * These ids only have meaning for this accessor; `CardAccessor` gives the same numbers
     * different meanings.
     */
    companion object {
        val POSITION_X = 1
        val POSITION_Y = 2
        val POSITION_XY = 3
        val SCALE_Y = 4
        val SCALE_XY = 5
        val ROTATION = 6
        val POSITION_XY_ROTATION = 7
        val ALPHA = 8
        val SCALE_XY_ROTATION = 9
    }
}
