/*
 * Hosts an ExoPlayer in a fragment that plays MP4 video from three kinds of source: a raw
 * resource, a named asset resolved through AssetsManager, or a file path. A file path is read
 * directly when it ends in the MP4 extension and otherwise through an AES cipher built from keys
 * kept in UserPreferences. initPlayer builds the player on view creation and on onStart, and
 * onStop releases it after saving the window and position. The last requested source is kept in
 * fields so that initPlayer can attach it again to a fresh player. Player events come back to this
 * fragment and are forwarded to the hosting activity when it implements PlayerStateListener, while
 * isPaused_ decides whether the ready and loading callbacks restart playback.
 */
package com.zalvatra.player.ui.view

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.R
import com.zalvatra.player.encrypt.EncryptedFileDataSourceFactory
import com.zalvatra.player.file.AssetsManager
import com.zalvatra.player.service.CrashlyticsLog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The fragment listens both to its own player and to each ExtractorMediaSource it builds, so state
 * changes and load errors arrive here.
 */
@SuppressWarnings("unused")
class VideoFragment : Fragment(), Player.EventListener, ExtractorMediaSource.EventListener {

    /**
     * Null between releasePlayer and the next initPlayer, so callers check it before use.
     */
    private var mPlayer: SimpleExoPlayer? = null

    /**
     * Last path given to the file overload of playVideo; onSaveInstanceState saves it and
     * initPlayer re-attaches it.
     */
    private var mPathToVideo: String? = null

    /**
     * Resume position in milliseconds, set by the file overload of playVideo, by pauseVideo and at
     * release. The resource and asset overloads set it to UNKNOWN_POSITION (-1), and release on a
     * window that can't be seeked stores C.TIME_UNSET.
     */
    private var mCurrentPosition: Long = 0

    /**
     * These three are built by initCipher the first time a path without the MP4 extension is
     * played, then reused for later encrypted files.
     */
    private var secretKeySpec: SecretKeySpec? = null

    private var ivParameterSpec: IvParameterSpec? = null

    private var cipher: Cipher? = null

    /**
     * Window index captured at release. It starts at 0, so the first initPlayer also re-attaches a
     * source if one is remembered.
     */
    private var resumeWindow: Int = 0

    /**
     * Set when initPlayer builds a new player and cleared once the remembered sources have been
     * handed to it.
     */
    private var playerNeedsSource: Boolean = false

    /**
     * Starts true and becomes false once a resource or asset is prepared, or a file is prepared
     * with isPaused false.
     */
    val isPaused: Boolean
        get() = isPaused_
    private var isPaused_ = true

    private var mRootView: View? = null

    /**
     * The hosting activity, if it implements PlayerStateListener; without it onLoadingChanged and
     * onPlayerStateChanged never restart playback.
     */
    private var mStateListener: PlayerStateListener? = null

    /**
     * After release there is no live player, so the position kept in mCurrentPosition is returned
     * instead.
     */
    val currentPosition: Long
        get() = if (mPlayer != null) mPlayer!!.currentPosition else {
            Log.e(TAG, "Unable to get current position.")
            mCurrentPosition
        }

    /**
     * Assigned in onCreateView before that method calls initPlayer, so the new player is attached
     * to this view.
     */
    var videoView: SimpleExoPlayerView? = null
        private set

    /**
     * Last asset passed to playVideo(String), or NO_NAME when there is none.
     */
    private var mVideoResName = NO_NAME

    /**
     * Raw resource last played, 0 for none. None of the other overloads resets it, so initPlayer
     * may prepare it first and then let a remembered path or asset replace it.
     */
    private var mVideoResId = 0


    /**
     * onReadyToPlay and onBuffering follow player states, onComplete the end of playback,
     * onException a failure while setting up a source, and onIOException a player error.
     */
    interface PlayerStateListener {
        fun onReadyToPlay()
        fun onBuffering()
        fun onComplete()
        fun onException()
        fun onIOException()
    }

    /**
     * Marking playback paused keeps a later STATE_READY from calling resumeVideo again.
     */
    private fun onComplete() {
        isPaused_ = true
        if (mStateListener != null) {
            mStateListener?.onComplete()
        }
    }

    /**
     * The listener is looked up once here; a host that does not implement the interface gets no
     * callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (activity is PlayerStateListener) {
            mStateListener = activity as PlayerStateListener
        }
    }

    /**
     * Builds an AES decrypting cipher from the key and IV pair in UserPreferences and needs an
     * attached context. Each of the four caught exceptions is only logged, so the cipher is then
     * either null or created but not initialised, and it is handed to the encrypted factory as it
     * is.
     */
    private fun initCipher() {
        val context = context!!
        val keys = UserPreferences.getVideoKeys(context)

        secretKeySpec = SecretKeySpec(keys.first, StorageUtils.AES_ALGORITHM)
        ivParameterSpec = IvParameterSpec(keys.second)

        try {
            cipher = Cipher.getInstance(StorageUtils.AES_TRANSFORMATION)
            cipher?.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        } catch (e: InvalidKeyException) {
            Log.e(TAG, e.message!!)
        } catch (e: InvalidAlgorithmParameterException) {
            Log.e(TAG, e.message!!)
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, e.message!!)
        } catch (e: NoSuchPaddingException) {
            Log.e(TAG, e.message!!)
        }
    }

    /**
     * When a saved state is present, the saved file path is resumed at the saved position,
     * prepared but not started, with isPaused true.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_video_player, container, false)
        mRootView = root.findViewById(R.id.fragment_video_player_root)

        videoView = root.findViewById<View>(R.id.fragment_video_view) as SimpleExoPlayerView

        initPlayer()

        // onSaveInstanceState always writes both keys, so a restored bundle has both, although the
        // saved path may be null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_STRING_STATE_PATH_TO_VIDEO) &&
                    savedInstanceState.containsKey(KEY_INT_STATE_CURRENT_POSITION)) {
                playVideo(savedInstanceState.getString(KEY_STRING_STATE_PATH_TO_VIDEO), savedInstanceState.getLong(KEY_INT_STATE_CURRENT_POSITION), false, true)
            }
        }

        return root
    }

    /**
     * Rebuilds the player that onStop released; initPlayer then re-attaches the remembered source.
     */
    override fun onStart() {
        super.onStart()

        initPlayer()
    }

    /**
     * releasePlayer saves the window and position before the player goes away, so onStart can
     * resume from them.
     */
    override fun onStop() {
        super.onStop()

        releasePlayer()
    }

    /**
     * Records the window and position, releases the player and drops the reference so that
     * initPlayer builds a new one; with no player it does nothing.
     */
    fun releasePlayer() {
        if (mPlayer != null) {
            isPaused_ = true
            updateCurrentPosition()
            if (mPlayer != null) {
                mPlayer?.release()
            }
            mPlayer = null
        }
    }

    /**
     * Negative positions are clamped to 0, for example -20 becomes 0; a window that can't be
     * seeked stores C.TIME_UNSET, which initPlayer later passes on as the resume position.
     */
    private fun updateCurrentPosition() {
        if (mPlayer != null) {
            resumeWindow = mPlayer?.currentWindowIndex!!
            mCurrentPosition = if (mPlayer!!.isCurrentWindowSeekable) Math.max(0, mPlayer?.currentPosition!!) else C.TIME_UNSET
        }
    }

    /**
     * A player is built only when none exists. The source step below runs on every call but does
     * nothing unless a player was just built.
     */
    private fun initPlayer() {
        if (mPlayer == null) {
            // The adaptive selection reads the one bandwidth meter shared by every player.
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(BANDWIDTH_METER)
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

            // The arguments are, in order: minimum buffer, maximum buffer, buffer needed to start
            // playback, and buffer needed to resume after a rebuffer, all in milliseconds. Loading
            // stops at the maximum buffer, so neither of the last two may exceed it.
            val loadControl = DefaultLoadControl(
                    DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
                    1500,
                    3000,
                    2500,
                    3000)

            mPlayer = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(context), trackSelector, loadControl)

            if (mPlayer != null) {
                mPlayer?.addListener(this)
            }

            if (videoView != null) {
                videoView?.player = mPlayer
            }
            // With playWhenReady already true, a re-attached resource or asset starts by itself;
            // the file overload sets its own value afterwards.
            if (mPlayer != null) {
                mPlayer?.playWhenReady = true
            }

            playerNeedsSource = true
        }

        // A source is re-attached only after initPlayer has built a new player. A file clears the
        // asset name; after an asset the old path may still be set, and the asset name, played
        // second, replaces that file source. A raw resource (the splash) plays again from its start.
        if (playerNeedsSource && resumeWindow != C.INDEX_UNSET) {
            if (mVideoResId != 0) {
                playVideo(mVideoResId)
            }
            if (!TextUtils.isEmpty(mPathToVideo)) {
                playVideo(mPathToVideo, mCurrentPosition)
            }
            if (mVideoResName != NO_NAME) {
                playVideo(mVideoResName)
            }
            playerNeedsSource = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Without a player (state saved after onStop), currentPosition is the one kept at release.
        outState.putLong(KEY_INT_STATE_CURRENT_POSITION, currentPosition)
        // Null is stored when only a resource or asset has been played.
        outState.putString(KEY_STRING_STATE_PATH_TO_VIDEO, mPathToVideo)
        super.onSaveInstanceState(outState)
    }

    /**
     * Called from the catch blocks of the playVideo overloads to report a setup failure to the
     * listener and the crash log.
     */
    protected fun onVideoPlayException() {
        if (mStateListener != null) {
            mStateListener?.onException()
        }

        Log.e(TAG, "VideoPlayException")
        CrashlyticsLog.getInstance().log("VideoPlayException")
    }

    /**
     * Called from onPlayerError; unlike onVideoPlayException it logs through logException.
     */
    protected fun onVideoPlayIOException() {
        if (mStateListener != null) {
            mStateListener?.onIOException()
        }

        Log.e(TAG, "VideoPlayIOException")
        CrashlyticsLog.getInstance().logException("VideoPlayIOException")
    }

    /**
     * Plays a raw MP4 resource from its start. Because the id is stored before initPlayer, a newly
     * built player already receives this resource inside initPlayer, and the steps below prepare
     * it once more.
     */
    fun playVideo(resId: Int) {
        mCurrentPosition = UNKNOWN_POSITION.toLong()
        // Kept, so that initPlayer plays the resource again after the player is recreated.
        mVideoResId = resId

        if (mPlayer == null) {
            initPlayer()
        }

        try {
            if (mPlayer != null) {
                mPlayer?.playWhenReady = true
            }
            if (mPlayer != null) {
                mPlayer?.stop()
            }
            if (mPlayer != null) {
                mPlayer?.seekTo(0)
            }

            // The data source is opened once here, and the factory below hands back this same
            // instance, so the uri it took on open is used as the media uri.
            val dataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(resId))
            val rawResourceDataSource = RawResourceDataSource(context)
            try {
                rawResourceDataSource.open(dataSpec)
            } catch (e: RawResourceDataSource.RawResourceDataSourceException) {
                e.printStackTrace()
            }

            val factory = DataSource.Factory { rawResourceDataSource }
            // No handler is given here, so load errors for this resource do not reach onLoadError.
            val mediaSource = ExtractorMediaSource(rawResourceDataSource.uri, factory, Mp4Extractor.FACTORY, null, this)
            if (mPlayer != null) {
                mPlayer?.prepare(mediaSource)
            }

            isPaused_ = false
        } catch (e: IllegalArgumentException) {
            onVideoPlayException()
            Log.e(TAG, "Unable to play video queue do to exception: " + e.message, e)
            CrashlyticsLog.getInstance().log(e.localizedMessage)
        } catch (e: IllegalStateException) {
            onVideoPlayException()
            Log.e(TAG, "Unable to play video queue do to exception: " + e.message, e)
            CrashlyticsLog.getInstance().log(e.localizedMessage)
        }
    }

    /**
     * Plays an asset from its start, read through a plain file data source. initPlayer runs before
     * the name is stored, so a newly built player may first get the previously remembered source,
     * which this call then replaces.
     */
    fun playVideo(name: String) {
        if (mPlayer == null) {
            initPlayer()
        }

        mCurrentPosition = UNKNOWN_POSITION.toLong()
        mVideoResName = name

        try {
            if (mPlayer != null) {
                mPlayer?.playWhenReady = true
            }
            if (mPlayer != null) {
                mPlayer?.stop()
            }
            if (mPlayer != null) {
                mPlayer?.seekTo(0)
            }



            val dataSourceFactory = FileDataSourceFactory()
            val context = context

            val mediaSource = ExtractorMediaSource(
                    if (context != null) AssetsManager.getVideo(name, context) else null,
                    dataSourceFactory,
                    Mp4Extractor.FACTORY,
                    mainHandler,
                    this)
            if (mPlayer != null) {
                mPlayer?.prepare(mediaSource)
            }

            isPaused_ = false
        } catch (e: IllegalArgumentException) {
            onVideoPlayException()
            Log.e(TAG, "Unable to play video queue do to exception: " + e.message, e)
            CrashlyticsLog.getInstance().log(e.localizedMessage)
        } catch (e: IllegalStateException) {
            onVideoPlayException()

            Log.e(TAG, "Unable to play video queue do to exception: " + e.message, e)
            CrashlyticsLog.getInstance().log(e.localizedMessage)
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; file and asset sources
     * deliver load errors to onLoadError through it.
     */
    private val mainHandler = Handler()

    @JvmOverloads
    fun playVideo(pathToFile: String?, position: Long, playWhenReady: Boolean = false, isPaused: Boolean = false) {
        CrashlyticsLog.getInstance().log("playVideo $pathToFile")
        if (mPlayer == null) {
            initPlayer()
        }

        mPathToVideo = pathToFile
        // The file is now the source to re-attach, not an asset played before it.
        mVideoResName = NO_NAME
        mCurrentPosition = position
        // Reached only if initPlayer could not build a player; the path and position are already
        // stored, so the next initPlayer that builds one tries them again.
        if (mPlayer == null) {
            Log.e(TAG, "Unable to play video.")

            CrashlyticsLog.getInstance().log("Unable to play video. mPlayer == null")

            return
        }

        // The cipher is built once and then reused; this log line marks that first build.
        if (cipher == null) {
            initCipher()

            CrashlyticsLog.getInstance().log("cipher == null")
        }

        try {
            isPaused_ = true

            val factory: DataSource.Factory
            if (mPathToVideo != null && mPathToVideo!!.endsWith(StorageUtils.EXTENSION_MP4)) {
                factory = FileDataSourceFactory()
                CrashlyticsLog.getInstance().log("FileDataSourceFactory")
            } else {
                factory = EncryptedFileDataSourceFactory(cipher, secretKeySpec, ivParameterSpec, DefaultBandwidthMeter())

                CrashlyticsLog.getInstance().log("EncryptedFileDataSourceFactory")
            }

            // A paused source waits at STATE_READY for resumeVideo.
            this.isPaused_ = isPaused

            if (mPlayer != null) {
                mPlayer?.stop()
            }
            if (mPlayer != null) {
                mPlayer?.seekTo(0)
            }
            if (mPlayer != null) {
                // The second argument resets the position only when starting from 0, and the third
                // keeps the player state. For a position of 45000 the position is not reset, and
                // the seekTo below then moves to 45000 ms.
                mPlayer?.prepare(
                        ExtractorMediaSource(Uri.parse(mPathToVideo), factory, Mp4Extractor.FACTORY, mainHandler, this),
                        mCurrentPosition == 0L,
                        false)
            }
            if (mPlayer != null) {
                mPlayer?.seekTo(position)
            }
            if (mPlayer != null) {
                // This replaces the true set in initPlayer; with the defaults the file stays
                // prepared but does not start until resumeVideo.
                mPlayer?.playWhenReady = playWhenReady
            }

            this.isPaused_ = isPaused
        } catch (e: IllegalArgumentException) {
            onVideoPlayException()

            Log.e(TAG, "Unable to play video queue do to exception: " + e.message, e)
            CrashlyticsLog.getInstance().logException(e.localizedMessage)
        } catch (e: IllegalStateException) {
            onVideoPlayException()

            Log.e(TAG, "Unable to play video queue do to exception: " + e.message, e)
            CrashlyticsLog.getInstance().logException(e.localizedMessage)
        } catch (e: NullPointerException) {
            onVideoPlayException()

            Log.e(TAG, "Unable to play video queue do to exception: " + e.message, e)
            CrashlyticsLog.getInstance().logException(e.localizedMessage)
        }

    }

    /**
     * Storing the position lets currentPosition and onSaveInstanceState report it; the player
     * stays prepared, and resumeVideo continues from the same point.
     */
    fun pauseVideo() {
        if (mPlayer == null) {
            Log.e(TAG, "Unable to pause video.")
            return
        }

        isPaused_ = true
        if (mPlayer != null) {
            mCurrentPosition = mPlayer?.currentPosition!!
            mPlayer!!.playWhenReady = false

            CrashlyticsLog.getInstance().log("pauseVideo")
        }
    }

    /**
     * Also called from the ready and loading callbacks whenever isPaused is false.
     */
    fun resumeVideo() {
        if (mPlayer == null) {
            Log.e(TAG, "Unable to resume video.")

            CrashlyticsLog.getInstance().log("Unable to resume video.  mPlayer == null")

            return
        }

        if (mPlayer != null) {
            mPlayer!!.playWhenReady = true
        }
        isPaused_ = false

        CrashlyticsLog.getInstance().log("resumeVideo")
    }

    /**
     * Only hides the view; playback carries on.
     */
    fun hidePlayer() {
        if (videoView != null) {
            videoView!!.visibility = View.GONE
        }
    }

    fun showPlayer() {
        if (videoView != null) {
            videoView!!.visibility = View.VISIBLE
        }

        CrashlyticsLog.getInstance().log("showPlayer()")
    }

    /**
     * Expects a color resource id, resolved with the current context; it does nothing before the
     * view exists or after detach.
     */
    fun setBackgroundColor(color: Int) {

        if (mRootView != null && context != null) {
            val context = context!!
            mRootView?.setBackgroundColor(ContextCompat.getColor(context, color))
        }
    }

    /**
     * Left empty; only loading, state and error events are used.
     */
    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
    }

    /**
     * When loading stops while playback should run and a listener exists, playWhenReady is
     * switched off and back on. pauseVideo also stores the position, and isPaused ends up false
     * again.
     */
    override fun onLoadingChanged(isLoading: Boolean) {
        CrashlyticsLog.getInstance().log("isLoading = $isLoading")

        if (!isLoading && mStateListener != null && !isPaused) {
            pauseVideo()
            resumeVideo()
        }
    }

    /**
     * STATE_BUFFERING only notifies, and STATE_ENDED goes through onComplete. STATE_READY notifies
     * and calls resumeVideo, but only when a listener exists and isPaused is false.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (playbackState == Player.STATE_BUFFERING) {
            if (mStateListener != null) {
                mStateListener?.onBuffering()
            }

            CrashlyticsLog.getInstance().log("STATE_BUFFERING")

        }

        if (playbackState == Player.STATE_ENDED) {
            onComplete()

            CrashlyticsLog.getInstance().log("STATE_ENDED")
        } else if (mStateListener != null && playbackState == Player.STATE_READY && !isPaused) {
            if (mStateListener != null) {
                mStateListener?.onReadyToPlay()
            }
            resumeVideo()

            CrashlyticsLog.getInstance().log("STATE_READY")
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        Log.e(TAG, "VideoPlayIOException")

        // The player already retried the source; the host moves on (the player past the file,
        // the splash to the launcher), so a file that always fails is not restarted for ever.
        onVideoPlayIOException()

        CrashlyticsLog.getInstance().log(error.localizedMessage)
        CrashlyticsLog.getInstance().logException(error)
    }

    /**
     * Rewinds to 0 in the current window without touching playWhenReady or isPaused.
     */
    fun restartCurrent() {
        if (mPlayer != null) {
            if (mPlayer != null) {
                mPlayer?.seekTo(0)
            }
        }
    }

    override fun onPositionDiscontinuity() {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    /**
     * Only file and asset sources get mainHandler, so only their load errors arrive here; they are
     * just logged.
     */
    override fun onLoadError(error: IOException) {
        CrashlyticsLog.getInstance().logException(error)
    }

    /**
     * UNKNOWN_POSITION and NO_NAME are public markers for no position and no asset, and the two
     * keys name the saved-state entries.
     */
    companion object {

        private val TAG = "VideoFragment"

        private val KEY_INT_STATE_CURRENT_POSITION = "KEY_INT_STATE_CURRENT_POSITION"
        private val KEY_STRING_STATE_PATH_TO_VIDEO = "KEY_STRING_STATE_PATH_TO_VIDEO"

        val UNKNOWN_POSITION = -1

        /**
         * Static, so every player built by any instance of this fragment shares it.
         */
        private val BANDWIDTH_METER = DefaultBandwidthMeter()

        val NO_NAME = "none"
    }
}
