/*
 * Mutable episode record: number, start, duration, name and optional change string.
 */
package com.zalvatra.player.philip

class VideoObject {
    var episode: Int = 0
    var start: Int = 0
    var duration: Int = 0
    var name: String = ""
    var change: String? = null
}
