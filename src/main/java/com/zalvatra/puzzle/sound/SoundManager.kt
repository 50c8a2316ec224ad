/*
 * Plays short raw-resource sounds one at a time through a single MediaPlayer. Every public method
 * goes through load, which stops and releases the current player before it creates and starts the
 * next.
 */
package com.zalvatra.puzzle.sound

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.puzzle.R
import com.zalvatra.puzzle.utils.VideoType

class SoundManager(private val ctx: Context) {

    private var mMediaPlayer: MediaPlayer? = MediaPlayer()

    fun intro(name: String) {
        // Math.round(8 * Math.random()) gives 0 to 8, so this picks one of nine sounds; 0 and 8
        // come up half as often as the others.
        load("victoty_${Math.round(8 * Math.random())}")
        // The listener goes on the player that load just created; if creation failed, that player
        // is null and the follow-up sound never plays.
        mMediaPlayer?.setOnCompletionListener {
            videoSound(name, VideoType.EFFECT)
        }
    }

    fun videoSound(name: String, type: VideoType) {
        load("${name}_${type}_sound")
    }

    fun stop() {
        try {
            if (mMediaPlayer?.isPlaying == true) {
                mMediaPlayer!!.pause()
                mMediaPlayer!!.stop()
            }
            mMediaPlayer?.release()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "IllegalStateException")
        }

    }

    fun done() {
        load("done")
    }

    fun puzzleStart() {
        load("puzzle_start")
    }

    fun rotate() {
        load("rotate")
    }

    fun open() {
        load("open")
    }

    /**
     * Each sound replaces the previous one and plays once; the next load or stop cuts it short.
     */
    private fun load(name: String) {
        stop()
        mMediaPlayer = MediaPlayer.create(ctx, StorageUtils.getResId(name, R.raw::class.java))
        if (mMediaPlayer != null) {
            mMediaPlayer!!.start()
        }
    }

    companion object {

        private const val TAG = "SoundManager"
    }
}
