/*
 * Holds tile bitmaps keyed by integer, with a side size and start coordinates.
 */
package com.zalvatra.puzzle.puzzle

import android.graphics.Bitmap
import android.util.SparseArray

class Puzzle(val tiles: SparseArray<Bitmap>, val sideSize: Int, val startX: Int, val startY: Int) {
}
