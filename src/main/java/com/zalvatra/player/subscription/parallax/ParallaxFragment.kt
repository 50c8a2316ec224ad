/*
 * Drives a time-of-day parallax scene from a horizontal, endlessly scrolling list. Each scroll
 * step becomes a signed amount that moves the active theme's layers, may swap the centre icon with
 * a spring animation, and plays a throttled click sound. The theme is picked from the current hour
 * and can be cycled on request, and its looping music follows resume and pause. Shared flags keep
 * the pieces in step: pauseSnd spaces out sounds, animating blocks icon swaps while one runs, and
 * CommonHolder.spinned limits the automatic intro spin to one run.
 */
package com.zalvatra.player.subscription.parallax

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Point
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.player.subscription.R
import com.zalvatra.player.subscription.utils.Screen
import com.zalvatra.player.subscription.utils.Utils

import java.util.Calendar

/**
 * Lifecycle order matters: onViewCreated builds the theme, onStart creates and loads the sound
 * pool, onResume starts music that reads the theme, and onStop releases both players.
 */
class ParallaxFragment : Fragment() {

    private lateinit var parallaxTheme : ParallaxTheme
    /**
     * Looping music for the current theme; it is replaced on each resume and theme switch, and
     * stays null if create fails.
     */
    private var mMediaPlayer : MediaPlayer?= null
    /**
     * True while changeIcon's shrink, swap and grow sequence runs; changeAppIcon does nothing
     * while it is set.
     */
    private var animating = false
    private lateinit var screen: Screen

    /**
     * Set after each sound plays and cleared by a delayed callback or when scrolling goes idle, so
     * clicks are spaced out instead of one per scroll event.
     */
    private var pauseSnd = false
    private var sndVolume : Float = 0f
    private var currentTrack = 1
    /**
     * Drawable currently shown or about to be shown; changeAppIcon compares against it to skip
     * swaps that would change nothing.
     */
    var appId = R.drawable.icon_animal_16x9

    /**
     * Last touch position on the list, kept for Utils.getSpin.
     */
    private var point: Point = Point()

    /**
     * Recreated in every onStart and released in onStop, so it can only be used between the two.
     */
    lateinit var sp: SoundPool

    private var maxTracks = 9
    private val sndHandler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_parallax, container, false)

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        screen = Screen(requireActivity())
        val stub_recycler_view = view.findViewById<RecyclerView>(R.id.stub_recycler_view)

        stub_recycler_view.setHasFixedSize(true)
        stub_recycler_view.adapter = InfiniteAdapter()
        stub_recycler_view.layoutManager = BothLinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // start in the middle so the list can be scrolled endlessly both ways
        (stub_recycler_view.layoutManager as BothLinearLayoutManager).scrollToPositionWithOffset(Int.MAX_VALUE / 2 , 10)
        // Returns false so the list still scrolls with the touch; the listener only records the
        // coordinates.
        stub_recycler_view.setOnTouchListener { _, event ->
            point.x = event.x.toInt()
            point.y = event.y.toInt()
            false
        }

        stub_recycler_view.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    stopScrollSnd()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Signed amount scaled by the view width: a getSpin result of 20 on a
                // 1000-pixel-wide view gives 20 / 1000 * -150 = -3.
                val f = Utils.getSpin(screen, point, dx, dy) / view.width.toFloat() * -150f
                parallaxTheme.scroll(f){

                }
                // The icon swap speed uses the magnitude, while the theme and the sound get the
                // signed value.
                changeAppIcon(Math.abs(f))
                playScrollSnd(f)
            }

        })

        // The theme must exist before onResume, which reads its music.
        parallaxTheme = getTheme(view)
        parallaxTheme.init()

        parallaxTheme.addStars(layoutInflater)
        // Clicks play quieter when the theme has its own music.
        sndVolume = if (parallaxTheme.playMusic) 0.15f else 0.25f

        Utils.setImage(view.findViewById(R.id.paralax_icon), appId, screen, resources)

    }

    /**
     * Plays at most one click per window of 100 + 300/dg ms, so faster scrolling shortens it: dg 3
     * gives 200 ms and dg 30 gives 110 ms. Calls inside the window do nothing, and that includes
     * advancing the track.
     */
    private fun playScrollSnd(dg: Float) {
        if(!pauseSnd){
                sp.play(currentTrack, sndVolume, sndVolume, 1, 0, 1f)
                pauseSnd = true
            sndHandler.postDelayed({
                pauseSnd = false
            }, (100+300/dg).toLong())

                // Cycles through the 9 loaded samples (SoundPool ids 1..9), then wraps to the start.
                currentTrack++
                if(currentTrack > maxTracks) currentTrack = 1
        }
    }

    /**
     * Ending the throttle when the list goes idle lets the next scroll click at once, even while a
     * delayed reset is still pending.
     */
    private fun stopScrollSnd() {
        pauseSnd = false
    }

    /**
     * The first matching range wins, so hour 11 is morning and 17 is day; evening covers 18 to 22,
     * and night covers 23 through 5.
     */
    private fun getTheme(view: View): ParallaxTheme {
        return when(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)){

            in 6..11 -> {
                MorningParallaxTheme(screen, requireContext().resources, view)
            }

            in 11..17 -> {
                DayParallaxTheme(screen, requireContext().resources, view)
            }
            in 17..22 -> {
                EveningParallaxTheme(screen, requireContext().resources, view)
            }

            else -> {
                NightParallaxTheme(screen, requireContext().resources, view)
            }
        }
    }

    /**
     * Only pauses; the player is released when the next resume replaces it or in onStop.
     */
    override fun onPause() {
       pauseBackgroundMusic()
       super.onPause()
    }

    override fun onResume() {
            super.onResume()
            playBackgroundMusic()

            // The intro spin runs only while the shared flag is unset; animateScroll sets it.
            if(!CommonHolder.spinned){
                animateScroll()
            }
    }

    override fun onStop() {
        super.onStop()
        // Unloads ids 0 through 10, which include the nine loaded samples, before releasing the
        // pool.
        for (i in 0..10) {
            sp.unload(i)
        }
        sp.release()

        mMediaPlayer?.release()
    }

    override fun onStart() {
        super.onStart()
        // A new pool each start: onStop released the last one.
        sp = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
        // The load order sets the sample ids that currentTrack steps through.
        sp.load(context, R.raw.sp1, 1)
        sp.load(context, R.raw.sp2, 1)
        sp.load(context, R.raw.sp3, 1)
        sp.load(context, R.raw.sp4, 1)
        sp.load(context, R.raw.sp5, 1)
        sp.load(context, R.raw.sp6, 1)
        sp.load(context, R.raw.sp7, 1)
        sp.load(context, R.raw.sp8, 1)
        sp.load(context, R.raw.sp9, 1)


    }

    /**
     * Plays an automatic spin. Over 2.5 seconds it feeds keyframe values rising from 0 to 6 and
     * falling back to 0 into the same scroll, icon and sound paths a user scroll uses, then
     * settles on the player icon.
     */
    private fun animateScroll() {
        if (CommonHolder.spinned) {
            return
        }
        // Set before starting, so a second resume during the animation cannot start another spin.
        CommonHolder.spinned = true

        val animator = ValueAnimator.ofFloat(0f, 2f, 4f, 6f, 4f, 3f, 2.5f, 2f, 1.5f, 1f, 0f)
        animator.interpolator = LinearOutSlowInInterpolator()
        animator.duration = 2500
        animator.addUpdateListener { valueAnimator ->
            activity?.runOnUiThread {
                val dg  = valueAnimator.animatedValue as Float
                parallaxTheme.scroll(dg) {

                }
                changeAppIcon(Math.abs(dg))
                playScrollSnd(dg)
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // changeIcon has no animating check, so the final icon is shown even if a swap is
                // in progress; dg 10 gives a 115 ms shrink.
                appId = R.drawable.icon_player_16x9
                changeIcon(10f, appId)
            }
        })
        animator.start()
    }

    private fun pauseBackgroundMusic() {
        mMediaPlayer?.pause()
    }
    /**
     * Called on every resume and theme switch, so the track matches the current theme.
     */
    private fun playBackgroundMusic() {
        // The player it replaces (paused, or playing the old theme's loop) is released first.
        mMediaPlayer?.release()
        // If create returns null, the apply block is skipped and no music plays.
        mMediaPlayer = MediaPlayer.create(context, parallaxTheme.music)

        mMediaPlayer?.apply{
            isLooping = true
            start()
        }
    }


    /**
     * Cycles day, evening, night, morning, then back to day. The old theme's animations are
     * cancelled first, and the music restarts with the new theme's track.
     */
    internal fun switchTheme() {

        parallaxTheme.cancelAllAnimations()
        parallaxTheme = if(parallaxTheme is DayParallaxTheme){
            EveningParallaxTheme(screen, requireContext().resources, requireView())
        } else if(parallaxTheme is EveningParallaxTheme){
            NightParallaxTheme(screen, requireContext().resources, requireView())
        } else if(parallaxTheme is NightParallaxTheme){
            MorningParallaxTheme(screen, requireContext().resources, requireView())
        } else {
            DayParallaxTheme(screen, requireContext().resources, requireView())
        }
        parallaxTheme.init()
        parallaxTheme.addStars(layoutInflater)

        playBackgroundMusic()
    }

    /**
     * Picks the icon from the buildings layer's rotation folded into 0..674: 135 to 270 is player,
     * 271 to 405 numbers, 406 to 540 abc, and anything else animal. For example, rotation -300
     * gives 300, which is numbers, and 700 gives 25, which is animal. dg only sets the swap speed.
     */
    private fun changeAppIcon(dg: Float) {
        if(animating){
            return
        }
        val buildings = view?.findViewById<ImageView>(R.id.buildings)
        if (buildings != null) {
            // pick the icon from the current rotation of the buildings layer
            val newAppId: Int =
                when {
                    135 <= Math.abs(buildings.rotation).toInt() % 675 && Math.abs(buildings.rotation).toInt() % 675 <= 270 -> {
                    R.drawable.icon_player_16x9
                }
                    270 <= Math.abs(buildings.rotation).toInt() % 675 && Math.abs(buildings.rotation).toInt() % 675 <= 405 -> {
                        R.drawable.icon_numbers_16x9
                    }
                    405 <= Math.abs(buildings.rotation).toInt() % 675 && Math.abs(buildings.rotation).toInt() % 675 <= 540 -> {
                        R.drawable.icon_abc_16x9
                    }
                    else -> {
                        R.drawable.icon_animal_16x9
                    }
                }
            // No swap while the icon already matches, so steady scrolling within one band does
            // nothing.
            if(appId == newAppId){
                return
            }

            changeIcon(dg, newAppId)
        }
    }

    /**
     * Shrinks the icon to 0.01 over animTime, then sets the image and springs both scales back to
     * 1, capped at 1.1. animating stays set until a further delay of twice animTime ends. animTime
     * = 50 + max(0, 100 - 3.5 dg), so dg 0 gives 150 ms and dg 10 gives 115 ms. From dg 20 upward
     * the time is 80 ms or less and damping rises from 0.3 to 0.45, which gives a less bouncy
     * settle.
     */
    private fun changeIcon(dg: Float, iconR : Int) {
        val paralax_icon = view?.findViewById<ImageView>(R.id.paralax_icon)
        if (paralax_icon != null) {
            paralax_icon.clearAnimation()
            val animTime = (50L + Math.max(0f, 100-dg*3.5f)).toLong()
            val amplitude = if(animTime > 80L) .3f else .45f
            val sx = SpringAnimation(paralax_icon, DynamicAnimation.SCALE_X, 1f).setMaxValue(1.1f).setStartValue(0.01f)
            sx.spring.dampingRatio = amplitude
            sx.spring.stiffness = 1000f
            val sy = SpringAnimation(paralax_icon, DynamicAnimation.SCALE_Y, 1f).setMaxValue(1.1f).setStartValue(0.01f)
            sy.spring.dampingRatio = amplitude
            sy.spring.stiffness = 1000f
            // Stored before the shrink ends and read again in the end action, so the icon from a
            // later call wins.
            appId = iconR
            paralax_icon.animate().scaleX(0.01f).scaleY(0.01f).setDuration(animTime).setInterpolator(AccelerateInterpolator()).withEndAction {
                if (paralax_icon != null) {
                    Utils.setImage(paralax_icon, appId, screen, resources)
                    sx.start()
                    sy.start()
                    paralax_icon.animate().setStartDelay(animTime * 2).withEndAction {
                        animating = false
                    }.start()
                }
            }.start()
            // The end action that clears this runs only after the shrink and the delayed empty
            // animation finish.
            animating = true
        }
    }
}
