/*
 * Plays one video item or a list of them full screen, opening with a thumbnail that grows from a
 * rectangle passed by the caller and closing by fading that thumbnail back in and shrinking it
 * onto the same rectangle. onCreate reads the intent into an action mode, an id list and a list
 * position. The first pre-draw then measures the thumbnail and starts the enter animation, whose
 * end starts playback, and the fragment's PlayerStateListener callbacks drive the next item, error
 * recovery and the thumbnail fade-out. While a clip plays, a tap inside the clip's object window
 * collects its object through GameManager, and any other tap toggles a sliding controls panel and
 * lock panel that a 4 s timer hides again. mIsFirstStart and mIsClosing hold a back press made
 * before playback is ready until onReadyToPlay or the enter end action can close.
 */
package com.zalvatra.player.ui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.SeekBar

import androidx.annotation.StringDef

import com.QuaviTra.animatedbutton.CheckButton
import com.QuaviTra.animatedbutton.DelayedCheckButton
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.ResourceUtils
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.R
import com.zalvatra.player.event.UpdateItemsEvent
import com.zalvatra.player.philip.GameManager
import com.zalvatra.player.philip.VideoObject
import com.zalvatra.player.service.CrashlyticsLog
import com.zalvatra.player.ui.animation.AnimatorBuilder
import com.zalvatra.player.ui.view.VideoFragment

import org.greenrobot.eventbus.EventBus

class VideoPlayerActivity : BaseFullScreenActivity(), VideoFragment.PlayerStateListener {

    /**
     * Every finished clip goes to playNextVideo, which advances or wraps a list, plays the chosen
     * item after the -1 intro, or closes a single item with the exit animation.
     */
    override fun onComplete() {
        playNextVideo()
    }

    override fun onBuffering() {
    }

    /**
     * Called when the fragment's player can play, in three cases. A pending close hides the
     * surface and closes. The first ready after the enter animation fades the thumbnail out before
     * revealing the video. Every call that doesn't close ends by unchecking the play/pause button,
     * the state onResume uses for a playing video.
     */
    override fun onReadyToPlay() {
        CrashlyticsLog.getInstance()
                .log("VideoPlayerActivity onReadyToPlay")
        if (mIsClosing) {
            // mIsFirstStart is cleared before onBackPressed because that method only starts the
            // exit animation once the first start is over.
            mVideoFragment!!.videoView!!.getVideoSurfaceView().visibility = View.GONE
            mIsFirstStart = false
            onBackPressed()
            return
        }
        if (mIsFirstStart) {
            mIsFirstStart = false
            // 400 ms fade of the thumbnail that has just grown to full screen; the video view is
            // made visible and resumed only in the end action, once the thumbnail is transparent.
            mThumbnailImageView!!.animate()
                    .setDuration(400)
                    .alpha(0f)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction {
                        // Back may arrive during the fade; the same close path as above then runs
                        // instead of revealing the video.
                        if (mIsClosing) {
                            mIsFirstStart = false
                            onBackPressed()
                            return@withEndAction
                        }
                        mVideoFragment!!.videoView!!.setAlpha(1f)
                        mVideoFragment!!.videoView!!.setVisibility(View.VISIBLE)
                        mVideoFragment!!.resumeVideo()
                        mThumbnailImageView!!.visibility = View.GONE
                        // A tap while the hidden object is on screen collects it, otherwise it toggles the controls
                        mRootView!!.setOnTouchListener { v, event ->
                            val currentTick = (mVideoFragment!!.currentPosition / 1000).toInt()
                            // The object window is checked in whole seconds. At currentPosition
                            // 12,500 ms the tick is 12, so an object with start 10 and duration 5
                            // is hit for ticks 10 through 15 inclusive. Once the item is opened,
                            // or with no videoObject for this clip, taps only toggle the controls.
                            if (!GameManager.getInstance(baseContext).isItemOpened(mCurrentFileId)) {
                                if (videoObject != null && videoObject!!.start <= currentTick && videoObject!!.start + videoObject!!.duration >= currentTick) {
                                    runObjectClickAnimation(event.getX(), event.getY())
                                } else {
                                    showHideControls()
                                    return@setOnTouchListener false
                                }
                            } else {
                                showHideControls()
                                return@setOnTouchListener false
                            }
                            // Every branch returns false, so this listener never consumes the
                            // touch.
                            false
                        }
                    }
        }
        mControlsPanelPlayPause!!.setChecked(false)
    }

    /**
     * A read failure deletes the current file's MP4 by id, e.g. id 7 passes "7", then moves on as
     * a normal completion would.
     */
    override fun onIOException() {
        StorageUtils.deleteMP4File(applicationContext, mCurrentFileId.toString())
        playNextVideo()
    }

    override fun onException() {

    }

    /**
     * Lint-only constraint (SOURCE retention) limiting annotated strings to the two intent actions
     * that handleVideoArguments handles.
     */
    @StringDef(value = [ACTION_PLAY_ITEM, ACTION_PLAY_LIST])
    @Retention(AnnotationRetention.SOURCE)
    annotation class ACTIONS

    /**
     * Hit-test window of the current clip's collectible object, with start and duration in
     * seconds. play and playAndPause refresh it from GameManager's offlineObjects, and null means
     * taps only toggle the controls.
     */
    private var videoObject: VideoObject? = null
    /**
     * The intent action; only ACTION_PLAY_LIST makes next and prev move through mFileIds.
     */
    private var mMode: String? = null
    /**
     * Ids to play, with a single item stored as a list of one. It stays null for any other action.
     */
    private var mFileIds: ArrayList<Int>? = null

    /**
     * Index into mFileIds of the item playing, or of the one about to play after the intro. It is
     * set from the intent extra and again from saved state.
     */
    private var mCurrentPositionInList: Int = 0
    /**
     * Id of what is playing: an item id, 1 for the "free" clip, or PHILIP_VIDEO_ID during the
     * intro. It also names the default thumbnail asset, the object image and the MP4 deleted on an
     * I/O failure.
     */
    private var mCurrentFileId: Int = 0
    /**
     * Start offset in milliseconds, set only by onRestoreInstanceState and read by the enter
     * animation's end action.
     */
    private var resumePosition: Long = 0

    private var mRootView: View? = null
    private var mControlsPanel: View? = null
    private var mControlsPanelPlayPause: CheckButton? = null
    private var mControlsPanelPlayPauseRoot: View? = null
    private var mControlsPanelDone: View? = null
    private var mControlsPanelDoneRoot: View? = null
    private var mControlsPanelPrev: View? = null
    private var mControlsPanelPrevRoot: View? = null
    private var mControlsPanelNext: View? = null
    private var mControlsPanelNextRoot: View? = null
    private var mControlsPanelVolume: SeekBar? = null
    private var mLockControlsPanel: View? = null
    private var mLockCheckButton: DelayedCheckButton? = null
    private var mLockCheckMessage: View? = null
    private var mThumbnailImageView: ImageView? = null

    /**
     * Set by onBackPressed when back arrives unlocked. The ready callback and the animation end
     * actions read it to finish a close requested while playback was still starting.
     */
    private var mIsClosing: Boolean = false

    /**
     * Whether the panels are meant to be on screen; showHideControls flips it, and the timer hides
     * only while it is true.
     */
    private var mIsControlsVisible: Boolean = false

    private var mVideoFragment: VideoFragment? = null
    private var mVolumeObserver: VolumeObserver? = null
    private var mAudioManager: AudioManager? = null

    private var mScreenWidth: Int = 0
    private var mScreenHeight: Int = 0

    private var mAction: String? = null
    private var mArguments: Bundle? = null

    /**
     * One-shot 4 s countdown that hides the panels; its interval equals its total, so onTick adds
     * nothing. Handlers restart it by cancel then start, giving a fresh 4 s after each
     * interaction.
     */
    private val mHideControlsTimer = object : CountDownTimer(4000, 4000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            if (mIsControlsVisible) {
                showHideControls()
            }
        }
    }

    /**
     * True until playback first becomes ready; while it is true, onBackPressed only records
     * mIsClosing.
     */
    private var mIsFirstStart = true

    /**
     * Enter and exit geometry: the caller's thumbnail rectangle (mThumb*), the scale and
     * translation that map the full-screen thumbnail onto it (computed in the first pre-draw), and
     * mDeltaY, a vertical correction subtracted from the caller's top.
     */
    private var mWidthScale: Float = 0f
    private var mHeightScale: Float = 0f
    private var mLeftDelta: Int = 0
    private var mTopDelta: Int = 0
    private var mThumbLeft: Int = 0
    private var mThumbTop: Int = 0
    private var mThumbWidth: Int = 0
    private var mThumbHeight: Int = 0
    private var mDeltaY: Float = 0f
    /**
     * Id used for the intro clip. It equals UNKNOWN_ITEM_ID, so the two can't be told apart by id.
     */
    private val PHILIP_VIDEO_ID: Int = -1

    /**
     * Fires on any change under Settings.System, not only volume changes, and always re-reads the
     * music stream level. It is registered in onResume and removed in onPause.
     */
    private inner class VolumeObserver(handler: Handler) : ContentObserver(handler) {

        override fun deliverSelfNotifications(): Boolean {
            return false
        }

        override fun onChange(selfChange: Boolean) {
            onVolumeChanged()
        }
    }

    /**
     * The ?. is followed by !!, so these throw if called before onCreate stores the AudioManager;
     * initUI relies on that assignment coming first.
     */
    protected fun getMaxVolume(): Int {
        return mAudioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
    }

    protected fun getVolume(): Int {
        return mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!!
    }

    protected fun setVolume(volume: Int) {
        // Flag 0 changes the level without showing the system volume UI.
        mAudioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }

    protected fun onVolumeChanged() {
        onVolumeChanged(mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    /**
     * Only the bar moves here. Its change listener then passes the same level back to setVolume.
     */
    protected fun onVolumeChanged(volume: Int) {
        if (mControlsPanelVolume != null) {
            mControlsPanelVolume?.setProgress(volume)
        }
    }

    /**
     * Collects the current clip's object at the tap point. It shows the object's image there and
     * animates it away, then marks the item opened and posts UpdateItemsEvent for other
     * subscribers.
     */
    private fun runObjectClickAnimation(x: Float, y: Float) {
        val videoSurfaceView = mVideoFragment!!.videoView
        // Inflating with a parent attaches the layout to the video view and returns that parent,
        // so iv_image is found within the video view.
        val item = layoutInflater.inflate(R.layout.video_object, videoSurfaceView)
        val objectImageView = item.findViewById<ImageView>(R.id.iv_image)
        objectImageView.setImageDrawable(GameManager.getInstance(this).getImage(mCurrentFileId))
        // Shifts up and left by half of toolbar_button_width so an image of that size is centred
        // on the tap. A tap at x 500 with a 96 px dimension gives x 452.
        val itemX = x - resources.getDimension(R.dimen.toolbar_button_width) / 2
        val itemY = y - resources.getDimension(R.dimen.toolbar_button_width) / 2
        objectImageView.x = itemX
        objectImageView.y = itemY
        val animatorSet = AnimatorBuilder.createItemAnimation(objectImageView, itemX, itemY, windowManager.defaultDisplay.width, windowManager.defaultDisplay.height)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            // Both end and cancel remove the image, so it doesn't stay attached to the video view.
            override fun onAnimationEnd(animator: Animator) {
                videoSurfaceView!!.removeView(objectImageView)
            }

            override fun onAnimationCancel(animator: Animator) {
                videoSurfaceView!!.removeView(objectImageView)
            }

            override fun onAnimationStart(animator: Animator) {

            }
        })
        animatorSet.start()
        // Marked opened as the animation starts, so the touch listener's isItemOpened check sends
        // later taps on this item to showHideControls.
        GameManager.getInstance(baseContext).openItem(mCurrentFileId)
        EventBus.getDefault().post(UpdateItemsEvent())
    }


    /**
     * Views and services are looked up before initUI, which reads the AudioManager.
     * handleArguments runs last because it uses the fragment and the thumbnail view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // The window draws a transparent background instead of a colour.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mVideoFragment = supportFragmentManager.findFragmentById(R.id.fragment_video_player) as VideoFragment
        mRootView = findViewById<View>(R.id.video_player_root)
        mControlsPanel = findViewById<View>(R.id.video_player_controls)
        mControlsPanelPlayPause = findViewById<View>(R.id.video_player_play_pause) as CheckButton
        mControlsPanelPlayPauseRoot = findViewById<View>(R.id.video_player_play_pause_root)
        mControlsPanelDone = findViewById<View>(R.id.video_player_done)
        mControlsPanelDoneRoot = findViewById<View>(R.id.video_player_done_root)
        mControlsPanelPrev = findViewById<View>(R.id.video_player_prev)
        mControlsPanelPrevRoot = findViewById<View>(R.id.video_player_prev_root)
        mControlsPanelNext = findViewById<View>(R.id.video_player_next)
        mControlsPanelNextRoot = findViewById<View>(R.id.video_player_next_root)
        mControlsPanelVolume = findViewById<View>(R.id.video_player_volume) as SeekBar
        mLockControlsPanel = findViewById<View>(R.id.video_player_lock_controls)
        mLockCheckButton = findViewById<View>(R.id.video_player_lock) as DelayedCheckButton
        mLockCheckMessage = findViewById<View>(R.id.video_player_lock_message)
        mThumbnailImageView = findViewById<View>(R.id.video_player_thumbnail) as ImageView
        // Handler() binds to the looper of the thread running onCreate, so onChange is delivered
        // there.
        mVolumeObserver = VolumeObserver(Handler())
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        initUI()
        handleArguments(intent.action, intent.extras, savedInstanceState)
    }

    private fun initUI() {
        // The bar uses the stream's own range of 0 to max, so progress goes to setVolume unscaled.
        mControlsPanelVolume!!.max = getMaxVolume()
        mControlsPanelVolume!!.progress = getVolume()
        mControlsPanelVolume!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setVolume(progress)
            }

            // Touching the volume bar stops the auto-hide, and releasing it starts a fresh 4 s.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mHideControlsTimer.cancel()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mHideControlsTimer.start()
            }
        })
        // Checked means paused (see onResume). The listener ignores the new state and toggles from
        // the fragment's isPaused instead.
        mControlsPanelPlayPause!!.setOnCheckedChangeListener { buttonView ->
            mHideControlsTimer.cancel()
            mHideControlsTimer.start()
            if (mVideoFragment!!.isPaused) {
                mVideoFragment!!.resumeVideo()
            } else {
                mVideoFragment!!.pauseVideo()
            }
        }
        // Done closes without restarting the timer, and the exit animation hides any visible
        // panels itself.
        mControlsPanelDoneRoot!!.setOnClickListener {
            mHideControlsTimer.cancel()
            runExitAnimation()
        }
        mControlsPanelPrevRoot!!.setOnClickListener {
            mHideControlsTimer.cancel()
            mHideControlsTimer.start()
            // On KitKat and older the controls are toggled explicitly
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showHideControls()
            }
            playPrevVideo()
        }
        mControlsPanelNextRoot!!.setOnClickListener {
            mHideControlsTimer.cancel()
            mHideControlsTimer.start()
            // On KitKat and older the controls are toggled explicitly
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showHideControls()
            }
            playNextVideo()
        }
        mLockCheckMessage!!.visibility = View.GONE
        // A short click only restarts the timer, while a completed check change locks or unlocks
        // the controls.
        mLockCheckButton!!.setOnCheckedChangeListener(object : DelayedCheckButton.OnCheckedChangeListener {
            override fun onStarted() {
                mHideControlsTimer.cancel()
            }

            override fun onShortClickChecked() {
                mHideControlsTimer.start()
            }

            override fun onCheckedChanged(isChecked: Boolean) {
                mHideControlsTimer.cancel()
                // Forced true so the lock panel stays shown. Locking slides the controls away and
                // shows the message, and unlocking brings the controls back.
                mIsControlsVisible = true
                if (isChecked) {
                    mLockCheckMessage!!.visibility = View.VISIBLE
                    hideControls()
                    showLock()
                } else {
                    mLockCheckMessage!!.visibility = View.GONE
                    showControls()
                    showLock()
                }
                mHideControlsTimer.start()
            }
        })
        // Started at launch. Because mIsControlsVisible starts false, this first finish does
        // nothing unless the controls have been shown by then.
        mHideControlsTimer.start()
    }

    override fun onBackPressed() {
        // closePlayer also reaches here, so the same lock and first-start rules apply to closes
        // requested from code.
        mIsClosing = !mLockCheckButton!!.isChecked
        // During the first start, back only records mIsClosing. onReadyToPlay or the enter end
        // action completes the close later. While the lock is checked, back does nothing.
        if (!mIsFirstStart) {
            if (!mLockCheckButton!!.isChecked) {
                runExitAnimation()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_STATE_IS_CONTROLS_VISIBLE, mIsControlsVisible)
        // The position is read before pausing. The list index is saved too, so a recreated
        // activity plays the item it was on rather than the intent's start index.
        outState.putLong("Position", mVideoFragment!!.currentPosition)
        outState.putInt(Parameters.KEY_INT_POSITION_IN_THE_LIST, mCurrentPositionInList)
        mVideoFragment!!.pauseVideo()
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Runs after onCreate, so handleArguments has already filled mFileIds and queued the enter
        // animation, whose end action reads the values set here.
        resumePosition = savedInstanceState.getLong("Position")
        // The saved position belongs to the item played then.
        mCurrentPositionInList = savedInstanceState.getInt(Parameters.KEY_INT_POSITION_IN_THE_LIST, mCurrentPositionInList)
        // A null list keeps the current id. Otherwise the id is re-read at the restored index,
        // e.g. index 2 of [4, 9, 6] gives id 6.
        mCurrentFileId = mFileIds?.get(mCurrentPositionInList) ?: mCurrentFileId
        // Panels default to shown when the key is missing.
        if (savedInstanceState.getBoolean(KEY_STATE_IS_CONTROLS_VISIBLE, true)) {
            showControls()
        } else {
            hideControls()
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    public override fun onResume() {
        super.onResume()
        contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true, mVolumeObserver!!)
        // Re-syncs the button after a pause or recreation: it is checked while the fragment is
        // paused.
        mControlsPanelPlayPause!!.isChecked = mVideoFragment!!.isPaused
    }

    public override fun onPause() {
        // Paired with the registration in onResume, so volume changes aren't observed while the
        // activity is paused.
        contentResolver.unregisterContentObserver(mVolumeObserver!!)
        super.onPause()
    }

    public override fun onDestroy() {
        CrashlyticsLog.getInstance()
                .logException("VideoPlayerActivity onDestroy()")
        super.onDestroy()
    }

    /**
     * Missing extras finish the activity at once. Video arguments go first because the thumbnail
     * lookup defaults to mCurrentFileId.
     */
    private fun handleArguments(action: String?, extras: Bundle?, savedInstanceState: Bundle?) {
        if (extras == null) {
            finish()
            return
        }
        mAction = action
        mArguments = extras

        handleVideoArguments(mAction, mArguments)
        handleAnimationArguments(mArguments, savedInstanceState)
    }


    private fun handleAnimationArguments(extras: Bundle?, savedInstanceState: Bundle?) {
        if (extras == null) {
            closePlayer()
            return
        }

        // The player stays hidden behind the thumbnail until the enter animation ends.
        mVideoFragment!!.hidePlayer()

        // The screenshot asset is chosen by KEY_INT_IMAGE_URL, or by the current id when that
        // extra is absent; id 12 loads asset "screenshot/" + 12.
        val imageId = extras.getInt(Parameters.KEY_INT_IMAGE_URL, mCurrentFileId)
        var bitmap: Bitmap? = ResourceUtils.getBitmapFromAssetsJPG(applicationContext, "screenshot/" + imageId)
        mThumbnailImageView!!.setImageBitmap(bitmap)
        mThumbnailImageView!!.invalidate()

        // getInt gives 0 for a missing key. A zero width makes mWidthScale 0, and then
        // runEnterAnimation returns early.
        mThumbWidth = extras.getInt(Parameters.KEY_INT_WIDTH)
        mThumbHeight = extras.getInt(Parameters.KEY_INT_HEIGHT)
        mThumbLeft = extras.getInt(Parameters.KEY_INT_LEFT)

        setScreenSize()

        // A null or zero intrinsic width becomes 1, so the division below can't divide by zero.
        val intrinsicWidth = mThumbnailImageView?.drawable?.intrinsicWidth
        val nonZeroWidth = if (intrinsicWidth == null || (mThumbnailImageView?.drawable != null && mThumbnailImageView?.drawable?.intrinsicWidth == 0)) {
            1
        } else {
            mThumbnailImageView?.drawable?.intrinsicWidth
        }
        // Integer height of the bitmap scaled to screen width, then a quarter of the leftover
        // height is taken off the caller's top. On a 1080 x 1920 screen with a 640 x 360 bitmap:
        // 1080*360/640 = 607, mDeltaY = (1920-607)/4 = 328.25, and a top of 900 becomes 571.
        val scaledHeight = mScreenWidth * mThumbnailImageView!!.drawable.intrinsicHeight / nonZeroWidth!!
        mDeltaY = (mScreenHeight - scaledHeight) / 4f
        mThumbTop = (extras.getInt(Parameters.KEY_INT_TOP) - mDeltaY).toInt()

        run {
            // Layout must be done before the thumbnail's screen position and width can be read, so
            // the deltas are computed in the first pre-draw. On recreation too, where the enter
            // animation then resumes the saved item at the saved position.
            mThumbnailImageView!!.getViewTreeObserver().addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // Ensure we don't get called again
                            mThumbnailImageView!!.getViewTreeObserver().removeOnPreDrawListener(this)
                            val screenLocation = IntArray(2)
                            mThumbnailImageView!!.getLocationOnScreen(screenLocation)
                            // The deltas move the full-screen thumbnail onto the caller's
                            // rectangle; a caller left of 100 with the view at screen x 0 gives
                            // mLeftDelta 100.
                            mLeftDelta = mThumbLeft - screenLocation[0]
                            mTopDelta = mThumbTop - screenLocation[1]

                            mWidthScale = mThumbWidth / mThumbnailImageView!!.width.toFloat()
                            // This reduces to mThumbWidth divided by the view width, the same as
                            // mWidthScale, so the thumbnail scales uniformly. A 300 x 200
                            // thumbnail on a 1080-wide view gives 200 / 720 = 0.278 for both.
                            mHeightScale = mThumbHeight.toFloat() / (mThumbHeight.toFloat() * mThumbnailImageView!!.width / mThumbWidth)
                            runEnterAnimation()
                            // Returning true lets this frame draw.
                            return true
                        }
                    })
        }
    }

    private fun setScreenSize() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        mScreenHeight = displayMetrics.heightPixels
        mScreenWidth = displayMetrics.widthPixels
    }


    /**
     * Chooses the id list and starting id from the action. Any other action leaves mCurrentFileId
     * at UNKNOWN_ITEM_ID and mFileIds null.
     */
    private fun handleVideoArguments(action: String?, extras: Bundle?) {
        mMode = action
        var currentId = UNKNOWN_ITEM_ID

        if (action == ACTION_PLAY_ITEM) {
            val id = extras!!.getInt(KEY_INT_ITEM)
            // An unknown item id is handled as an immediate completion.
            if (id == UNKNOWN_ITEM_ID) {
                onComplete()
            }
            currentId = id
            // The one item is a list of one, which the intro hands over to.
            mFileIds = arrayListOf(id)
        } else if (action == ACTION_PLAY_LIST) {
            val fileIds = extras!!.getIntegerArrayList(KEY_ARRAY_INT_ITEMS)
            if (fileIds == null || fileIds.size == 0) {
                // Nothing to play: the player closes at once.
                finish()
                return
            }
            // The start index comes from the extra and defaults to the current value, which is 0
            // on first launch; getIntentPlayList doesn't add this extra.
            mCurrentPositionInList = extras.getInt(Parameters.KEY_INT_POSITION_IN_THE_LIST, mCurrentPositionInList)
            currentId = fileIds!![mCurrentPositionInList]
            mFileIds = fileIds
        }
        mCurrentFileId = currentId
    }

    private fun closePlayer() {
        onBackPressed()
    }

    /**
     * Flips mIsControlsVisible. Showing restarts the timer and always shows the lock panel, but
     * shows the controls panel only when unlocked. Hiding stops the timer and hides both panels.
     */
    private fun showHideControls() {
        mIsControlsVisible = !mIsControlsVisible
        if (mIsControlsVisible) {
            mHideControlsTimer.start()
            showLock()
            if (mLockCheckButton!!.isChecked) {
                hideControls()
            } else {
                showControls()
            }
        } else {
            mHideControlsTimer.cancel()
            hideControls()
            hideLock()
        }
    }

    /**
     * Positions are absolute y values inside the root. With root height 1920 and panel height 200,
     * the shown position is y 1720 (bottom-aligned) and the hidden one is y 2120, just below the
     * root.
     */
    private fun showControls() {
        val translationY = mRootView!!.height - mControlsPanel!!.height
        mControlsPanel!!.animate().y(translationY.toFloat())
    }

    private fun hideControls() {
        val translationY = mRootView!!.height + mControlsPanel!!.height
        mControlsPanel!!.animate().y(translationY.toFloat())
    }

    /**
     * The lock panel sits at the root's top when shown and one panel height above it when hidden.
     */
    private fun showLock() {
        mLockControlsPanel!!.animate().y(mRootView!!.getY())
    }

    private fun hideLock() {
        mLockControlsPanel!!.animate().y(mRootView!!.getY() - mLockControlsPanel!!.height)
    }

    private fun runEnterAnimation() {
        // Set again so that a back press during the animation is held until the end action below.
        mIsFirstStart = true
        // A zero scale, or one above Math.PI (about 3.14), returns before any animation or
        // playback starts here.
        if (mWidthScale == 0f || mHeightScale == 0f || mWidthScale > Math.PI || mHeightScale > Math.PI) {
            return
        }
        // With the pivot at the top-left, the deltas place the scaled thumbnail's corner on the
        // caller's rectangle, and it grows from there over ANIMATION_DURATION (500 ms).
        mThumbnailImageView?.pivotX = 0f
        mThumbnailImageView?.pivotY = 0f
        mThumbnailImageView?.scaleX = mWidthScale
        mThumbnailImageView?.scaleY = mHeightScale
        mThumbnailImageView?.translationX = mLeftDelta.toFloat()
        mThumbnailImageView?.translationY = mTopDelta.toFloat()

        // Both panels start off screen, at their hide positions.
        mControlsPanel!!.y = (mRootView!!.height + mControlsPanel!!.height).toFloat()
        mLockControlsPanel!!.y = mRootView!!.y - mLockControlsPanel!!.height
        mThumbnailImageView!!.animate()
                .setDuration(ANIMATION_DURATION)
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // Back arrived during the enter animation. As in onReadyToPlay, mIsFirstStart
                    // is cleared first, or the close request is swallowed.
                    if (mIsClosing) {
                        mIsFirstStart = false
                        onBackPressed()
                        return@withEndAction
                    }
                    // Once the thumbnail fills the screen, playback starts at resumePosition,
                    // which is 0 unless state was restored.
                    mVideoFragment!!.setBackgroundColor(R.color.colorBlack)
                    mVideoFragment!!.showPlayer()
                    playAndPause(mCurrentFileId, resumePosition.toInt())
                }
    }

    /**
     * Releases the player, then fades the thumbnail in at full size. After the fade it either
     * starts PlayerActivity when none is alive, or shrinks the thumbnail back onto the caller's
     * rectangle and then finishes.
     */
    private fun runExitAnimation() {
        mVideoFragment?.releasePlayer()
        mVideoFragment?.hidePlayer()
        mVideoFragment?.setBackgroundColor(android.R.color.transparent)
        mThumbnailImageView?.visibility = View.VISIBLE
        mThumbnailImageView?.alpha = 0f
        mThumbnailImageView?.pivotX = 0f
        mThumbnailImageView?.pivotY = 0f
        mThumbnailImageView?.scaleX = 1f
        mThumbnailImageView?.scaleY = 1f
        mThumbnailImageView?.translationX = 0f
        mThumbnailImageView?.translationY = 0f

        // Visible panels are hidden through the toggle, so the timer is cancelled as well.
        if (mIsControlsVisible) {
            showHideControls()
        }
        mThumbnailImageView!!.animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(1f)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    mThumbnailImageView?.alpha = 1f
                    val videoView = mVideoFragment?.videoView
                    videoView?.getVideoSurfaceView()?.visibility = View.GONE
                    // With no PlayerActivity alive, a new one is started with a slide transition
                    // instead of shrinking to the rectangle.
                    if (!PlayerActivity.isAlive()) {
                        startActivity(Intent(applicationContext, PlayerActivity::class.java))
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                        finish()
                        return@withEndAction
                    }

                    // Reverses the enter transform, using the scale and deltas from the first
                    // pre-draw.
                    mThumbnailImageView?.animate()
                            ?.setDuration(ANIMATION_DURATION)
                            ?.scaleX(mWidthScale)
                            ?.scaleY(mHeightScale)
                            ?.translationX(mLeftDelta.toFloat())
                            ?.translationY(mTopDelta.toFloat())
                            ?.setInterpolator(DecelerateInterpolator())
                            ?.withEndAction {
                                finish()
                            }
                }
    }

    private fun playAndPause(videoId: Int, position: Int) {
        // A set ShowPhilip preference takes precedence once: it is cleared and the "philip" clip
        // plays with id PHILIP_VIDEO_ID, and playNextVideo later plays the intended item. Id 1
        // plays the "free" clip by name, and any other id resolves a stored file path and starts
        // at the given position.
        if (UserPreferences.getShowPhilip(this)) {
            UserPreferences.setShowPhilip(this, false)
            mCurrentFileId = PHILIP_VIDEO_ID
            mVideoFragment?.playVideo("philip")
            return
        }
        if (videoId == 1) {
            mCurrentFileId = videoId
            if (mVideoFragment != null) {
                mVideoFragment?.playVideo("free")
            }
            videoObject = GameManager.getInstance(this).offlineObjects.get(mCurrentFileId)
        } else {
            CrashlyticsLog.getInstance()
                    .log("VideoPlayerActivity playAndPause ${videoId}")
            if (videoId == UNKNOWN_ITEM_ID) {
                return
            }
            mCurrentFileId = videoId
            // File names are looked up one below the id, e.g. id 5 reads entry 4.
            var videoItemPath = StorageUtils.getPathToVideoItem(applicationContext, GameManager.getInstance(this).getVideoFileName(mCurrentFileId - 1))
            Log.d(TAG, "video item from: " + videoItemPath)
            CrashlyticsLog.getInstance()
                    .log("video item from: $videoItemPath")
            mCurrentFileId = videoId
            if (mVideoFragment != null) {
                mVideoFragment?.playVideo(videoItemPath, position.toLong(), false, false)
            }
            // Object window for the new clip, which the touch listener compares with the playback
            // tick.
            videoObject = GameManager.getInstance(this).offlineObjects.get(mCurrentFileId)
        }
    }

    /**
     * Same lookup as playAndPause, but starts at 0 with true as the third playVideo argument.
     */
    private fun play(videoId: Int) {
        if (UserPreferences.getShowPhilip(this)) {
            UserPreferences.setShowPhilip(this, false)
            mCurrentFileId = PHILIP_VIDEO_ID
            mVideoFragment!!.playVideo("philip")
            return
        }
        if (videoId == 1) {
            mCurrentFileId = videoId
            mVideoFragment!!.playVideo("free")
        } else {
            CrashlyticsLog.getInstance()
                    .log("VideoPlayerActivity play ${videoId}")
            if (videoId == UNKNOWN_ITEM_ID) {
                return
            }
            mCurrentFileId = videoId
            var videoItemPath = StorageUtils.getPathToVideoItem(applicationContext, GameManager.getInstance(this).getVideoFileName(mCurrentFileId - 1))
            Log.d(TAG, "video item from: " + videoItemPath)
            CrashlyticsLog.getInstance()
                    .log("video item from: $videoItemPath")
            mVideoFragment!!.playVideo(videoItemPath, 0, true, false)
        }
        // Reached for id 1 and for normal ids. The intro and unknown-id returns leave videoObject
        // unchanged.
        videoObject = GameManager.getInstance(this).offlineObjects.get(mCurrentFileId)
    }

    /**
     * Advances after a completion or a tap on next. For a subscriber, "free" is requested first
     * and the branches below still run.
     */
    private fun playNextVideo() {
        if (UserPreferences.isSubscribed(this)) {
            mVideoFragment!!.playVideo("free")
        }
        // PHILIP_VIDEO_ID equals UNKNOWN_ITEM_ID (-1), so any current id of -1 also takes this
        // branch: after the intro, the chosen item plays.
        if (mCurrentFileId == PHILIP_VIDEO_ID) {
            play(mFileIds!![mCurrentPositionInList])
            return
        }
        if (mMode == ACTION_PLAY_LIST) {
            // A list wraps around: with 3 ids at index 2, 3 > 3 fails and playback returns to
            // index 0. Outside list mode the player closes.
            if (mFileIds!!.size > mCurrentPositionInList + 1) {
                mCurrentPositionInList++
                play(mFileIds!![mCurrentPositionInList])
            } else {
                mCurrentPositionInList = 0
                play(mFileIds!![mCurrentPositionInList])
            }
        } else {
            runExitAnimation()
        }
    }

    private fun playPrevVideo() {
        if (UserPreferences.isSubscribed(this)) {
            mVideoFragment!!.playVideo("free")
        }
        if (mCurrentFileId == PHILIP_VIDEO_ID) {
            play(mFileIds!![mCurrentPositionInList])
        }
        if (mMode == ACTION_PLAY_LIST) {
            // Within the first 5000 ms, prev steps back one item or replays the first one; after
            // that it restarts the current clip. For example, 3 s into index 2 plays index 1, 3 s
            // into index 0 replays index 0, and 8 s in restarts.
            if (mVideoFragment!!.currentPosition < DURATION_PLAY_PREV_VIDEO) {
                if (mCurrentPositionInList > 0 && mFileIds!!.size > mCurrentPositionInList - 1) {
                    mCurrentPositionInList--
                    play(mFileIds!![mCurrentPositionInList])
                } else {
                    play(mFileIds!![mCurrentPositionInList])
                }
            } else {
                mVideoFragment!!.restartCurrent()
            }
        }
    }

    /**
     * Both modes end in playNextVideo; a single item gets there through onComplete.
     */
    private fun handleOnVideoComplete() {
        if (mMode == ACTION_PLAY_ITEM) {
            onComplete()
        } else if (mMode == ACTION_PLAY_LIST) {
            playNextVideo()
        }
    }

    companion object {
        private val TAG = "VideoPlayerActivity"

        private val ANIMATION_DURATION: Long = 500


        /**
         * Marks "no item"; PHILIP_VIDEO_ID uses the same value.
         */
        val UNKNOWN_ITEM_ID: Int = -1

        const val ACTION_PLAY_ITEM = "ACTION_PLAY_ITEM"
        const val ACTION_PLAY_LIST = "ACTION_PLAY_LIST"

        val ORIGINAL_FOLDER = ""

        private val KEY_STATE_IS_CONTROLS_VISIBLE = "KEY_STATE_IS_CONTROLS_VISIBLE"

        val KEY_INT_ITEM = "KEY_INT_ITEM"
        val KEY_ARRAY_INT_ITEMS = "KEY_ARRAY_INT_ITEMS"

        /**
         * Milliseconds, compared with the fragment's currentPosition.
         */
        private val DURATION_PLAY_PREV_VIDEO = 5000

        /**
         * These builders set no thumbnail rectangle or position extras. Without those extras the
         * enter animation returns early and a list starts at index 0.
         */
        fun getIntentPlayItem(context: Context, fileId: Int): Intent {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.action = ACTION_PLAY_ITEM
            intent.putExtra(KEY_INT_ITEM, fileId)
            return intent
        }

        fun getIntentPlayList(context: Context, files: ArrayList<Int>): Intent {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.action = ACTION_PLAY_LIST
            intent.putExtra(KEY_ARRAY_INT_ITEMS, files)
            return intent
        }
    }
}
