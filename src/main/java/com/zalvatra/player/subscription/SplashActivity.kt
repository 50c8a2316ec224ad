/*
 * Plays the raw splash video in the layout's VideoFragment on a white background, then moves to
 * MainActivity. Completion and both error callbacks lead to the same exit, so a failing video
 * still reaches the main screen.
 */
package com.zalvatra.player.subscription

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.ui.view.VideoFragment

class SplashActivity : BaseFullScreenActivity(), VideoFragment.PlayerStateListener {
    /**
     * Set once playback is ready; it only decides whether later buffering gets logged.
     */
    private var readyToPlay = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        (supportFragmentManager.fragments[0] as VideoFragment).setBackgroundColor(R.color.colorWhite)
        (supportFragmentManager.fragments[0] as VideoFragment).playVideo(R.raw.splash)

        StorageUtils.canStoreSDCard(this)
    }

    override fun onComplete() {
        startMainActivity()
    }

    override fun onReadyToPlay() {
        Log.d(TAG, "onReadyToPlay")
        readyToPlay = true
    }

    override fun onIOException() {
        Log.e(TAG, "IOException")
        onComplete()
    }

    override fun onException() {
        Log.e(TAG, "IOException")
        onComplete()
    }

    override fun onBuffering() {
        if(readyToPlay)
            Log.d(TAG, "buffering after ready to play")
    }

    /**
     * Back is ignored, so the back button cannot leave the splash.
     */
    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    /**
     * Finishing keeps the splash out of the back stack; overridePendingTransition then sets
     * fade-in and fade-out animations for the switch.
     */
    private fun startMainActivity() {
        val mainIntent = Intent(this@SplashActivity, MainActivity::class.java)
        startActivity(mainIntent)
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
