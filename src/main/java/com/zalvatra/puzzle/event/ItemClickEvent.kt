/*
 * Carries an item name plus its top, left, height and width values.
 */
package com.zalvatra.puzzle.event

class ItemClickEvent(val name: String, val top: Int, val left: Int, val height: Int, val width: Int) {}
