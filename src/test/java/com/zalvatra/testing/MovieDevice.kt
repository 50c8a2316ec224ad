package com.zalvatra.testing

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.TextureView
import androidx.fragment.app.Fragment
import com.zalvatra.games.R
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * What a device does for games.fragment.MovieFragment and Robolectric does not: MediaExtractor finds the video
 * track in a video file, MediaPlayer opens the sounds, and the TextureView gets its surface and shows a frame.
 */
object MovieDevice {
    /** The [videos] (file paths) open as a few frames of video; returns the sound players as they are made. */
    fun prepare(vararg videos: String): List<ShadowMediaPlayer> {
        for (video in videos) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
                MediaFormat.createVideoFormat("video/avc", 640, 360), ByteArray(4096))
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val sounds = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> sounds += player }
        return sounds
    }

    /** The movie's TextureView gets its surface, then shows the first frame. */
    fun showFirstFrame(movie: Fragment) {
        val texture = movie.requireView().findViewById<TextureView>(R.id.movie_texture_view)!!
        val surface = SurfaceTexture(false)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 640, 360)
        texture.surfaceTextureListener!!.onSurfaceTextureUpdated(surface)
    }
}
