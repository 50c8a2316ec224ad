/*
 * Names the three games GameFragment can build; a null type selects letters.
 */
package com.zalvatra.games.game

enum class Game {
    LETTERS, NUMBERS, SHAPES
}
