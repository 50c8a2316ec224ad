/*
 * Describes one count: its number, a scale and per-object data.
 */
package com.zalvatra.numbers.count

data class Count(var number: Int = 0, var scale: Float = 1f, var data: Array<CountData> = arrayOf())
