package com.zalvatra.shapes.poisson

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2

/**
 * Mitchell's best-candidate sampling over the area of rect: each new point is the one of several
 * random candidates that lies farthest from all points chosen so far, so the points spread evenly
 * without a grid. Points are measured from the rectangle's lower-left corner (0..width,
 * 0..height); SpriteFactory adds the screen margin when it centres a sprite on one.
 */
class MitchellBestCandidateIV(private val rect: Rectangle) {

    companion object {
        // SpriteFactory draws from these points for every sprite it places, so there are enough
        // for layouts of up to eight large sprites to fit.
        private const val POINTS = 200
        private const val CANDIDATES = 10
    }

    /**
     * Never empty: the first point is taken at random, and each further point is the best of
     * CANDIDATES random ones.
     */
    fun computeBestPoints(): List<Vector2> {
        val points = ArrayList<Vector2>(POINTS)
        points.add(randomPoint())
        while (points.size < POINTS) {
            var best = randomPoint()
            var bestDistance = closestDistance(best, points)
            for (i in 1 until CANDIDATES) {
                val candidate = randomPoint()
                val distance = closestDistance(candidate, points)
                if (distance > bestDistance) {
                    best = candidate
                    bestDistance = distance
                }
            }
            points.add(best)
        }
        return points
    }

    private fun randomPoint() = Vector2(MathUtils.random(0f, rect.width), MathUtils.random(0f, rect.height))

    // Squared distance to the nearest chosen point; comparing squares gives the same order.
    private fun closestDistance(candidate: Vector2, points: List<Vector2>): Float {
        var closest = Float.MAX_VALUE
        points.forEach { closest = minOf(closest, candidate.dst2(it)) }
        return closest
    }
}
