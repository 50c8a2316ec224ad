/*
 * Empty event that PuzzleActivity handles by opening the subscription screen.
 */
package com.zalvatra.puzzle.event

class BuyEvent {}
