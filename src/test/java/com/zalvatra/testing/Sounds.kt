package com.zalvatra.testing

import android.content.Context
import android.media.MediaPlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric's MediaPlayer set up for the app's raw resources (MediaPlayer.create(ctx, resId) reads
 * "android.resource://<package>/<id>"): each one plays for DURATION_MS of clock; any other source
 * fails as on a device, so create returns null. Every player made is kept, to read what it plays.
 */
class Sounds(private val ctx: Context) {
    private val players = mutableListOf<MediaPlayer>()

    init {
        for (field in com.zalvatra.puzzle.R.raw::class.java.fields) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${ctx.packageName}/${field.getInt(null)}"),
                ShadowMediaPlayer.MediaInfo(DURATION_MS, 0))
        }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    /** Names of the raw sounds playing now. */
    fun playing(): List<String> = players.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }.map(::name)

    /** Names of the raw sounds that played to their end and were not released. */
    fun ended(): List<String> = players.filter { shadowOf(it).state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED }.map(::name)

    /** Names of the raw sounds whose players were released. */
    fun released(): List<String> = players.filter { shadowOf(it).state == ShadowMediaPlayer.State.END }.map(::name)

    /** Names of the raw sounds loaded so far, in order. */
    fun loaded(): List<String> = players.filter { shadowOf(it).sourceResId != 0 }.map(::name)

    private fun name(player: MediaPlayer) = ctx.resources.getResourceEntryName(shadowOf(player).sourceResId)

    companion object {
        const val DURATION_MS = 500
    }
}
