/*
 * Plays sequences of video clips in an ExoPlayer view, with a still image on top until the first
 * frame is ready. Each play method stores the context and rebuilds the VideoTrackManager list in
 * the same order as the clips it queues. reloadVideo then replaces the player with a fresh one and
 * prepares the new source. Player callbacks report track starts and ends, and the end of a
 * sequence, to the hosting GameActivity. The ready flag and the name prefix are shared across
 * these steps.
 */
package com.zalvatra.puzzle.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.zalvatra.puzzle.GameActivity
import com.zalvatra.puzzle.R
import com.zalvatra.puzzle.file.AssetsManager
import com.zalvatra.puzzle.utils.ScaleManager
import com.zalvatra.puzzle.utils.StoragePuzzleUtils
import com.zalvatra.puzzle.utils.VideoType
import com.zalvatra.puzzle.video.VideoTrackManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.FileDataSourceFactory

import java.io.IOException
import java.util.Arrays

class VideoFragment : Fragment(), ExoPlayer.EventListener, ExtractorMediaSource.EventListener {

    /**
     * Set in onCreateView; outside code can read it but not replace it.
     */
    var videoView: SimpleExoPlayerView? = null
        private set
    var imageView: ImageView? = null
        private set

    /**
     * Cleared before each prepare and set at STATE_READY, so track changes that happen while a new
     * source is loading are not reported as track endings.
     */
    private var ready: Boolean = false
    /**
     * Prefix for every clip asset name. Only playVideo sets it, so playStartAction and playAction
     * reuse the last value.
     */
    private var name: String? = null

    private var mPlayer: SimpleExoPlayer? = null
    private var trackManager: VideoTrackManager? = null
    /**
     * Created without a looper, so it uses the looper of the thread that constructs the fragment.
     * ExtractorMediaSource delivers its load events through it.
     */
    private val mainHandler = Handler()
    /**
     * One file data source factory is shared by every clip source this fragment builds.
     */
    private val sourceFactory = FileDataSourceFactory()
    private var ctx: Context? = null

    private var mRootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_puzzle_video_player, container, false)

        mRootView = view.findViewById(R.id.fragment_video_player_root)

        imageView = view.findViewById<ImageView>(R.id.iv_frame)
        videoView = view.findViewById<SimpleExoPlayerView>(R.id.fragment_video_view)

        // A new track manager is created each time the view is inflated, so track bookkeeping
        // starts empty.
        trackManager = VideoTrackManager()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity

        if (activity != null) {
            videoView?.let { ScaleManager.scaleLayoutParams(activity.window.windowManager.defaultDisplay, it) }
        }
    }

    private fun initPlayer() {
        // Adaptive track selection measures bandwidth with the meter shared in the companion
        // object.
        val factory = AdaptiveTrackSelection.Factory(BANDWIDTH_METER)
        val selector = DefaultTrackSelector(factory)
        // Buffer limits in ms: min 1500, max 3000, 2500 before playback starts and 3000 after a
        // rebuffer (no more than max, where loading stops).
        val control = DefaultLoadControl(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE), 1500, 3000, 2500, 3000)

        // ctx is set by playVideo, playStartAction or playAction; before that mPlayer stays null
        // and the calls below do nothing.
        if (ctx != null) {
            mPlayer = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(ctx!!), selector, control)
        }

        // Registering this sends state and track events to onPlayerStateChanged and
        // onTracksChanged.
        mPlayer?.addListener(this)
        videoView?.player = mPlayer
        mPlayer?.playWhenReady = true
    }

    /**
     * Every new sequence runs on a newly created player. The still image is shown to cover the gap
     * until STATE_READY hides it.
     */
    private fun reloadVideo(source: MediaSource) {
        imageView?.visibility = View.VISIBLE

        try {
            releasePlayer()
            initPlayer()
            mPlayer?.playWhenReady = true
            mPlayer?.stop()
            mPlayer?.seekTo(0)
            // Cleared before prepare so the track changes caused by preparing are not counted as a
            // finished track.
            ready = false
            mPlayer?.prepare(source)
        } catch (iae: IllegalArgumentException) {
            Log.e(TAG, "Unable to play video queue do to exception: ${iae.message}", iae)
        } catch (ise: IllegalStateException) {
            Log.e(TAG, "Unable to play video queue do to exception: ${ise.message}", ise)
        }

    }

    fun playVideo(ctx: Context, name: String, puzzleOn: Boolean, display: Display) {
        this.ctx = ctx
        imageView?.setImageDrawable(Drawable.createFromPath(StoragePuzzleUtils.getBitmapPath(ctx, name)))
        imageView?.visibility = View.VISIBLE

        // The non-null assertion throws if this runs before onCreateView has set imageView.
        ScaleManager.scaleLayoutParams(display, imageView!!)
        this.name = name
        trackManager?.newTrackList()

        // With the puzzle on, the four idle clips play a single time without looping, so playback
        // ends and onVideoEnded fires. Otherwise the start action and its loop play.
        if (puzzleOn) {
            reloadVideo(getStartIdle(ctx).first)
        } else {
            playStartAction(ctx)
        }

    }

    fun playStartAction(ctx: Context) {
        this.ctx = ctx
        trackManager?.newTrackList()
        // arrayOf evaluates getStartAction before getLoopedExpectation. That order matters because
        // getStartAction clears the track list; in the reverse order the expectation tracks would
        // be wiped. The track list ends with 4 start tracks followed by 40000 expectation entries.
        reloadVideo(LoopingMediaSource(ConcatenatingMediaSource(*arrayOf(getStartAction(ctx).first, getLoopedExpectation(ctx)))))
    }

    fun playAction(ending: VideoType, ctx: Context) {
        this.ctx = ctx
        ready = false
        trackManager?.newTrackList()
        trackManager?.addTrack(ending)
        // The ending clip is registered first and its source is built without clearing the list
        // again, so the track list matches the order of playback.
        reloadVideo(LoopingMediaSource(ConcatenatingMediaSource(*arrayOf(getMediaDataSource(ending.toString(), ctx), getLoopedExpectation(ctx)))))
    }

    private fun getStartIdle(ctx: Context): Pair<MediaSource, List<VideoType>> {
        trackManager?.newTrackList()

        val videos = Arrays.asList(VideoType.IDLE, VideoType.IDLE_BLINK, VideoType.IDLE, VideoType.IDLE_BLINK)

        trackManager?.addTracks(videos)

        val mediaSource = listToMediaSource(videos, ctx)

        return Pair(mediaSource, videos)
    }

    private fun getStartAction(ctx: Context): Pair<MediaSource, List<VideoType>> {
        trackManager?.newTrackList()

        val videos = Arrays.asList(VideoType.EFFECT, VideoType.IDLE_BLINK, VideoType.IDLE, VideoType.VOICE)

        trackManager?.addTracks(videos)

        val mediaSource = listToMediaSource(videos, ctx)

        return Pair(mediaSource, videos)
    }

    /**
     * The track count has to match the loop count: 4 clips times 10000 iterations gives 40000
     * entries. That keeps trackStarted and trackEnded in step with what is playing.
     */
    private fun getLoopedExpectation(ctx: Context): MediaSource {
        val pair = getExpectation(ctx)
        val mediaSource = pair.first

        // register the expectation tracks once for every loop iteration
        for (i in 0..9999) {
            trackManager!!.addTracks(pair.second)
        }

        return LoopingMediaSource(mediaSource, 10000)
    }

    private fun getExpectation(ctx: Context): Pair<MediaSource, List<VideoType>> {
        val videos = Arrays.asList(VideoType.EXPECTATION_PASSIVE, VideoType.IDLE, VideoType.EXPECTATION_ACTIVE,
                VideoType.IDLE_BLINK)
        val mediaSource = listToMediaSource(videos, ctx)

        return Pair(mediaSource, videos)
    }

    /**
     * The clips are concatenated in list order, which is also the order they were added to the
     * track manager. An empty list yields an empty concatenation.
     */
    private fun listToMediaSource(videos: List<VideoType>, ctx: Context): MediaSource {
        val size = videos.size

        val mediaSources = arrayOfNulls<MediaSource>(size)

        for (i in 0 until size) {
            mediaSources[i] = getMediaDataSource(videos[i].toString(), ctx)
        }

        return ConcatenatingMediaSource(*Arrays.copyOf(mediaSources, size))
    }

    /**
     * The asset name is the stored name, an underscore, then the type string. Only the MP4
     * extractor is supplied, and load errors go to onLoadError through mainHandler.
     */
    private fun getMediaDataSource(type: String, ctx: Context): MediaSource {
        return ExtractorMediaSource(AssetsManager.getVideo("${name}_$type", ctx),
                sourceFactory, Mp4Extractor.FACTORY, mainHandler, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    /**
     * Playback resumes only if a player still exists; a player released in onDestroy is not
     * recreated here.
     */
    override fun onResume() {
        super.onResume()
        if (mPlayer != null) {
            mPlayer!!.playWhenReady = true
        }
    }

    override fun onPause() {
        super.onPause()

        if (mPlayer != null) {
            // While paused, the still image covers the stopped video.
            mPlayer!!.playWhenReady = false

            imageView?.visibility = View.VISIBLE
        }
    }

    /**
     * Nulling the field after release lets initPlayer and the lifecycle callbacks detect that
     * there is no player; a second call does nothing.
     */
    fun releasePlayer() {
        if (mPlayer != null) {
            mPlayer!!.release()

            mPlayer = null
        }
    }

    /**
     * The listener interfaces require these callbacks; this fragment ignores the events they
     * report.
     */
    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onPlayerError(error: ExoPlaybackException) {

    }

    override fun onPositionDiscontinuity() {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    /**
     * Once ready, every track change counts as the end of one queued track. This requires the
     * fragment to be attached to a GameActivity.
     */
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        if (ready) {
            (activity as GameActivity).onTrack(trackManager!!.trackEnded())
        }
    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any) {

    }

    override fun onLoadError(error: IOException) {

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
            }
            // Only the single-pass idle sequence from playVideo reaches this state; the looped
            // sequences run through many repetitions first.
            Player.STATE_ENDED -> {
                imageView?.visibility = View.VISIBLE
                (activity as GameActivity).onVideoEnded()
            }
            Player.STATE_IDLE -> {
            }
            // This state can be reached again after buffering, and trackStarted is reported each
            // time it is.
            Player.STATE_READY -> {
                ready = true
                imageView?.visibility = View.INVISIBLE

                if (activity != null) {
                    (activity as GameActivity).onTrack(trackManager!!.trackStarted())
                }
            }
        }
    }

    fun setBackgroundColor(color: Int) {
        // Needs ctx from playVideo, playStartAction or playAction; color is a color resource id.
        if (mRootView != null && ctx != null) {
            (mRootView as View).setBackgroundColor(ContextCompat.getColor(ctx!!, color))
        }
    }

    companion object {
        private const val TAG = "VideoFragment"

        /**
         * Lives in the companion object, so every instance of this fragment shares one bandwidth
         * meter.
         */
        private val BANDWIDTH_METER = DefaultBandwidthMeter()
    }
}
