/*
 * Hosts the video list fragment and its scroll-items strip, along with the zoom, info, playlist
 * and home buttons, a looping background tune and a subscription overlay. A play request passes
 * through showSubscriptionViewAndPlay, which either plays at once or parks the view and file id in
 * delayedVideo. A parked request is played when the overlay's escape button is pressed, or when a
 * launched activity returns, whichever comes first. startActivity is overridden to launch with
 * BILLING_REQUEST_CODE, which lets onActivityResult see those returns. EventBus handlers run on
 * the main thread and update the list, the strip or show a toast.
 */
package com.zalvatra.player.ui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Toast
import com.QuaviTra.animatedbutton.AnimatedButton
import com.QuaviTra.animatedbutton.CheckButton
import com.android.billingclient.api.ProductDetails
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.ui.SubscriptionLayout
import com.zalvatra.common.ui.dialogs.DialogManager
import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.player.R
import com.zalvatra.player.api.VideoServiceManager
import com.zalvatra.player.event.ImageLoadedEvent
import com.zalvatra.player.event.MovingEvent
import com.zalvatra.player.event.ShowErrorEvent
import com.zalvatra.player.event.UpdateItemsEvent
import com.zalvatra.player.philip.ScrollItems
import com.zalvatra.player.ui.list.VideoListFragment
import com.zalvatra.player.ui.view.playlist.DialogManagerPlaylist
import com.zalvatra.player.ui.view.playlist.PlayListDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PlayerActivity : BaseFullScreenActivity(), PlayListDialog.OnPlayButtonClickListener {

	private var mScreenHeight: Int = 0
	private var mScreenWidth: Int = 0
	private var mPlayListButton: AnimatedButton? = null
	private var mInfoButton: AnimatedButton? = null
	private var mZoomButton: CheckButton? = null
	private var mMediaPlayer: MediaPlayer? = null
	private var mVideoListFragment: VideoListFragment? = null
	private var scrollItems: ScrollItems? = null
	private var subscription: SubscriptionLayout? = null

	private val delayedVideo = DelayedStartVideo()

	/**
	 * Holds at most one pending play request; hasDelay looks only at view, so fileId is meaningful
	 * only while view is non-null, and clear resets both.
	 */
	private inner class DelayedStartVideo {
		internal var view: View? = null
		internal var fileId: Int = 0

		internal fun clear() {
			view = null
			fileId = -1
		}

		internal fun hasDelay(): Boolean {
			return view != null
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		VideoServiceManager.updateAndroidSecurityProvider(this)

		setContentView(R.layout.activity_player)

		mZoomButton = findViewById(R.id.activity_main_btn_zoom)
		scrollItems = findViewById(R.id.activity_main_scroll_items)
		mInfoButton = findViewById(R.id.activity_main_btn_info)
		mPlayListButton = findViewById(R.id.activity_main_btn_play_list)
		subscription = findViewById(R.id.subscription)

		val home: AnimatedButton = findViewById(R.id.activity_main_btn_home)
		home.setOnClickListener { onBackPressed() }

		// The as cast throws if the layout holds no VideoListFragment under this id, so the later
		// !! uses assume this succeeded.
		mVideoListFragment = supportFragmentManager.findFragmentById(R.id.video_list_fragment) as VideoListFragment
		mVideoListFragment!!.setScrollItems(scrollItems!!)
		mZoomButton!!.setChecked(false)
		// Checked sets the grid to two columns and hides the scroll strip; unchecked goes back to
		// one column.
		mZoomButton!!.setOnCheckedChangeListener { isChecked ->
			if (isChecked) {
				mVideoListFragment!!.setSpan(2)
				scrollItems!!.show(false)
			} else {
				mVideoListFragment!!.setSpan(1)
			}
		}
		mInfoButton!!.setOnClickListener { actionShowInfo() }
		mPlayListButton!!.setOnClickListener { actionOpenPlayList() }
	}

	/**
	 * Music is paused before the base class pauses and restarted in onResume, so it only plays
	 * while the activity is in front.
	 */
	override fun onPause() {
		pauseBackgroundMusic()
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		playBackgroundMusic()
	}

	override fun onStart() {
		super.onStart()
		// isAlive sits in the companion object, so it is shared by all instances and is true only
		// between onStart and onStop.
		isAlive = true
	}

	override fun onDestroy() {
		mMediaPlayer?.release()
		super.onDestroy()
	}

	override fun onStop() {
		super.onStop()
		isAlive = false
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMovingEvent(event: MovingEvent) {
		if(mVideoListFragment != null) {
			Log.d("MovingEventHandler", "${event.fileName} : ${event.isMoving}")
		}
	}


	// This method will be called when a ShowErrorEvent is posted
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onShowErrorEvent(event: ShowErrorEvent) {
		Toast.makeText(this, event.error, Toast.LENGTH_LONG).show()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onUpdateItemsEvent(event: UpdateItemsEvent) {
		scrollItems!!.reDraw()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onImageLoadedEvent(event: ImageLoadedEvent) {
		if (mVideoListFragment != null) {
			Log.d("onImageLoadedEvent", event.id.toString())
			mVideoListFragment?.onImageLoad(event.id)
		}
	}

	/**
	 * Opens CommonHolder.parallaxClass when it is set (through the overridden startActivity), then
	 * finishes either way.
	 */
	override fun onBackPressed() {
		val c: Class<*>? = CommonHolder.parallaxClass
		if (c != null) {
			val intent = Intent(this@PlayerActivity, c)
			startActivity(intent)
		}
		finish()
	}

	/**
	 * The player is created lazily on the first enabled resume and loops; later resumes reuse it,
	 * and if music is disabled an existing player stays paused.
	 */
	private fun playBackgroundMusic() {
		if (UserPreferences.isMusicEnabled(applicationContext)) {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(this, R.raw.bg)
				mMediaPlayer!!.isLooping = true
				mMediaPlayer!!.start()
			} else {
				mMediaPlayer!!.start()
			}
		}
	}

	private fun pauseBackgroundMusic() {
		mMediaPlayer?.pause()
	}

	private fun actionOpenPlayList() {
		if (!isFinishing) {
			runOnUiThread { DialogManagerPlaylist.showPlayListDialog(supportFragmentManager, this) }
		}
	}

	private fun actionShowInfo() {
		if (!isFinishing) {
			runOnUiThread { DialogManager.showInfoDialog(supportFragmentManager) }
		}
	}

	/**
	 * Height is a quarter of the screen and width is 0.565 of that, e.g. 1920 px tall gives height
	 * 480, width (0.565*480).toInt() = 271, top -480, left -271; an empty list launches nothing.
	 */
	override fun onClick(files: ArrayList<Int>) {
		if (files.size == 0) {
			return
		}
		Log.d("PlayerActivity onClick", files.toString())
		setScreenSize()
		val intent: Intent = VideoPlayerActivity.getIntentPlayList(this, files)
		val height = mScreenHeight / 4
		val width = (0.565f * height).toInt()
		intent.putExtra(Parameters.KEY_INT_HEIGHT, height)
		intent.putExtra(Parameters.KEY_INT_WIDTH, width)
		intent.putExtra(Parameters.KEY_INT_TOP, -height)
		intent.putExtra(Parameters.KEY_INT_LEFT, -width)
		startActivity(intent)
		// Zero animations suppress the default window transition.
		overridePendingTransition(0, 0)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// For the storage permission code a non-empty result just returns; no other request code
		// is handled.
		when (requestCode) {
			VideoListFragment.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE ->
				if (grantResults.isNotEmpty()) {
					return
				}
		}
	}

	private fun setScreenSize() {
		// Metrics are re-read on each call so the sizes match the display at launch time.
		val displayMetrics = DisplayMetrics()
		windowManager.defaultDisplay.getMetrics(displayMetrics)
		mScreenHeight = displayMetrics.heightPixels
		mScreenWidth = displayMetrics.widthPixels
	}

	/**
	 * Without subscription details a toast is shown and the video plays straight away. Otherwise
	 * the overlay is shown and the request is parked until the escape button or an activity return
	 * plays it. The escape listener is set again on each call.
	 */
	fun showSubscriptionViewAndPlay(view: View, fileId: Int) {
		if (!subsDetailsAvailable) {
			Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_LONG).show()
			mVideoListFragment!!.play(view, fileId) // play for free
			delayedVideo.clear()
		} else {
			subscription!!.visibility = View.VISIBLE
			delayedVideo.view = view
			delayedVideo.fileId = fileId
			subscription!!.findViewById<View>(R.id.btn_esc).setOnClickListener {
				subscription!!.visibility = View.GONE
				if (delayedVideo.hasDelay()) {
					mVideoListFragment!!.play(delayedVideo.view!!, delayedVideo.fileId)
					delayedVideo.clear()
				}
			}
		}
	}

	// Every launch goes through startActivityForResult so a delayed video can start on return
	override fun startActivity(intent: Intent) {
		// Every launch shares request code 333, so onActivityResult cannot tell which activity
		// returned.
		super.startActivityForResult(intent, BILLING_REQUEST_CODE)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// resultCode and data are not read; any return with this code plays the parked video, and
		// clear prevents the escape button from playing it a second time.
		if (requestCode == BILLING_REQUEST_CODE) {
			if (delayedVideo.hasDelay()) {
				mVideoListFragment!!.play(delayedVideo.view!!, delayedVideo.fileId)
				delayedVideo.clear()
			}
		}
	}

	fun showSubscriptionView(show: Boolean) {
		// Without details no overlay is shown; showing also calls adjustLayout, hiding only sets
		// GONE.
		if (!subsDetailsAvailable) {
			Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_LONG).show()
			return
		}
		if (show) {
			subscription!!.visibility = View.VISIBLE
			subscription!!.adjustLayout()
		} else {
			subscription!!.visibility = View.GONE
		}
	}

	override fun updateProductDetails(details: List<ProductDetails>) {
		super.updateProductDetails(details)
		// The overlay gets the details after the base class has handled them; the safe call skips
		// this if the overlay has not been found yet.
		subscription?.updateDetails(details)
	}

	override fun onPurchaseUpdate(subscribed: Boolean) {
	}

	companion object {
		private var isAlive = false
		private const val TAG = "PlayerActivity"

		/**
		 * Gives other classes read-only access to the shared started flag.
		 */
		fun isAlive(): Boolean {
			return isAlive
		}
		private const val BILLING_REQUEST_CODE = 333
	}
}
