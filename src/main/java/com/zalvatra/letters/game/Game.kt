/*
 * Names the three kinds of game: letters, numbers and shapes.
 */
package com.zalvatra.letters.game

enum class Game {
    LETTERS, NUMBERS, SHAPES
}
