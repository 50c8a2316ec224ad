/*
 * Runs the video list screen with home, info and puzzle-toggle buttons, and plays looping
 * background music. The music follows the videoEnded flag: onTrackChange clears it and pauses,
 * onVideoEnded sets it and resumes, and onResume restarts music only while the flag is set. A
 * BuyEvent, handled on the main thread, opens SubsActivity when subscription details exist. A
 * purchase update redraws the fragment's list, and first frames are saved on a background executor
 * after creation.
 */
package com.zalvatra.puzzle

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Toast
import com.QuaviTra.animatedbutton.AnimatedButton
import com.QuaviTra.animatedbutton.CheckButton
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.ui.dialogs.DialogManager
import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.puzzle.event.BuyEvent
import com.zalvatra.puzzle.list.VideoListFragment
import com.zalvatra.puzzle.utils.StoragePuzzleUtils
import java.util.concurrent.Executors
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PuzzleActivity : BaseFullScreenActivity() {
    private var makePuzzleBtn: CheckButton? = null
    private var fragment: VideoListFragment? = null
    private var mInfoButton: AnimatedButton? = null
    private var showSubs = false
    /**
     * Starts true so the first onResume plays music when the music preference is on.
     */
    private var videoEnded = true
    /**
     * Created on the first playBackgroundMusic call and reused after that, so a pause and resume
     * continue the same track.
     */
    private var mMediaPlayer : MediaPlayer?=null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_puzzle)
        // The cast throws if the layout holds no fragment with this id, or holds one of another
        // type.
        fragment = supportFragmentManager.findFragmentById(R.id.video_list_fragment) as VideoListFragment
        mInfoButton = findViewById(R.id.activity_main_btn_info)
        mInfoButton?.setOnClickListener { runOnUiThread { DialogManager.showInfoDialog(supportFragmentManager) } }
        makePuzzleBtn = findViewById(R.id.activity_main_btn_pass)


        // The state is loaded before the listener is set, so this assignment does not write the
        // preference back.
        makePuzzleBtn?.isChecked = UserPreferences.isPuzzleEnabled(applicationContext)
        // Each toggle saves the new state on its own thread, off the main thread.
        makePuzzleBtn?.setOnCheckedChangeListener { checked -> Thread { UserPreferences.setPuzzleEnabled(applicationContext, checked) }.start() }
        findViewById<AnimatedButton>(R.id.activity_main_btn_home).setOnClickListener { onBackPressed() }
        fragment?.addOnScroll(findViewById(R.id.activity_main_btn_home), mInfoButton, makePuzzleBtn)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val activity = this
        // Frame saving runs on a background executor after creation, with the display passed in
        // from this activity; shutdown lets the executor's thread end once the frames are saved.
        Executors.newSingleThreadExecutor().apply { submit { StoragePuzzleUtils.saveFirstFrames(activity, windowManager.defaultDisplay) } }.shutdown()
    }

    private fun playBackgroundMusic() {
        if (UserPreferences.isMusicEnabled(applicationContext)) {
            // Resumes an existing player, or else creates a looping one from R.raw.bg; if create
            // returns null, the field stays null and the next call tries again.
            mMediaPlayer?.let { it.start() } ?: apply {
                mMediaPlayer = (MediaPlayer.create(this, R.raw.bg))?.also {
                    it.isLooping = true
                    it.start()
                }
            }
        }
    }


    private fun pauseBackgroundMusic() {
        if(mMediaPlayer != null){
            mMediaPlayer?.let { it.pause() }
        }
    }

    override fun onPause() {
        pauseBackgroundMusic()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (videoEnded) playBackgroundMusic()
    }

    override fun onDestroy() {
        mMediaPlayer?.release()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBuyEvent(event: BuyEvent) {
        showSubscriptionView(true)
    }

    fun showSubscriptionView(show: Boolean) {
        // With no subscription details, a long Toast is shown instead of opening SubsActivity.
        if (!subsDetailsAvailable) {
            Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_LONG).show()
            return
        }
        startActivity(Intent(this, SubsActivity::class.java))
    }

    override fun subscriptionClosed() {
        showSubs = false
        // Closing the subscription view locks the screen to portrait, following the sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }


    override fun onBackPressed() {
        // Back opens the activity stored in CommonHolder.parallaxClass when one is set, and this
        // activity finishes either way.
        if (CommonHolder.parallaxClass != null) startActivity(Intent(this, CommonHolder.parallaxClass))
        finish()
    }

    fun onTrackChange() {
        // A video is running: the music waits for onVideoEnded, also across a pause and resume.
        videoEnded = false
        pauseBackgroundMusic()
    }

    fun onVideoEnded() {
        videoEnded = true
        playBackgroundMusic()
    }

    override fun onPurchaseUpdate(subscribed: Boolean) {
        fragment!!.mAdapter.notifyDataSetChanged()
    }
}
