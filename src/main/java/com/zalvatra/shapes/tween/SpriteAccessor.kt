/*
 * Tween Engine calls getValues once when a tween starts, to read the sprite's current values into
 * slots, and setValues on every step with interpolated values in the same slots. The tween type
 * picks which properties are read and written and in what slot order, so both methods must agree
 * per type. The count getValues returns tells the engine how many slots that type uses.
 */
package com.zalvatra.shapes.tween

import aurelienribon.tweenengine.TweenAccessor
import com.badlogic.gdx.graphics.g2d.Sprite

/**
 * Tween accessor for Sprite. Types 1 to 8 keep the ids of games.tween.SpriteAccessor. The centre
 * types work on the middle of the sprite, and ORIGIN_XY_ROTATION_ALPHA on its origin point.
 */
class SpriteAccessor : TweenAccessor<Sprite> {
    /**
     * The ids are sparse; an id not listed here makes getValues return -1 and setValues do
     * nothing.
     */
    companion object {
        const val POSITION_X = 1
        const val POSITION_XY = 3
        const val SCALE_XY = 5
        const val POSITION_ROTATION = 6
        const val POSITION_XY_ROTATION = 7
        const val ALPHA = 8
        const val CENTER_XY = 10
        const val CENTER_XY_ROTATION = 11
        const val ORIGIN_XY_ROTATION_ALPHA = 13
    }

    /**
     * Returns how many slots of returnValues were filled, or -1 for an unknown type.
     */
    override fun getValues(target: Sprite, tweenType: Int, returnValues: FloatArray): Int {
        when (tweenType) {
            POSITION_X -> {
                returnValues[0] = target.x
                return 1
            }
            POSITION_XY -> {
                returnValues[0] = target.x
                returnValues[1] = target.y
                return 2
            }
            SCALE_XY -> {
                returnValues[0] = target.scaleX
                returnValues[1] = target.scaleY
                return 2
            }
            // Rotation only, as one value.
            POSITION_ROTATION -> {
                returnValues[0] = target.rotation
                return 1
            }
            POSITION_XY_ROTATION -> {
                returnValues[0] = target.x
                returnValues[1] = target.y
                returnValues[2] = target.rotation
                return 3
            }
            ALPHA -> {
                // Alpha is read from the sprite's colour, on the 0 to 1 scale that setAlpha writes
                // back.
                returnValues[0] = target.color.a
                return 1
            }
            CENTER_XY -> {
                // Uses the unscaled size: x 100 and width 40 give a centre x of 120, and setCenter
                // in setValues turns 120 back into x 100.
                returnValues[0] = target.x + target.width / 2
                returnValues[1] = target.y + target.height / 2
                return 2
            }
            CENTER_XY_ROTATION -> {
                returnValues[0] = target.x + target.width / 2
                returnValues[1] = target.y + target.height / 2
                returnValues[2] = target.rotation
                return 3
            }
            ORIGIN_XY_ROTATION_ALPHA -> {
                // The origin is an offset from x and y: x 50 with originX 10 reads 60, the point
                // rotation turns around.
                returnValues[0] = target.x + target.originX
                returnValues[1] = target.y + target.originY
                returnValues[2] = target.rotation
                returnValues[3] = target.color.a
                return 4
            }
            else -> return -1
        }
    }

    /**
     * Unknown tween types leave the sprite unchanged.
     */
    override fun setValues(target: Sprite, tweenType: Int, newValues: FloatArray) {
        // Each branch reads newValues in the slot order its getValues branch wrote.
        when (tweenType) {
            POSITION_X -> target.x = newValues[0]
            POSITION_XY -> target.setPosition(newValues[0], newValues[1])
            SCALE_XY -> target.setScale(newValues[0], newValues[1])
            POSITION_ROTATION -> target.rotation = newValues[0]
            POSITION_XY_ROTATION -> {
                target.setPosition(newValues[0], newValues[1])
                target.rotation = newValues[2]
            }
            ALPHA -> target.setAlpha(newValues[0])
            CENTER_XY -> target.setCenter(newValues[0], newValues[1])
            CENTER_XY_ROTATION -> {
                target.setCenter(newValues[0], newValues[1])
                target.rotation = newValues[2]
            }
            ORIGIN_XY_ROTATION_ALPHA -> {
                // Subtracting the origin undoes the addition in getValues: 60 with originX 10 puts
                // x back at 50.
                target.setPosition(newValues[0] - target.originX, newValues[1] - target.originY)
                target.rotation = newValues[2]
                target.setAlpha(newValues[3])
            }
        }
    }
}
