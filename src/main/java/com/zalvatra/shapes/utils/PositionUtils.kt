package com.zalvatra.shapes.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.struct.PairHolder
import com.zalvatra.shapes.struct.Quadro
import com.zalvatra.shapes.struct.Size
import kotlin.math.abs

object PositionUtils {
    /**
     * Get new position
     *
     * Rotates the offset (dx, dy) around the point (x, y) by the given angle in degrees
     *
     * @see hasInterception()
     */
    fun getPosition(
        x: Float, y: Float,
        dx: Float, dy: Float,
        angle: Float
    ): Vector2 {
        // c is the length of the offset. With dx = dy = 0, c is 0, dx / c is NaN and the result is
        // NaN.
        val c = Math.sqrt(Math.pow(dy.toDouble(), 2.0) + Math.pow(dx.toDouble(), 2.0))
        // acos only yields 0..180, so for dy < 0 the angle is mirrored. For example, dx=0, dy=-1
        // gives 90, which becomes 270.
        var beta = Math.toDegrees(Math.acos(dx / c)).toFloat()
        if (dy < 0) beta = 360f - beta
        val firstPoint = x + c * MathUtils.cosDeg(angle + beta)
        val secondPoint = y + c * MathUtils.sinDeg(angle + beta)
        return Vector2(firstPoint.toFloat(), secondPoint.toFloat())
    }

    /**
     * Find nearest way between two angles
     *
     * @param fromR current angle
     * @param toR destination angle
     * @return fromR shifted by the shortest difference between both angles taken modulo 360
     */
    fun nearestWayAngle(fromR: Float, toR: Float): Float {
        Gdx.app.log("nearestWayAngle", "from $fromR to $toR")
        // Example: fromR=350, toR=10 gives dFi=-340. Since that is over 180, 360 is added in the
        // sign's direction to get 20, and the result is 370, not 10.
        val dFi = toR % 360f - fromR % 360f
        val shortest = if (abs(dFi) > 180) {
            //найти направление toR от fromR
            dFi - dFi / abs(dFi) * 360f
        } else dFi
        Gdx.app.log("nearestWayAngle", "difference $dFi result $shortest")
        return  fromR + shortest
    }

    fun angleDifference(r1: Float, r2: Float): Float {
        // The result is signed. r1=10, r2=350 gives d=340, which returns -20. A gap of at most 180
        // stays positive.
        val d = abs(r1 - r2) % 360
        return if (d > 180) d - 360 else d
    }

    /**
     * Maps any angle into [0, 360), for example -30 to 330 and 725 to 5.
     */
    fun normalAbsoluteAngleDegrees(r: Float): Float {
        (r % 360f).let {
            return if (it >= 0) it
            else 360f + it
        }
    }

        /**
         * If sprite leaves bounds or has intersections
         *
         * @see hasInterceptions() for multiple sprites comparison
         *
         * @param sprite target sprite which checks bound
         * @param bounds limits
         * @param cfx scale applied to the compared rectangles
         * @param holders collection of pairs which might have intersections
         * @return if the sprite is outside bounds or there any intersections with sprites
         */
    fun hasInterception(sprite: Sprite, bounds: Rectangle, cfx: Float, holders: Map<Int, PairHolder>): Boolean {
        // Short-circuits: a sprite outside bounds returns true without checking holders. Each
        // holder is tested against both its shape and frame sprites, and the first hit stops the
        // loop.
        return !insideScreen(sprite, bounds) || run {
            var overlaps = false
            if (holders.isNotEmpty())
                for (next in holders) {
                    if (overlapsRectMultiplied(sprite.boundingRectangle, next.value.shapeSprite.boundingRectangle, cfx, next.value) ||
                        overlapsRectMultiplied(sprite.boundingRectangle, next.value.frameSprite.boundingRectangle, cfx, next.value))
                    {
                        overlaps = true
                        break
                    }
                }
            overlaps
        }
    }

    /**
     * If there any intersections between generated pairs or with screen zones
     *
     * @see hasInterception() for low level comparison
     *
     * @param generatedPairs collection of sprites which might have intersections
     * @return if there any intersections with sprites
     */
    fun hasInterceptions(generatedPairs: MutableMap<Int, Quadro<Sprite, Sprite, Sprite, Sprite>>): Boolean {
        // A pair fails on its own if it touches the frame zone, its first and second overlap, or
        // its second touches the shape zone. Otherwise it is compared with every other pair, so
        // each pair is checked in both directions. An empty map returns false.
        generatedPairs.forEach { (id, sprites) ->
            if (
            //no border intersection
                !sprites.first.boundingRectangle.overlaps(Screen.frameBounds) &&
                //no interception between colored shape and frame
                !sprites.first.boundingRectangle.overlaps(sprites.second.boundingRectangle) &&
                //no interception between transparent shape and inner figure
                !sprites.second.boundingRectangle.overlaps(Screen.shapeBounds)
            ) {
                generatedPairs.forEach { (otherId, other) ->
                    if (id != otherId) {
                        if (sprites.first.boundingRectangle.overlaps(other.first.boundingRectangle) ||
                            sprites.first.boundingRectangle.overlaps(other.second.boundingRectangle) ||
                            sprites.second.boundingRectangle.overlaps(other.first.boundingRectangle) ||
                            sprites.second.boundingRectangle.overlaps(other.second.boundingRectangle)
                        ) return true
                    }
                }
            } else return true
        }
        return false
    }

    // Scales both rectangles around their centers before checking the overlap
    private fun overlapsRectMultiplied(rect1: Rectangle, rect2: Rectangle, cfx: Float = 1.1f, pair: PairHolder): Boolean {
        var multiplier = cfx
        // The multiplier depends on the holder's shape, not on the tested sprite. Square S gives
        // 0.27 / 0.138 * 1.1 ≈ 2.15. If the size is missing, plain cfx is used.
        val current = pair.pair.shape.type.sizes[pair.pair.shape.size]
        val large = pair.pair.shape.type.sizes[Size.L]
        if (current != null) {
            large?.div(current)?.times(cfx)?.let { multiplier = it }
        }
        // Each rectangle grows by the multiplier while keeping its center. For example, w=10 with
        // 1.1 gives width 11 and x shifted by -0.5.
        run {
            val w = rect1.width
            val h = rect1.height
            rect1.width = w * multiplier
            rect1.height = h * multiplier
            rect1.x += (w - rect1.width) / 2
            rect1.y += (h - rect1.height) / 2
        }
        run {
            val w = rect2.width
            val h = rect2.height
            rect2.width = w * multiplier
            rect2.height = h * multiplier
            rect2.x += (w - rect2.width) / 2
            rect2.y += (h - rect2.height) / 2
        }
        return rect1.overlaps(rect2)
    }

    private fun insideScreen(sprite: Sprite, bounds: Rectangle): Boolean {
        return bounds.contains(sprite.boundingRectangle)
    }
}
