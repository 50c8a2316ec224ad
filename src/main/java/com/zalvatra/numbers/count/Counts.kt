/*
 * The root object that libGDX Json fills from the count files.
 */
package com.zalvatra.numbers.count

class Counts {
    var counts = arrayOf<Count>()
}
