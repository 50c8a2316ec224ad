/*
 * Keeps stages in a local JSON file, grouped in lists by level number. Every call reads and parses
 * the whole file again; saveStage appends to the matching group and rewrites the file, and
 * getStage returns a random stage of a level, or null when that level has no group.
 */
package com.zalvatra.shapes.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Json
import com.zalvatra.shapes.level.Stage
import com.zalvatra.shapes.level.Stages

object StorageUtils {
    const val fileName = "stages.json"

    fun saveStage(stage: Stage) {
        val stages = getStages()

        // Groups are matched by the number of their first stage; with no match, a new list starts
        // under stage.number.
        val level = stages.levels.entries.find { it.value[0].number == stage.number }?.value
            ?: mutableListOf<Stage>()
        level.add(stage)
        stages.levels[stage.number] = level

        val json = Json().toJson(stages)
        Gdx
            .files
            .local(fileName)
            .writeString(json, false)
    }

    fun getStage(levelNumber: Int): Stage? {
        return getStages().levels.entries.find { it.value[0].number == levelNumber }?.value
                ?.run {
                    get(MathUtils.random(0, size - 1))
                }
    }

    private fun getStages(): Stages {
        val storage = Gdx.files.local(fileName)

        if (!storage.exists())
            return Stages(linkedMapOf())

        val json = storage.readString()
        return Json().fromJson(Stages::class.java, json) ?:
        Stages(linkedMapOf())
    }

    fun haveStage(level: Int): Boolean {
        return getStages().levels.entries.find { it.value[0].number == level }?.value?.isNotEmpty() ?: false
    }
}
