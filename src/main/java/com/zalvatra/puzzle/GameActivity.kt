/*
 * Runs one picture's screen. On entry a thumbnail zooms from the spot given in the intent extras
 * to full screen, then the picture's video plays through VideoFragment. A puzzle of rotatable
 * tiles cut from the full-size bitmap can then be shown, and on back the thumbnail shrinks to a
 * computed grid spot before the activity finishes. The methods share the current name, the
 * thumbnail geometry fields and the resting Y of the button and control holders, and they are
 * guarded by the rotating and puzzleCompleted flags. onCreate binds views and reads the name.
 * onPostCreate builds the puzzle and starts the enter animation on first draw, and VideoFragment
 * reports back through onTrack and onVideoEnded.
 */
package com.zalvatra.puzzle

import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.Pair
import android.view.Display
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import com.QuaviTra.animatedbutton.AnimatedButton
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.puzzle.puzzle.Puzzle
import com.zalvatra.puzzle.puzzle.PuzzleAdapter
import com.zalvatra.puzzle.sound.SoundManager
import com.zalvatra.puzzle.ui.VideoFragment
import com.zalvatra.puzzle.utils.Parameters
import com.zalvatra.puzzle.utils.ScreenPuzzleUtils
import com.zalvatra.puzzle.utils.StoragePuzzleUtils
import com.zalvatra.puzzle.utils.VideoType
import java.util.Arrays

class GameActivity : BaseFullScreenActivity() {

    companion object {

        /**
         * One duration is shared by the enter and exit zooms, the button and control slides, and
         * the swipe to the next name.
         */
        private const val ANIMATION_DURATION = 500L
        /**
         * Length of one quarter-turn of a tile; further taps are ignored until it ends.
         */
        private const val ROTATE_DURATION = 300L
    }

    private var mVideoFragment: VideoFragment? = null
    private lateinit var mThumbnailImageView: ImageView
    private lateinit var ctrlHolder: View
    private var startHolder: View? = null
    /**
     * Resting Y of the control holder, recorded in runEnterAnimation before the holder is pushed
     * below; showCtrls and hideCtrls both move relative to it.
     */
    private var ctrlsY: Float = 0f
    private lateinit var btnsHolder: View
    /**
     * Resting Y of the button holder, recorded the same way and restored by showBtns.
     */
    private var btnsY: Float = 0f
    /**
     * Index in names of the picture the screen opened with; at exit it is passed with the current
     * index so the thumbnail returns to the matching grid spot.
     */
    private var baseItemId: Int = 0
    private lateinit var name: String
    private lateinit var names: List<String>
    private lateinit var puzzleGrid: GridView
    private var puzzle: Puzzle? = null
    private var adapter: PuzzleAdapter? = null
    private lateinit var soundManager: SoundManager
    /**
     * Set while a tile turns, so the adapter's rotation state and the view's rotation advance one
     * step at a time.
     */
    private var rotating: Boolean = false
    /**
     * Set once the adapter reports the puzzle solved; it stops the puzzle from being offered again
     * until the next name clears it.
     */
    private var puzzleCompleted = false
    var mThumbWidth = 1
    var mScreenWidth = 1
    private var mScreenHeight: Int = 0
    var mWidthScale: Float = 0.toFloat()
    var mHeightScale: Float = 0.toFloat()
    var mThumbLeft: Int = 0
    var mLeftDelta: Int = 0
    var mTopDelta: Int = 0
    /**
     * Vertical offset applied to the incoming thumbnail top, computed in handleAnimationArguments.
     */
    private var mDeltaY: Float = 0.toFloat()
    var mThumbTop: Int = 0
    var mThumbHeight: Int = 0
    private var mThumbPadding: Int = 0
    private val handler = Handler()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        // Resource order fixes the sequence that playNextName walks through, wrapping at the end.
        names = Arrays.asList(*resources.getStringArray(R.array.names))
        soundManager = SoundManager(this)

        // The non-null cast requires the layout to contain this fragment; without it, creation
        // fails here.
        mVideoFragment = supportFragmentManager.findFragmentById(R.id.fragment_video_player) as VideoFragment
        mVideoFragment?.setBackgroundColor(android.R.color.transparent)
        // The video surface stays hidden until the enter zoom ends, so only the thumbnail is seen
        // while it grows.
        mVideoFragment?.videoView?.videoSurfaceView?.visibility = View.GONE
        mVideoFragment?.videoView?.visibility = View.GONE

        findViewById<AnimatedButton>(R.id.activity_game_btn_home).setOnClickListener { onBackPressed() }
        findViewById<AnimatedButton>(R.id.activity_game_btn_next).apply {
            setOnClickListener { hideBtnsNextName() }
            btnsHolder = this@GameActivity.findViewById(R.id.rl_btns_holder)
            // Non-premium users get no next button, but btnsHolder is still bound because every
            // other button path animates it.
            if (!UserPreferences.isPremiumEnabled(this@GameActivity)) {
                visibility = View.GONE
            }
        }
        findViewById<AnimatedButton>(R.id.activity_game_btn_voice).setOnClickListener { action(VideoType.VOICE) }
        findViewById<AnimatedButton>(R.id.activity_game_btn_feed).setOnClickListener { action(VideoType.FOOD) }
        findViewById<AnimatedButton>(R.id.activity_game_btn_play).setOnClickListener { action(VideoType.ACTION) }
        ctrlHolder = findViewById(R.id.rl_ctrls_holder)
        mThumbnailImageView = findViewById(R.id.video_player_thumbnail)
        puzzleGrid = findViewById(R.id.puzzleHolder)
        val extras = intent.extras
        // Extras must be present, and the name falls back to the given literal when the key is
        // absent.
        name = extras!!.getString(Parameters.KEY_INT_IMAGE_NAME, "cat")
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The puzzle is built before the index lookup and the enter animation, and it needs the
        // name read in onCreate.
        preparePuzzle()
        baseItemId = names.indexOf(name)

        handleAnimationArguments(intent.extras, savedInstanceState)

        findViewById<AnimatedButton>(R.id.activity_game_btn_play).setOnClickListener { action(VideoType.ACTION) }
    }

    override fun onPause() {
        super.onPause()
        soundManager.stop()
    }

    private fun preparePuzzle() {
        // Without a stored bitmap the method returns early, leaving puzzle and adapter as they
        // were, so on a first call no grid listener is set.
        val bitmap =
            StoragePuzzleUtils.getFullSizeBitmap(name, applicationContext) ?: return
        puzzle = ScreenPuzzleUtils.splitToTiles(windowManager.defaultDisplay, bitmap)
        // The grid stays invisible until showPuzzle reveals it.
        puzzleGrid.visibility = View.INVISIBLE
        // For later names the existing adapter gets the new puzzle, and grid position and size
        // keep the values from the first puzzle.
        if (adapter != null) {
            adapter!!.setPuzzle(puzzle)
            adapter!!.notifyDataSetChanged()
        } else {
            adapter = PuzzleAdapter(this, puzzle)
            puzzleGrid.x = puzzle!!.startX.toFloat()
            puzzleGrid.y = puzzle!!.startY.toFloat()
            puzzleGrid.columnWidth = puzzle!!.sideSize
            puzzleGrid.stretchMode = GridView.NO_STRETCH
            puzzleGrid.layoutParams =
                FrameLayout.LayoutParams(puzzle!!.sideSize * 2, puzzle!!.sideSize * 3)
            puzzleGrid.adapter = adapter
            startHolder = findViewById(R.id.start_holder_puzzle)
            puzzleGrid.setOnItemClickListener { parent, view, position, id ->
                if (rotating) {
                    return@setOnItemClickListener
                }
                rotating = true
                soundManager.rotate()
                val curr = adapter!!.rotate(position)
                view.animate().rotationBy(90f).setDuration(ROTATE_DURATION)
                    .setInterpolator(DecelerateInterpolator()).withEndAction {
                        // A return value of 0 from adapter.rotate triggers the done sound once the
                        // turn finishes.
                        if (curr == 0) {
                            soundManager.done()
                        }
                        rotating = false
                        // After every turn the whole board is checked; a solved board hides the
                        // grid, plays the start action, marks completion and plays the intro for
                        // this name.
                        if (null != adapter && adapter!!.isCorrect) {
                            puzzleGrid.visibility = View.GONE
                            mVideoFragment?.playStartAction(this@GameActivity)
                            puzzleCompleted = true
                            soundManager.intro(name)
                        }
                    }
            }
        }
    }

    private fun showPuzzle() {
        puzzleGrid.visibility = View.VISIBLE
        startHolder?.visibility = View.GONE
        // Children 0 to 5 are the six tiles of the 2×3 grid, each animated in by index.
        for (i in 0..5) {
            adapter?.animate(puzzleGrid.getChildAt(i), i)
        }
        soundManager.puzzleStart()
        // The player is released while the puzzle is on screen.
        mVideoFragment?.releasePlayer()
    }

    private fun action(action: VideoType) {
        // The controls slide away here; onTrack brings them back when the track reports VOICE,
        // ACTION or FOOD first.
        hideCtrls()
        mVideoFragment?.playAction(action, this)
    }

    private fun hideBtnsNextName() {
        hideCtrls()
        // The button bar slides above the top edge, and only then does the name change.
        btnsHolder.animate().y(-btnsHolder.height.toFloat())
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(AccelerateInterpolator()).withEndAction { playNextName() }
    }

    private fun playNextName() {
        soundManager.open()
        startHolder!!.visibility = View.VISIBLE
        puzzleGrid.visibility = View.INVISIBLE
        // The thumbnail takes the current picture, so it can slide out as the old image.
        mThumbnailImageView.setImageDrawable(
            Drawable.createFromPath(
                StoragePuzzleUtils.getBitmapPath(
                    this,
                    name
                )
            )
        )

        // The next name wraps around: with 5 names and the current one at index 4, index becomes
        // 5, equals the size, and resets to 0. A name not in the list gives indexOf -1, so index
        // 0.
        var index = names.indexOf(name) + 1
        if (index == names.size) {
            index = 0
        }
        name = names[index]
        // Completion is cleared and a fresh puzzle is built for the new name.
        puzzleCompleted = false
        puzzle = null
        preparePuzzle()


        // The fragment's image view shows the new picture one screen width to the right, ready to
        // slide in while the thumbnail slides out to the left.
        mVideoFragment!!.imageView!!.visibility = View.VISIBLE
        mVideoFragment!!.imageView!!
            .setImageDrawable(
                Drawable.createFromPath(
                    StoragePuzzleUtils.getBitmapPath(
                        this,
                        name
                    )
                )
            )
        val originX = mVideoFragment!!.imageView!!.x
        mVideoFragment!!.imageView!!.x = originX + mScreenWidth

        mThumbnailImageView.visibility = View.VISIBLE
        mThumbnailImageView.animate().setDuration(ANIMATION_DURATION)
            .x((-1 * mScreenWidth).toFloat())
            .setInterpolator(DecelerateInterpolator()).withEndAction {
                mVideoFragment!!.imageView!!.x = originX
                mVideoFragment!!.playVideo(
                    baseContext,
                    name,
                    false,
                    window.windowManager.defaultDisplay
                )
                mThumbnailImageView.visibility = View.GONE
                mThumbnailImageView.x = 0f
                mThumbnailImageView.setImageDrawable(
                    Drawable.createFromPath(
                        StoragePuzzleUtils.getBitmapPath(
                            baseContext,
                            name
                        )
                    )
                )
                showBtns()
                initPlayerVideo(window.windowManager.defaultDisplay)
            }

    // This slide runs at the same time as the thumbnail's, moving the new picture from the right
    // edge back to originX.
    mVideoFragment!!.imageView!!.animate()
    .setDuration(ANIMATION_DURATION)
    .x(originX)
    .setInterpolator(DecelerateInterpolator())

    }

    private fun handleAnimationArguments(extras: Bundle?, savedInstanceState: Bundle?) {
        if (mThumbnailImageView != null) {
            mThumbnailImageView.setImageBitmap(
                BitmapFactory.decodeFile(
                    StoragePuzzleUtils.getBitmapPath(
                        this,
                        name
                    )
                )
            )
            mThumbnailImageView.visibility = View.VISIBLE
            // Missing keys read as 0 through getInt, so the geometry depends on the caller filling
            // every key.
            mThumbWidth = extras!!.getInt(Parameters.KEY_INT_WIDTH)
            mThumbPadding = extras.getInt(Parameters.KEY_INT_PADDING)
            mThumbHeight = extras.getInt(Parameters.KEY_INT_HEIGHT)
            mThumbLeft = extras.getInt(Parameters.KEY_INT_LEFT)
            setScreenSize()
            // This is a quarter of the screen height left over after fitting the picture to the
            // full width. For example, on a 1080×1920 screen a square image fills 1080, so
            // (1920−1080)/4 = 210 is subtracted from the incoming top.
            mDeltaY =
                    (mScreenHeight.toFloat() - (mScreenWidth * mThumbnailImageView.drawable.intrinsicHeight.toDouble() / mThumbnailImageView.drawable.intrinsicWidth.toDouble()).toFloat()) / 4
            mThumbTop = (extras.getInt(Parameters.KEY_INT_TOP) - mDeltaY).toInt()
            // The enter zoom runs only on a fresh start, not when state is restored.
            if (savedInstanceState == null) {
                mThumbnailImageView.viewTreeObserver.addOnPreDrawListener(object :
                    ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The listener removes itself so the setup runs once, on the first draw
                        // after layout, when the on-screen position is known.
                        mThumbnailImageView.viewTreeObserver.removeOnPreDrawListener(this)
                        val screenLocation = IntArray(2)
                        mThumbnailImageView.getLocationOnScreen(screenLocation)
                        // The deltas move the full-size view's top-left corner onto the
                        // thumbnail's spot.
                        mLeftDelta = mThumbLeft - screenLocation[0]
                        mTopDelta = mThumbTop - screenLocation[1]
                        mWidthScale = mThumbWidth.toFloat() / mScreenWidth
                        // This reduces to mThumbWidth / mScreenWidth, the same value as
                        // mWidthScale. A 270 px thumb on a 1080 px screen gives 0.25 on both axes,
                        // so the picture keeps its aspect ratio while it grows.
                        mHeightScale =
                            mThumbHeight / (mThumbHeight.toFloat() * mScreenWidth / mThumbWidth)
                        runEnterAnimation()
                        return true
                    }
                })
            }
        }
    }

    internal fun runEnterAnimation() {
        soundManager.open()
        // Resting positions are recorded before the holders are moved off screen, with buttons
        // above the top and controls below their spot.
        btnsY = btnsHolder.y
        btnsHolder.y = -btnsHolder.height.toFloat()
        ctrlsY = ctrlHolder.y
        ctrlHolder.y = ctrlsY + ctrlHolder.height

        // A top-left pivot lets scale and translation together place the view exactly over the
        // thumbnail, and animating both back to identity grows it to full screen.
        mThumbnailImageView.pivotX = 0f
        mThumbnailImageView.pivotY = 0f
        mThumbnailImageView.scaleX = mWidthScale
        mThumbnailImageView.scaleY = mHeightScale
        mThumbnailImageView.translationX = mLeftDelta.toFloat()
        mThumbnailImageView.translationY = mTopDelta.toFloat()

        mThumbnailImageView.animate().setDuration(ANIMATION_DURATION)
            .scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
            .setInterpolator(DecelerateInterpolator()).withEndAction {
                // After the zoom, the video surface appears, playback starts, the thumbnail hides
                // and the buttons slide in.
                mVideoFragment!!.videoView!!.videoSurfaceView.visibility = View.VISIBLE
                mVideoFragment!!.videoView!!.visibility = View.VISIBLE
                initPlayerVideo(window.windowManager.defaultDisplay)
                mThumbnailImageView.visibility = View.GONE
                showBtns()

                startHolder!!.visibility = View.VISIBLE
                startHolder!!.setOnClickListener {
                    // A tap opens the puzzle only while it is unsolved, enabled in preferences and
                    // not already showing.
                    if (!puzzleCompleted && UserPreferences.isPuzzleEnabled(baseContext) && puzzleGrid.visibility != View.VISIBLE) {
                        handler.removeMessages(0)
                        showPuzzle()
                        startHolder!!.visibility = View.GONE
                    }
                }
            }
    }

    private fun initPlayerVideo(display: Display) {
        // The boolean given to playVideo follows the puzzle setting, the only difference between
        // the two branches.
        if (UserPreferences.isPuzzleEnabled(baseContext)) {
            mVideoFragment!!.playVideo(this, name, true, display)
        } else {
            mVideoFragment!!.playVideo(this, name, false, display)
        }
    }

    override fun onBackPressed() {
        // The superclass is not called, so the activity finishes only at the end of the exit
        // animation.
        hideBtnsRunExitAnimation()
    }

    private fun hideBtnsRunExitAnimation() {
        hideCtrls()
        puzzleGrid.visibility = View.GONE
        btnsHolder.animate().y(-btnsHolder.height.toFloat())
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(DecelerateInterpolator()).withEndAction { runExitAnimation() }
    }

    private fun runExitAnimation() {
        soundManager.stop()
        val screenLocation = IntArray(2)
        mThumbnailImageView.getLocationOnScreen(screenLocation)
        // The thumbnail's target is computed from the starting index, the original thumb geometry
        // and the current index, so after a swipe it lands on the new picture's spot.
        val point = ScreenPuzzleUtils.getPosForItem(
            baseItemId,
            mThumbLeft,
            mThumbTop,
            mThumbWidth,
            mThumbHeight,
            mThumbPadding,
            names.indexOf(name)
        )
        mThumbLeft = point.x.toInt()
        mThumbTop = point.y.toInt()
        mLeftDelta = mThumbLeft - screenLocation[0]
        mTopDelta = mThumbTop - screenLocation[1]

        // The player is released and the fragment image hidden, while the full-size thumbnail
        // fades in over them.
        mVideoFragment!!.releasePlayer()
        mVideoFragment!!.imageView!!.visibility = View.INVISIBLE
        mThumbnailImageView.visibility = View.VISIBLE
        mThumbnailImageView.alpha = 0f
        mThumbnailImageView.pivotX = 0f
        mThumbnailImageView.pivotY = 0f
        mThumbnailImageView.scaleX = 1f
        mThumbnailImageView.scaleY = 1f
        mThumbnailImageView.translationX = 0f
        mThumbnailImageView.translationY = 0f

        mThumbnailImageView.animate().setDuration(ANIMATION_DURATION).alpha(1f)
            .setInterpolator(DecelerateInterpolator()).withEndAction {
                mThumbnailImageView.alpha = 1f
                mVideoFragment!!.videoView!!.videoSurfaceView.visibility = View.GONE
                // After the fade, the thumbnail shrinks with the scales worked out during entry
                // and lands on the computed spot, then finish is called.
                mThumbnailImageView.animate().setDuration(ANIMATION_DURATION)
                    .scaleX(mWidthScale)
                    .scaleY(mHeightScale).translationX(mLeftDelta.toFloat())
                    .translationY(mTopDelta.toFloat())
                    .setInterpolator(DecelerateInterpolator()).withEndAction {
                        mThumbnailImageView.visibility = View.GONE
                        finish()
                    }
            }
    }

    private fun showBtns() {
        btnsHolder.animate()
            .y(btnsY)
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(DecelerateInterpolator())
    }

    private fun showCtrls() {
        ctrlHolder.animate()
            .y(ctrlsY)
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(DecelerateInterpolator())
    }

    private fun hideCtrls() {
        ctrlHolder.animate()
            .y(ctrlsY + ctrlHolder.height)
            .setDuration(ANIMATION_DURATION)
            .setInterpolator(AccelerateInterpolator())
    }

    private fun setScreenSize() {
        val point = Point()
        // getRealSize includes the area of the system bars, matching the full-screen layout.
        windowManager.defaultDisplay.getRealSize(point)
        mScreenHeight = point.y
        mScreenWidth = point.x
    }

    fun onTrack(pair: Pair<VideoType, VideoType>) {
        // A first type of VOICE, ACTION or FOOD brings back the controls hidden by action(). A
        // first type of EFFECT plays its sound only when the puzzle is disabled.
        if (pair.first != null) {
            if (pair.first == VideoType.VOICE  || pair.first == VideoType.ACTION || pair.first == VideoType.FOOD) {
                showCtrls()
            } else if (pair.first == VideoType.EFFECT && !UserPreferences.isPuzzleEnabled(this)) {
                soundManager.videoSound(name, VideoType.EFFECT)
            }
        }
        // The second type plays its sound unless it is IDLE, IDLE_BLINK or EFFECT.
        if (pair.second != VideoType.IDLE && pair.second != VideoType.IDLE_BLINK && pair.second != VideoType.EFFECT) {
            soundManager.videoSound(name,
                pair.second
            )
        }
    }

    fun onVideoEnded() {
        // At the end of a video the puzzle is shown unless it was already solved.
        if (!puzzleCompleted) {
            showPuzzle()
        }
    }
}
