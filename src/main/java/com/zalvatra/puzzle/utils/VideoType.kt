/*
 * Lists video kinds; toString returns each constant's lowercase label, such as
 * expectation_passive, rather than its constant name.
 */
package com.zalvatra.puzzle.utils

enum class VideoType(private val type: String) {
    IDLE("idle"),
    VOICE("voice"),
    EXPECTATION_PASSIVE("expectation_passive"),
    IDLE_BLINK("idle_blink"),
    EXPECTATION_ACTIVE("expectation_active"),
    ACTION("action"),
    EFFECT("effect"),
    FOOD("food");

    override fun toString(): String {
        return type
    }
}
