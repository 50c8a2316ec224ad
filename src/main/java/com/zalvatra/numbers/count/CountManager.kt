/*
 * Loads the count definitions once, from count_long.json when World.isLong() is true and from
 * count.json otherwise. It then indexes each Count's data and scale by its number.
 */
package com.zalvatra.numbers.count

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Json
import com.zalvatra.numbers.ui.World

object CountManager {

    private val countsJson: Counts = if (World.isLong())
        Json().fromJson(Counts::class.java, Gdx.files.internal("json/count_long.json"))
    else
        Json().fromJson(Counts::class.java, Gdx.files.internal("json/count.json"))

    val counts = mutableMapOf<Int, Array<CountData>>()
    val scales = mutableMapOf<Int, Float>()

    init {
        // If a number repeats, its last entry wins.
        countsJson.counts.forEach {
            counts[it.number] = it.data
            scales[it.number] = it.scale
        }
    }
}
