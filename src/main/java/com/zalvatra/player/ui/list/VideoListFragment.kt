/*
 * Shows a horizontally scrolling list of video cards that switches between a one-row snapping
 * layout and a two-row zoom grid, and serves as the view for a presenter that loads the list and
 * per-file download states. onCreateView sizes the cards from landscape screen dimensions, then
 * builds the adapter, layout manager, both decorations and the snap helper. onStart and onStop
 * forward to the presenter, whose callbacks swap data or update states in the adapter. Card clicks
 * check the subscription, then start a download, open the player with the downloaded playlist, or
 * ask to confirm a deletion. Delete mode is entered through a dialog after a long click, and a
 * countdown that list touches restart turns it off.
 */
package com.zalvatra.player.ui.list

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.util.Pair
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.file.StateHolder
import com.zalvatra.common.ui.dialogs.ConfirmActionDialog
import com.zalvatra.common.ui.dialogs.ConfirmDeleteActionDialog
import com.zalvatra.common.ui.dialogs.DialogManager
import com.zalvatra.common.utils.ScreenUtils
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.DataManager
import com.zalvatra.player.R
import com.zalvatra.player.philip.GameManager
import com.zalvatra.player.philip.ScrollItems
import com.zalvatra.player.service.CrashlyticsLog
import com.zalvatra.player.ui.Parameters
import com.zalvatra.player.ui.PlayerActivity
import com.zalvatra.player.ui.VideoPlayerActivity
import com.zalvatra.player.ui.list.core.VideoListPresenter
import com.zalvatra.player.ui.list.core.VideoListView
import com.zalvatra.player.ui.list.core.model.VideoItem
import com.zalvatra.player.ui.view.GridCenterZoomLayoutManager
import com.zalvatra.player.ui.view.GridSpacingDecoration
import com.zalvatra.player.ui.view.SpacingItemDecorator
import com.zalvatra.player.ui.view.ZoomLinearSnapHelper
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Random

class VideoListFragment : Fragment(), VideoListView, VideoListAdapter.OnItemClickListener {
    /**
     * Screen size in pixels; after onCreateView the width always holds the longer side.
     */
    private var mScreenWidth: Int = 0
    private var mScreenHeight: Int = 0

    private lateinit var mRecyclerView: RecyclerView
    private var mGridDecorator: RecyclerView.ItemDecoration?=null
    private var mSpacingDecorator: SpacingItemDecorator?=null
    private lateinit var mAdapter: VideoListAdapter
    private lateinit var mPresenter: VideoListPresenter

    private lateinit var mLayoutManager: GridCenterZoomLayoutManager
    /**
     * Width of three cards, (mScreenHeight - 2 * SPACING) * 3, handed to ScrollItems as its big
     * width in setScrollItems.
     */
    private var threeItemsWidth = 0
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Blocks a second play while the player is launching; set after startActivity and cleared in
     * onStart and onResume.
     */
    private var playing = false

    /**
     * Interval equals total time and onTick is empty, so only onFinish matters: it ends delete
     * mode once the full delay passes without a restart.
     */
    private val mCancelDeleteModeTimer: CountDownTimer = object : CountDownTimer((DELAY_MILLIS_CANCEL_DELETE_MODE.toLong()), (DELAY_MILLIS_CANCEL_DELETE_MODE.toLong())){
        override fun onFinish() {
            turnOffDeleteMode()
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    private fun turnOffDeleteMode() {
        // Hides both confirmation dialogs so none can act after delete mode ends, then nudges the
        // list by one pixel, as this class does after every mode change.
        activity?.runOnUiThread {
            DialogManager.hideConfirmDeleteDialog(fragmentManager)
            DialogManager.hideConfirmDialog(fragmentManager)
            mAdapter.isDeleteMode = false
            mRecyclerView.smoothScrollBy(1, 0)
        }
    }

    private var mSnapHelper: ZoomLinearSnapHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setScreenSize()
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_video_list, container, false)
        mRecyclerView = view.findViewById(R.id.video_list_recycler_view)
        mRecyclerView.setHasFixedSize(true)

        // Swap so height is the shorter side, making card sizes the same in either orientation.
        if (mScreenHeight > mScreenWidth) {
            val tempHeight = mScreenHeight
            mScreenHeight = mScreenWidth
            mScreenWidth = tempHeight
        }

        // Card sizes are calculated here!
        val SPACING = ((mScreenHeight - resources.getDimensionPixelSize(R.dimen.toolbar_button_width)) * 0.05f).toInt()
        val CARD_WIDTH = if (ScreenUtils.isTablet(context!!)) ((mScreenWidth + 2 * SPACING) / 5.5f).toInt() else (mScreenWidth + 2 * SPACING) / 4

        context?.let {
            mAdapter = VideoListAdapter(it, this, mScreenHeight, SPACING)
            threeItemsWidth = (mScreenHeight - (2 * SPACING)) * 3
            mRecyclerView.adapter = mAdapter
            // Created with two spans, but setSpanCount(1) below switches to one row before first
            // display.
            mLayoutManager = GridCenterZoomLayoutManager(it, 2, RecyclerView.HORIZONTAL, false)
            mRecyclerView.layoutManager = mLayoutManager

            // With change animations off, items refreshed by state updates redraw in place instead
            // of cross-fading.
            val animator = mRecyclerView.itemAnimator as SimpleItemAnimator
            animator.supportsChangeAnimations = false
            mRecyclerView.itemAnimator = animator
            // In delete mode, any touch event other than lifting stops the countdown and lifting
            // restarts it in full. Returning false leaves scrolling and clicks to the
            // RecyclerView.
            mRecyclerView.setOnTouchListener { v, event ->
                if (mAdapter.isDeleteMode) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        restartCancelDeleteModeTimer()
                    } else {
                        cancelDeleteModeTimer()
                    }
                }
                false
            }

            // Both decorations are built once here and setSpanCount attaches one at a time. The
            // grid gets CARD_WIDTH / 16, e.g. 504 / 16 = 31.
            mSpacingDecorator = SpacingItemDecorator(CARD_WIDTH, SPACING)
            mGridDecorator = GridSpacingDecoration(CARD_WIDTH / 16, SPACING)

            // Attached disabled; setSpanCount enables snapping only in one-row mode.
            mSnapHelper = ZoomLinearSnapHelper()
            mSnapHelper!!.attachToRecyclerView(mRecyclerView)
            mSnapHelper!!.setIsDisabled(true)

            mPresenter = VideoListPresenterImpl(it, this)
            // Needs the adapter, decorations, snap helper and layout manager created above, so it
            // must come after them.
            setSpanCount(1)

            firebaseAnalytics = FirebaseAnalytics.getInstance(activity as Context)
            firebaseAnalytics!!.setUserId(UserPreferences.getKeyUUID(context!!))

            playing = false

        }
        return view
    }

    override fun onStart() {
        super.onStart()
        mPresenter.onStart()
        playing = false
    }

    override fun onStop() {
        mPresenter.onStop()
        super.onStop()
    }

    /**
     * The pair holds items by position and a map from names to integers; the adapter takes both as
     * is.
     */
    override fun onListLoaded(list: Pair<SparseArray<VideoItem>, Map<String, Int>>) {
        mAdapter.swapData(list, context)
    }

    override fun onErrorListLoading(message: String) {
    }

    override fun onStartListLoading() {

    }

    override fun onStopListLoading() {

    }

    override fun onNoInternetConnection() {
        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
    }

    /**
     * Forwards a per-file state change so the adapter can update that item.
     */
    override fun onStateChange(fileName: String, transferObserver: StateHolder) {
        mAdapter.updateState(fileName, transferObserver)
    }

    override fun onClickDownload(fileId: String) {
        // Non-subscribers get only the subscription view; nothing is downloaded.
        if (!UserPreferences.isSubscribed(activity!!)) {
            (activity!! as PlayerActivity).showSubscriptionView(true)
            return
        }
        CrashlyticsLog.getInstance().log("Click download")
        // If external storage is needed but read permission is missing, this call only requests
        // permission and starts no download.
        if (shouldStoreExternal()) {
            CrashlyticsLog.getInstance().log("shouldStoreExternal = true")
            ActivityCompat.requestPermissions(activity!!, arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE),
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
        } else {
            mPresenter.actionDownload(fileId)
            updateAnalytics(R.string.download_item, fileId)
        }
        mRecyclerView.scrollBy(1, 0);
    }

    /**
     * True only when the read permission is not granted and StorageUtils wants external storage.
     */
    private fun shouldStoreExternal(): Boolean {
        return (ContextCompat.checkSelfPermission(activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ) && StorageUtils.shouldStoreExternal(context!!)
    }


    override fun onClickPlay(view: View, fileId: Int) {
        // For non-subscribers, file 1 goes through a subscription view that also receives the card
        // and id; other files show the plain subscription view.
        if (!UserPreferences.isSubscribed(activity!!)) {
            if (fileId == 1) {
                (activity!! as PlayerActivity).showSubscriptionViewAndPlay(view, fileId)
            } else {
                (activity!! as PlayerActivity).showSubscriptionView(true)
            }
        } else {
            play(view, fileId)
        }
    }

    /**
     * Looks up the index of fileId in the downloaded list. If it is absent, position stays fileId;
     * with duplicates, the last match wins. Example: downloaded [3, 1, 5] with fileId 5 gives
     * position 2.
     */
    fun play(view: View, fileId: Int) {
        CrashlyticsLog.getInstance().log("Click play fileId")
        val downloadedVideos = mPresenter.getDownloadedVideos()
        // && binds tighter than ||, so file 1 passes regardless of the list size or the playing
        // flag.
        if (fileId == 1 || downloadedVideos != null && downloadedVideos.size != 0 && !playing) {
            val size = downloadedVideos!!.size
            var position = fileId
            for (i in 0 until size) {
                if (downloadedVideos[i] == fileId) {
                    position = i
                }
            }
            val intent = VideoPlayerActivity.getIntentPlayList(activity as Context, downloadedVideos)
            intent.putExtra(Parameters.KEY_INT_IMAGE_URL, fileId)
            intent.putExtra(Parameters.KEY_INT_POSITION_IN_THE_LIST, position)
            // Passes the card's on-screen bounds to the player along with the playlist.
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            intent.putExtra(Parameters.KEY_INT_TOP, location[1])
            intent.putExtra(Parameters.KEY_INT_LEFT, location[0])
            intent.putExtra(Parameters.KEY_INT_HEIGHT, view.height)
            intent.putExtra(Parameters.KEY_INT_WIDTH, view.width)
            updateAnalytics(R.string.play_item, fileId.toString())
            startActivity(intent)
            // Zero animations replace the default window transition.
            activity!!.overridePendingTransition(0, 0)
            playing = true
        } else {
            CrashlyticsLog.getInstance().log("Can't start the list. No downloaded videos.")
        }
    }

    override fun onClickDelete(v: View, fileId: Int) {
        // Restarting the countdown keeps delete mode alive while the dialog is open.
        restartCancelDeleteModeTimer()
        activity?.runOnUiThread {
            DialogManager.showConfirmDeleteDialog(fragmentManager, object : ConfirmDeleteActionDialog.OnActionClickListener {
                override fun onPrimaryButtonClick() {
                    context?.let {
                        // Video names are looked up with fileId - 1, so ids here start at 1. Both
                        // the final and the temporary mp4 are removed, then states are reloaded so
                        // the adapter reflects the deletion.
                        StorageUtils.deleteMP4File(it, GameManager.getInstance(context!!).getVideoFileName(fileId - 1))
                        StorageUtils.deleteTmpMP4File(it, GameManager.getInstance(context!!).getVideoFileName(fileId - 1))
                        mPresenter?.actionLoadStates()
                    }
                }

                override fun onSecondaryButtonClick() {
                    // nothing to do
                }
            })
        }
    }

    override fun onLongClick(state: Int, turnOnDeleteMode: Boolean) {
        // A long click on an item in STATE_DELETE with turnOnDeleteMode false leaves delete mode
        // at once and stops the countdown.
        if (state == StateHolder.STATE_DELETE && !turnOnDeleteMode) {
            mAdapter.isDeleteMode = false
            cancelDeleteModeTimer()
            mRecyclerView.smoothScrollBy(1, 0)
        } else {
            // Asks for confirmation only when not already in delete mode and the activity is still
            // alive. Confirming turns delete mode on and starts the countdown.
            if (!mAdapter.isDeleteMode && turnOnDeleteMode && !activity!!.isFinishing && !activity!!.isDestroyed) {
                activity!!.runOnUiThread {
                    DialogManager.showConfirmDialog(fragmentManager, object : ConfirmActionDialog.OnActionClickListener {
                        override fun onPrimaryButtonClick() {
                            mAdapter.isDeleteMode = true
                            restartCancelDeleteModeTimer()
                            mRecyclerView.smoothScrollBy(1, 0)
                        }

                        override fun onSecondaryButtonClick() {
                            // nothing to do
                        }

                    }, Random().nextBoolean())
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity!! as BaseFullScreenActivity).requestImmersiveMode()
        // Clearing playing here lets a new play start after returning from the player.
        mRecyclerView.smoothScrollBy(1, 0);
        playing = false
    }

    override fun onPause() {
        // Stops the countdown without leaving delete mode; the next touch-up or delete click
        // restarts it.
        cancelDeleteModeTimer()
        super.onPause()
    }

    /**
     * Public entry point for switching between one row and the grid with a fade.
     */
    fun setSpan(layoutSpanCount: Int) {
        animateRecyclerLayoutChange(layoutSpanCount)
    }

    /**
     * Fades out for HIDE_SHOW_DURATION, swaps the span count while the list is invisible, then
     * fades back in. At the end, alpha is set to 1 and a relayout is requested.
     */
    private fun animateRecyclerLayoutChange(layoutSpanCount: Int) {
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.interpolator = DecelerateInterpolator()
        fadeOut.duration = HIDE_SHOW_DURATION.toLong()
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                setSpanCount(layoutSpanCount)
                val fadeIn = AlphaAnimation(0f, 1f)
                fadeIn.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        mRecyclerView.alpha = 1f
                        mRecyclerView.requestLayout()
                    }
                })
                fadeIn.interpolator = AccelerateInterpolator()
                fadeIn.duration = HIDE_SHOW_DURATION.toLong()
                mRecyclerView.startAnimation(fadeIn)
            }
        })
        mRecyclerView.startAnimation(fadeOut)
    }

    /**
     * Span 2 turns on the adapter's zoom mode. Each branch removes both decorations before adding
     * one, so repeated calls never stack duplicates.
     */
    private fun setSpanCount(layoutSpanCount: Int) {
        mAdapter.setZoomMode(layoutSpanCount == 2)
        if (layoutSpanCount == 1) {
            mSnapHelper!!.setIsDisabled(false)
            mRecyclerView.removeItemDecoration(mGridDecorator!!)
            mRecyclerView.removeItemDecoration(mSpacingDecorator!!)
            mRecyclerView.addItemDecoration(mSpacingDecorator!!)
        } else {
            mSnapHelper!!.setIsDisabled(true)
            mRecyclerView.removeItemDecoration(mSpacingDecorator!!)
            mRecyclerView.removeItemDecoration(mGridDecorator!!)
            mRecyclerView.addItemDecoration(mGridDecorator!!)
        }
        mLayoutManager.setSpanCount(layoutSpanCount)
        mLayoutManager.requestLayout()
        mRecyclerView.smoothScrollBy(1, 0)
    }

    /**
     * Reads the current display metrics, so it needs an attached activity.
     */
    private fun setScreenSize() {
        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        mScreenHeight = metrics.heightPixels
        mScreenWidth = metrics.widthPixels
    }

    private fun cancelDeleteModeTimer() {
        mCancelDeleteModeTimer.cancel()
    }

    /**
     * Cancelling first makes the countdown always run its full delay from this call.
     */
    internal fun restartCancelDeleteModeTimer() {
        mCancelDeleteModeTimer.cancel()
        mCancelDeleteModeTimer.start()
    }

    /**
     * eventId fills both the item id and the item name; the event name comes from the given string
     * resource.
     */
    fun updateAnalytics(analyticEvent: Int, eventId: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventId)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "string")
        firebaseAnalytics!!.logEvent(getString(analyticEvent), bundle)
    }

    /**
     * Gives the ScrollItems the three-card width, then passes it to the layout manager.
     */
    fun setScrollItems(scrollItems: ScrollItems) {
        scrollItems.setBigWidth(threeItemsWidth.toFloat())
        mLayoutManager.setScrollItems(scrollItems)
    }

    /**
     * Reloads the whole list from DataManager; it does nothing until onCreateView has created the
     * adapter.
     */
    fun onImageLoad(fileId: Int) {
        context?.let {
            if (::mAdapter.isInitialized) {
                mAdapter.swapData(DataManager.getInstance(it).getVideoList(), context!!)
            }
        }
    }

    companion object {

        private val TAG = "VideoListFragment"

        /**
         * Request code passed to requestPermissions in onClickDownload.
         */
        val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0
        /**
         * Idle time in milliseconds (10 s) before delete mode turns itself off.
         */
        val DELAY_MILLIS_CANCEL_DELETE_MODE = 10000
        /**
         * Duration of each fade, so a layout switch takes twice this value.
         */
        val HIDE_SHOW_DURATION = 300
    }
}
