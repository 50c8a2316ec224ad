/*
 * Stores preset point layouts keyed by point count and turns the sprites currently placed in
 * holders into a new Stage of point coordinates.
 */
package com.zalvatra.shapes.level

import com.zalvatra.shapes.struct.PairHolder

object StagesHandler {
    /**
     * Each entry with key n holds 2n floats read as x,y pairs; for example, key 2 gives the points
     * (1568, 634) and (600, 884).
     */
    val square = mapOf(
        2 to Stage(2, arrayOf(1568f, 634f, 600f, 884f)),
        3 to Stage(3, arrayOf(490f, 422f, 798f, 910f, 1155f, 698f)),
        4 to Stage(4, arrayOf(1566f, 329f, 488f, 931f, 960f, 511f, 1344f, 1079f)),
        5 to Stage(5, arrayOf(663f, 557f, 1251f, 457f, 1603f, 815f, 344f, 1014f, 1078f, 1092f)),
        6 to Stage(6, arrayOf(464f, 801f, 959f, 497f, 1384f, 990f, 1600f, 415f, 835f, 1182f, 352f, 329f)),
        7 to Stage(7, arrayOf(240f, 270f, 240f, 810f, 720f, 270f, 720f, 810f, 1200f, 270f, 1200f, 810f, 1680f, 540f))
    )
    /**
     * Same format as square with different positions for keys 2 to 6; key 7 is identical in both
     * maps.
     */
    val long = mapOf(
        2 to Stage(2, arrayOf(1238f, 630f, 356f, 345f)),
        3 to Stage(3, arrayOf(542f, 660f, 1592f, 614f, 1130f, 523f)),
        4 to Stage(4, arrayOf(436f, 605f, 1616f, 374f, 845f, 429f, 1276f, 660f)),
        5 to Stage(5, arrayOf(1274f, 710f, 885f, 442f, 332f, 324f, 1609f, 378f, 503f, 692f)),
        6 to Stage(6, arrayOf(526f, 427f, 872f, 605f, 1087f, 319f, 1350f, 660f, 1625f, 373f, 341f, 750f)),
        7 to Stage(7, arrayOf(240f, 270f, 240f, 810f, 720f, 270f, 720f, 810f, 1200f, 270f, 1200f, 810f, 1680f, 540f))
    )
    /**
     * Point order follows holders.values iteration, with a holder's frame point, when present,
     * placed before its shape point.
     */
    fun getStage(holders: Map<Int, PairHolder>): Stage {
        val coordinates = arrayListOf<Float>()
        holders.values.forEach { h ->
            if (!h.pair.noFrame) {
                // Each point is the sprite position plus its origin offset, so it matches the
                // sprite's pivot rather than its lower-left corner.
                coordinates.add(h.frameSprite.x + h.frameSprite.originX)
                coordinates.add(h.frameSprite.y + h.frameSprite.originY)
            }
            coordinates.add(h.shapeSprite.x + h.shapeSprite.originX)
            coordinates.add(h.shapeSprite.y + h.shapeSprite.originY)
        }
        // Coordinates always arrive in pairs, so dividing by 2 gives the exact point count; for
        // example, 10 floats give number 5.
        return Stage(number = coordinates.size / 2, coordinates = coordinates.toTypedArray())
    }
}
