/*
 * One object's position and animation frame within a count.
 */
package com.zalvatra.numbers.count

class CountData (val x: Float = 0f, val y: Float = 0f, val frame: Int = 0)
