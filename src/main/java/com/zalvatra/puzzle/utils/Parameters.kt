/*
 * Holds string keys, each built once when the companion object initializes, by appending a fixed
 * suffix to the text of this interface's Package object.
 */
package com.zalvatra.puzzle.utils

interface Parameters {
    companion object {
        /**
         * Package.toString() begins with the word package and a space, so each key's prefix is not
         * the bare dotted package name.
         */
        val KEY_INT_IMAGE_NAME = Parameters::class.java.`package`.toString() + ".KEY_INT_IMAGE_NAME"
        val KEY_INT_TOP = Parameters::class.java.`package`.toString() + ".KEY_INT_TOP"
        val KEY_INT_LEFT = Parameters::class.java.`package`.toString() + ".KEY_INT_LEFT"
        val KEY_INT_HEIGHT = Parameters::class.java.`package`.toString() + ".KEY_INT_HEIGHT"
        val KEY_INT_WIDTH = Parameters::class.java.`package`.toString() + ".KEY_INT_WIDTH"
        val KEY_INT_PADDING =
            Parameters::class.java.`package`.toString() + ".KEY_INT_PADDING"
        val KEY_INT_POSITION_IN_THE_LIST =
            Parameters::class.java.`package`.toString() + ".KEY_INT_POSITION_IN_THE_LIST"
    }
}
